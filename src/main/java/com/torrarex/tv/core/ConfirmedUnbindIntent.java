package com.torrarex.tv.core;

import java.util.Objects;

/** One journaled unbind: the device and credential to unbind, and the operation that does it. */
public final class ConfirmedUnbindIntent {
    public final String deviceId;
    public final long credentialVersion;
    public final String operationId;
    public final boolean serverConfirmed;

    public ConfirmedUnbindIntent(String deviceId, long credentialVersion, String operationId,
                                 boolean serverConfirmed) {
        this.deviceId = Objects.requireNonNull(deviceId, "deviceId");
        this.credentialVersion = credentialVersion;
        this.operationId = Objects.requireNonNull(operationId, "operationId");
        this.serverConfirmed = serverConfirmed;
    }

    public Target target() {
        return new Target(deviceId, credentialVersion);
    }

    /** The device id and credential version that an unbind is for. */
    public static final class Target {
        public final String deviceId;
        public final long credentialVersion;

        public Target(String deviceId, long credentialVersion) {
            this.deviceId = Objects.requireNonNull(deviceId, "deviceId");
            this.credentialVersion = credentialVersion;
        }
    }
}
