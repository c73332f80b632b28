/*
 * Builds TvController instances in one of two ways. The device path shares one credential store
 * between the API and the controller. That store keeps the credential encrypted and records
 * revocation with a fence file in no-backup storage. The network API, chosen when TV_API_ENABLED
 * is set, also gets an encrypted pending-protocol store, a confirmed-unbind store and the clock.
 * The demo path keeps credentials and snapshots in memory and builds renderer payloads from
 * fixture envelopes. In both paths, published snapshots live only in memory, so they are lost when
 * the process ends.
 */
package com.torrarex.tv;

import android.content.Context;
import android.os.SystemClock;
import android.util.AtomicFile;

import com.torrarex.tv.core.Clock;
import com.torrarex.tv.core.ConfirmedUnbindStore;
import com.torrarex.tv.core.CredentialStore;
import com.torrarex.tv.core.DemoPublishedFixture;
import com.torrarex.tv.core.DemoTvApi;
import com.torrarex.tv.core.PendingProtocolStore;
import com.torrarex.tv.core.PublishedStore;
import com.torrarex.tv.core.SecretValue;
import com.torrarex.tv.core.StoreException;
import com.torrarex.tv.core.TvApi;
import com.torrarex.tv.core.TvApiException;
import com.torrarex.tv.core.TvController;
import com.torrarex.tv.core.TvModels;
import com.torrarex.tv.core.UnconfiguredTvApi;
import com.torrarex.tv.network.ContractTvApi;
import com.torrarex.tv.network.EnvelopeValidator;
import com.torrarex.tv.security.NativeConfirmedUnbindStore;
import com.torrarex.tv.security.SecureCredentialStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class TvControllerFactory {
    private TvControllerFactory() {
    }

    /**
     * Every call builds fresh store objects. The credentials instance goes to both the API and the
     * controller, so a revocation made through one is seen by the other.
     */
    public static TvController create(Context context) {
        Clock clock = nativeClock();
        CredentialStore credentials = new NativeCredentials(context);
        // TV_API_ENABLED is a compile-time constant that is true in this build, so ContractTvApi
        // is selected and UnconfiguredTvApi is not.
        TvApi api = BuildConfig.TV_API_ENABLED
                ? new ContractTvApi(credentials, new NativePendingProtocol(context),
                        confirmedUnbindStore(context), clock, BuildConfig.VERSION_NAME)
                : new UnconfiguredTvApi();
        return new TvController(api, credentials, new MemoryPublishedStore(), clock);
    }

    /**
     * Each call returns a new NativeConfirmedUnbindStore over the given context.
     */
    public static ConfirmedUnbindStore confirmedUnbindStore(Context context) {
        return new NativeConfirmedUnbindStore(context);
    }

    /**
     * nowMillis follows the wall clock, which can be changed or jump. monotonicMillis uses
     * elapsedRealtime, which counts from boot including deep sleep and does not go backward, so it
     * suits measuring intervals.
     */
    private static Clock nativeClock() {
        return new Clock() {
            @Override public long nowMillis() {
                return System.currentTimeMillis();
            }

            @Override public long monotonicMillis() {
                return SystemClock.elapsedRealtime();
            }
        };
    }

    /**
     * A simulated service with in-memory credentials and snapshots; nothing reaches the network or
     * the device's stores.
     */
    public static DemoSession createDemo() {
        Clock clock = nativeClock();
        DemoTvApi api = new DemoTvApi(clock, TvControllerFactory::projectDemoFixture);
        MemoryCredentials credentials = new MemoryCredentials();
        return new DemoSession(api, credentials,
                new TvController(api, credentials, new MemoryPublishedStore(), clock));
    }

    // Builds the renderer payload for a demo fixture envelope.
    private static String projectDemoFixture(String themeId, int version, int sampleRevision, long serverTimeMillis)
            throws TvApiException {
        try {
            return EnvelopeValidator.projectDemoForRenderer(new JSONObject(DemoPublishedFixture.envelope(themeId,
                    version, sampleRevision, serverTimeMillis)));
        } catch (JSONException e) {
            throw new TvApiException(TvApiException.Kind.INVALID_RESPONSE);
        }
    }

    /**
     * close shuts the controller before the API it calls, then wipes the in-memory credential
     * last.
     */
    public static final class DemoSession implements AutoCloseable {
        public final DemoTvApi api;
        public final TvController controller;
        private final MemoryCredentials credentials;

        private DemoSession(DemoTvApi api, MemoryCredentials credentials, TvController controller) {
            this.api = api;
            this.credentials = credentials;
            this.controller = controller;
        }

        @Override public void close() {
            controller.close();
            api.close();
            credentials.clear();
        }
    }

    /**
     * read hands out a copy, so a caller closing its copy leaves the stored secret intact. The
     * revoked flag stays set until the next saveAuthorized.
     */
    private static final class MemoryCredentials implements CredentialStore {
        private SecretValue credential;
        private boolean revoked;

        @Override public boolean isRevoked() { return revoked; }
        @Override public SecretValue read() { return credential == null ? null : credential.copy(); }
        @Override public void saveAuthorized(SecretValue value) {
            // The previous secret is closed before the reference is replaced, so it is not left
            // open.
            clear();
            credential = value.copy();
            revoked = false;
        }

        @Override public void revokeAndClear() {
            clear();
            revoked = true;
        }

        @Override public void clear() {
            if (credential != null) credential.close();
            credential = null;
        }
    }

    /**
     * Holds only a reference to the last snapshot written; read returns null until write is called
     * or after clear.
     */
    private static final class MemoryPublishedStore implements PublishedStore {
        private TvModels.PublishedSnapshot snapshot;

        @Override public TvModels.PublishedSnapshot read() { return snapshot; }
        @Override public void write(TvModels.PublishedSnapshot value) { snapshot = value; }
        @Override public void clear() { snapshot = null; }
    }

    /**
     * Revocation is recorded by a fence file, kept apart from the encrypted credential, so it can
     * be checked without decrypting anything.
     */
    private static final class NativeCredentials implements CredentialStore {
        private final SecureCredentialStore encrypted;
        private final AtomicFile fence;

        NativeCredentials(Context context) {
            encrypted = new SecureCredentialStore(context);
            fence = new AtomicFile(new File(context.getNoBackupFilesDir(), "tv-authorization-revoked"));
        }

        /**
         * A crash during an AtomicFile write or delete can leave only the .bak or .new companion
         * file. Treating any of the three files as revoked keeps a half-finished fence effective.
         */
        @Override public boolean isRevoked() {
            File base = fence.getBaseFile();
            return base.exists()
                    || new File(base.getPath() + ".bak").exists()
                    || new File(base.getPath() + ".new").exists();
        }

        @Override public SecretValue read() throws StoreException {
            // While fenced, read returns null even if encrypted bytes survived, for example when
            // the clear in revokeAndClear failed.
            if (isRevoked()) return null;
            byte[] bytes = null;
            try {
                bytes = encrypted.read();
                return bytes == null ? null : new SecretValue(bytes);
            } catch (IOException | GeneralSecurityException | RuntimeException e) {
                throw new StoreException();
            } finally {
                // The decrypted buffer is zeroed on both the success and the failure path.
                if (bytes != null) Arrays.fill(bytes, (byte) 0);
            }
        }

        /**
         * Order: write the credential, then lift the fence. If a fence file survives the delete,
         * the method throws, so callers never treat as saved a credential that read would still
         * report as null.
         */
        @Override public void saveAuthorized(SecretValue credential) throws StoreException {
            byte[] bytes = credential.copyBytes();
            try {
                encrypted.write(bytes);
                // Once the encrypted credential is written, the earlier revocation fence is cleared.
                fence.delete();
                if (isRevoked()) throw new StoreException();
            } catch (IOException | GeneralSecurityException | RuntimeException e) {
                throw new StoreException();
            } finally {
                Arrays.fill(bytes, (byte) 0);
            }
        }

        /**
         * The fence byte is fsynced and committed before the credential is erased, so a failed
         * erase still leaves reads returning null.
         */
        @Override public void revokeAndClear() throws StoreException {
            FileOutputStream output = null;
            try {
                output = fence.startWrite();
                output.write(1);
                output.getFD().sync();
                fence.finishWrite(output);
                // Clearing the stream reference stops the catch block from calling failWrite on a
                // write that already finished.
                output = null;
                if (!isRevoked()) throw new IOException("Fence persistence failed");
                encrypted.clear();
            } catch (IOException | GeneralSecurityException | RuntimeException e) {
                // failWrite discards a partial fence. The encrypted credential is still cleared on
                // a best-effort basis before StoreException is thrown.
                if (output != null) fence.failWrite(output);
                try { encrypted.clear(); } catch (IOException | GeneralSecurityException | RuntimeException ignored) { }
                throw new StoreException();
            }
        }

        /**
         * Clearing also fences, so after clear only a later saveAuthorized lets read return a
         * credential again.
         */
        @Override public void clear() throws StoreException { revokeAndClear(); }
    }

    /**
     * Uses a separate PENDING_PROTOCOL store with no fence: read returns whatever is stored or
     * null. Buffers are wiped the same way, and failures map to StoreException the same way.
     */
    private static final class NativePendingProtocol implements PendingProtocolStore {
        private final SecureCredentialStore encrypted;

        NativePendingProtocol(Context context) {
            encrypted = new SecureCredentialStore(context, SecureCredentialStore.Purpose.PENDING_PROTOCOL);
        }

        @Override public SecretValue read() throws StoreException {
            byte[] bytes = null;
            try {
                bytes = encrypted.read();
                return bytes == null ? null : new SecretValue(bytes);
            } catch (IOException | GeneralSecurityException | RuntimeException e) {
                throw new StoreException();
            } finally {
                if (bytes != null) Arrays.fill(bytes, (byte) 0);
            }
        }

        @Override public void write(SecretValue protocol) throws StoreException {
            byte[] bytes = protocol.copyBytes();
            try {
                encrypted.write(bytes);
            } catch (IOException | GeneralSecurityException | RuntimeException e) {
                throw new StoreException();
            } finally {
                Arrays.fill(bytes, (byte) 0);
            }
        }

        /**
         * Errors from the encrypted store, runtime ones included, are reported as StoreException.
         */
        @Override public void clear() throws StoreException {
            try {
                encrypted.clear();
            } catch (IOException | GeneralSecurityException | RuntimeException e) {
                throw new StoreException();
            }
        }
    }

}
