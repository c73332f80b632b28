/*
 * Pairs a TV with the service, turns the stored credential into short-lived sessions, fetches and
 * checks the published dashboard, and revokes the device through a journal. Pairing progress is
 * saved as a JSON record in the pending store, so resumePairing and pollPairing can pick it up
 * after a restart or a lost reply. fetchPublished goes from the credential to a session token,
 * then to the snapshot, then to the renderer bundle, and caches the last validated publication.
 * revokeSelf records an unbind intent before calling the service and marks it confirmed
 * afterwards; completeSelfRevokeCleanup removes it only once confirmed. Session and cache fields
 * are shared by the synchronized methods, and every request goes through call, which maps each
 * non-200 status to a TvApiException kind.
 */
package com.torrarex.tv.network;

import com.torrarex.tv.core.Clock;
import com.torrarex.tv.core.ConfirmedUnbindIntent;
import com.torrarex.tv.core.ConfirmedUnbindStore;
import com.torrarex.tv.core.CredentialStore;
import com.torrarex.tv.core.PendingProtocolStore;
import com.torrarex.tv.core.SecretValue;
import com.torrarex.tv.core.StoreException;
import com.torrarex.tv.core.TvApi;
import com.torrarex.tv.core.TvApiException;
import com.torrarex.tv.core.TvApiException.Kind;
import com.torrarex.tv.core.TvModels;
import com.torrarex.tv.security.RendererBundle;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TV service client: pairing with its pending record, the session, the checked published
 * dashboard with its renderer package, and the journaled self revoke.
 */
public final class ContractTvApi implements TvApi {
    /**
     * Sent both when a pairing begins and on every snapshot request.
     */
    private static final int RENDERER_PROTOCOL = 1;
    /**
     * Ten minutes. It sets claimDeadline and also caps the recovery time in resumePairing, so a
     * wall clock set back cannot stretch a claim past this window.
     */
    private static final long CLAIM_WINDOW_MILLIS = 600_000L;
    /**
     * A session is renewed this long before its expiry; see sessionRenewAt in session.
     */
    private static final long SESSION_RENEW_MILLIS = 30_000L;

    private final NativeTransportPort transport;
    private final CredentialStore credentials;
    private final PendingProtocolStore pending;
    private final ConfirmedUnbindStore unbinds;
    private final Clock clock;
    private final String appVersion;
    private final SecureRandom random = new SecureRandom();
    /**
     * Volatile because it is set by the UI and read from the transport's authorization-denied
     * callback, which runs outside the instance lock.
     */
    private volatile Runnable displayBlocked;
    /**
     * Read on the main thread by currentSelfRevokeTarget, so it is kept outside the lock.
     */
    private volatile ConfirmedUnbindIntent.Target lastTarget;

    /**
     * Session state, read and written only under the instance lock. clearTransientState resets it,
     * and session() refills it.
     */
    private String accessToken;
    private String sessionDeviceId;
    private long sessionRenewAt;
    /**
     * The last validated publication. It is handed back to EnvelopeValidator and compared against
     * to detect an unchanged snapshot; clearPublication resets all four fields together.
     */
    private JSONObject cachedConfiguration;
    private String cachedBindingKey;
    private String cachedVersion;
    private String lastDisplayJson;
    /**
     * The last parsed renderer package. Unlike the session and publication fields,
     * clearTransientState does not reset it.
     */
    private RendererBundle bundle;

    public ContractTvApi(CredentialStore credentials, PendingProtocolStore pending,
                         ConfirmedUnbindStore unbinds, Clock clock, String appVersion) {
        // Uses a fresh NativeTransport; the package-private constructor below takes any
        // NativeTransportPort.
        this(new NativeTransport(), credentials, pending, unbinds, clock, appVersion);
    }

    ContractTvApi(NativeTransportPort transport, CredentialStore credentials,
                  PendingProtocolStore pending, ConfirmedUnbindStore unbinds, Clock clock,
                  String appVersion) {
        this.transport = transport;
        this.credentials = credentials;
        this.pending = pending;
        this.unbinds = unbinds;
        this.clock = clock;
        this.appVersion = appVersion;
        // Registered once. The listener reads displayBlocked on each event, so a later
        // setDisplayBlockedListener call takes effect, and a null listener is skipped.
        transport.setAuthorizationDeniedListener(() -> {
            Runnable listener = displayBlocked;
            if (listener != null) listener.run();
        });
    }

    @Override
    public void setDisplayBlockedListener(Runnable listener) {
        displayBlocked = listener;
    }

    @Override
    public synchronized TvModels.PairingChallenge resumePairing() throws TvApiException {
        // A malformed stored record comes back as an empty object, so the getString calls below
        // throw and the record is dropped.
        JSONObject record = readPending();
        if (record == null) return null;
        try {
            long now = clock.nowMillis();
            SecretValue deviceCode = utf8(record.getString("deviceCode"));
            long interval = record.getLong("interval");
            // A record still in the "pairing" stage and before its expiresAt resumes with its
            // stored user code and interval.
            if ("pairing".equals(record.getString("stage")) && record.getLong("expiresAt") > now) {
                return new TvModels.PairingChallenge(record.getString("userCode"), deviceCode,
                        record.getLong("expiresAt"), interval);
            }
            // Only the "claiming" stage yields time left. For example, a claimDeadline 200_000 ms
            // ahead gives a recovering challenge of 200_000 ms. An expired "pairing" record gets 0
            // and falls through to be cleared.
            long remaining = "claiming".equals(record.getString("stage"))
                    ? record.getLong("claimDeadline") - now : 0L;
            if (remaining > 0L) {
                return TvModels.PairingChallenge.recovering(deviceCode,
                        Math.min(remaining, CLAIM_WINDOW_MILLIS), interval);
            }
            deviceCode.close();
        } catch (JSONException | IllegalArgumentException ignored) {
            // A record that cannot be resumed is dropped like an expired one.
        }
        // Reached for an expired record, an unknown stage, or a record that fails to parse.
        clearPending();
        return null;
    }

    @Override
    public synchronized TvModels.PairingChallenge beginPairing() throws TvApiException {
        // Dropped first, so a claim from an earlier pairing can never be resumed against the new
        // device code.
        clearPending();
        JSONObject reply = call("POST", "/pairings", body("appVersion", appVersion,
                "rendererProtocol", RENDERER_PROTOCOL), null);
        String userCode = text(reply, "userCode");
        String deviceCode = text(reply, "deviceCode");
        // The service's lifetime must be 1–3_600 s. For example, 600 gives now + 600_000 ms; any
        // value outside that range fails as INVALID_RESPONSE.
        long expiresAt = clock.nowMillis() + whole(reply, "expiresInSeconds", 1, 3_600) * 1_000L;
        long interval = whole(reply, "intervalSeconds", 1, 60) * 1_000L;
        // Written before returning, so a restart during pairing finds this record in
        // resumePairing.
        writePending(body("stage", "pairing", "deviceCode", deviceCode, "userCode", userCode,
                "expiresAt", expiresAt, "interval", interval));
        return new TvModels.PairingChallenge(userCode, utf8(deviceCode), expiresAt, interval);
    }

    @Override
    public synchronized TvModels.PairingPoll pollPairing(SecretValue deviceCode) throws TvApiException {
        String code = string(deviceCode);
        JSONObject record = readPending();
        // With no record, or a record for another device code, this builds a fresh in-memory
        // record. That record reaches the store only once the poll is approved.
        if (record == null || !code.equals(record.optString("deviceCode"))) {
            record = body("stage", "pairing", "deviceCode", code, "interval", 1_000L);
        }
        // A claim that began before (a restart, or a lost reply) is repeated with its claimId.
        boolean resumed = "claiming".equals(record.optString("stage"));
        if (!resumed) {
            // Skipped for a resumed claim, so a claim that already started is repeated rather than
            // polled again.
            JSONObject reply = call("POST", "/pairings/poll", body("deviceCode", code), null);
            String status = text(reply, "status");
            if ("pending".equals(status)) {
                // A pending reply leaves the stored record untouched.
                return TvModels.PairingPoll.pending(whole(reply, "intervalSeconds", 1, 60) * 1_000L);
            }
            if ("denied".equals(status) || "expired".equals(status)) {
                clearPending();
                return "denied".equals(status) ? TvModels.PairingPoll.denied()
                        : TvModels.PairingPoll.expired();
            }
            // Any status other than pending, denied, expired or approved is rejected.
            if (!"approved".equals(status)) throw new TvApiException(Kind.INVALID_RESPONSE);
            try {
                // The claimId is generated once, here, and saved before the claim request is sent.
                // A restart or a lost reply then repeats the claim with the same claimId instead
                // of making a new one.
                record.put("stage", "claiming")
                        .put("claimId", UUID.randomUUID().toString())
                        .put("claimDeadline", clock.nowMillis() + CLAIM_WINDOW_MILLIS);
            } catch (JSONException e) {
                throw new TvApiException(Kind.INVALID_RESPONSE);
            }
            writePending(record);
        }
        JSONObject reply;
        try {
            reply = call("POST", "/pairings/claim",
                    body("deviceCode", code, "claimId", record.optString("claimId")), null);
        } catch (TvApiException e) {
            // Failures other than 410 leave the "claiming" record in place, so the next poll takes
            // the resumed path.
            if (e.kind != Kind.REVOKED) throw e;
            // 410: the claim window is over.
            clearPending();
            return TvModels.PairingPoll.expired();
        }
        // The credential has the same JSON shape that device() parses. The pending record is not
        // cleared here; session() clears it when the credential is first used.
        SecretValue credential = utf8(body("deviceId", text(reply, "deviceId"),
                "credentialVersion", whole(reply, "credentialVersion", 1, Long.MAX_VALUE),
                "deviceSecret", text(reply, "deviceSecret")).toString());
        return resumed ? TvModels.PairingPoll.authorizedRecovered(credential)
                : TvModels.PairingPoll.authorized(credential);
    }

    @Override
    public synchronized TvModels.PublishedResult fetchPublished(SecretValue credential,
                                                                String knownVersion)
            throws TvApiException {
        // A credential that fails to parse fails here as UNAUTHORIZED, before any request is made.
        JSONObject device = device(credential);
        String deviceId = device.optString("deviceId");
        // Set before any network call, so currentSelfRevokeTarget can name this credential even
        // when the fetch below fails.
        lastTarget = target(device);
        String token = session(device);
        // The known version is sent only when this instance still holds the configuration for that
        // same version. After clearPublication, the parameter is left out.
        boolean sendKnown = knownVersion != null && knownVersion.equals(cachedVersion)
                && cachedConfiguration != null;
        JSONObject reply = call("GET", "/snapshot?period=month"
                + (sendKnown ? "&knownConfigVersion=" + knownVersion : "")
                + "&rendererProtocol=" + RENDERER_PROTOCOL, null, token);
        String state = text(reply, "state");
        if ("revoked".equals(state)) {
            // A revoked reply drops both the session and the publication cache.
            clearTransientState();
            return TvModels.PublishedResult.revoked();
        }
        if ("unpublished".equals(state)) {
            // An unpublished reply clears only the publication cache and keeps the session.
            clearPublication();
            return TvModels.PublishedResult.empty(
                    whole(reply, "pollAfterSeconds", 1, 3_600) * 1_000L);
        }
        if (!"published".equals(state) || !(reply.opt("envelope") instanceof JSONObject)) {
            throw new TvApiException(Kind.INVALID_RESPONSE);
        }
        String rendererVersion = text(reply, "rendererVersion");
        EnvelopeValidator.Validated validated = EnvelopeValidator.validate(
                reply.optJSONObject("envelope"), deviceId, "month", cachedConfiguration,
                cachedBindingKey);
        // Requested only after the envelope has validated, so an invalid envelope never triggers a
        // renderer download.
        RendererBundle verified = renderer(rendererVersion, token);
        try {
            // The themeId found at config.theme in the validated configuration must be supported
            // by the bundle. If that path is missing, the failure counts as a renderer package
            // problem.
            if (!verified.supportsTheme(validated.configuration.getJSONObject("config")
                    .getJSONObject("theme").getString("themeId"))) {
                throw new TvApiException(Kind.RENDERER_PACKAGE_INVALID);
            }
        } catch (JSONException e) {
            throw new TvApiException(Kind.RENDERER_PACKAGE_INVALID);
        }
        // Unchanged requires the version to match both the caller's known version and the cache,
        // and the display JSON to be identical to the last one.
        boolean unchanged = validated.version.equals(knownVersion)
                && validated.version.equals(cachedVersion)
                && validated.displayJson.equals(lastDisplayJson);
        // The cache is updated only after every check above has passed, so any failure keeps the
        // previous publication.
        cachedConfiguration = validated.configuration;
        cachedBindingKey = validated.bindingKey;
        cachedVersion = validated.version;
        lastDisplayJson = validated.displayJson;
        if (unchanged) {
            return TvModels.PublishedResult.unchanged(validated.leaseMillis, validated.pollMillis);
        }
        return TvModels.PublishedResult.changed(new TvModels.PublishedSnapshot(validated.version,
                validated.displayJson, verified), validated.leaseMillis, validated.pollMillis);
    }

    @Override
    public synchronized void revokeSelf(SecretValue credential) throws TvApiException {
        // A null credential is allowed, so that a journaled revoke can still be completed after
        // the credential is gone.
        JSONObject device = credential == null ? null : device(credential);
        try {
            ConfirmedUnbindIntent intent = unbinds.read();
            // With neither a journaled intent nor a credential, there is nothing to revoke.
            if (intent == null && device == null) throw new TvApiException(Kind.UNAUTHORIZED);
            if (intent == null) {
                // saveIfAbsent returns whichever intent ends up journaled, so an intent saved
                // meanwhile by ConfirmedUnbindCoordinator wins over this new one.
                intent = unbinds.saveIfAbsent(new ConfirmedUnbindIntent(
                        device.optString("deviceId"), device.optLong("credentialVersion"),
                        UUID.randomUUID().toString(), false));
            }
            lastTarget = intent.target();
            if (!intent.serverConfirmed) {
                // The device secret goes only to the device that the intent names.
                String secret = device != null && intent.deviceId.equals(device.optString("deviceId"))
                        ? device.optString("deviceSecret") : null;
                try {
                    JSONObject reply = call("POST", "/devices/self/revoke", body(
                            "deviceId", intent.deviceId,
                            "credentialVersion", intent.credentialVersion,
                            "operationId", intent.operationId), secret);
                    // A 200 reply counts only when its status is "revoked".
                    if (!"revoked".equals(reply.opt("status"))) {
                        throw new TvApiException(Kind.INVALID_RESPONSE);
                    }
                } catch (TvApiException e) {
                    // 410: the device is revoked already.
                    if (e.kind != Kind.REVOKED) throw e;
                }
                // Reached only after a confirmed reply or a 410. Any other failure has already
                // propagated, which leaves the intent unconfirmed so a later call retries with the
                // same operationId.
                unbinds.markServerConfirmed(intent.operationId);
            }
            // The journaled intent stays in place until completeSelfRevokeCleanup.
            clearTransientState();
        } catch (StoreException e) {
            throw new TvApiException(Kind.STORAGE);
        }
    }

    @Override
    public boolean hasPendingSelfRevoke() throws TvApiException {
        try {
            return unbinds.read() != null;
        } catch (StoreException e) {
            throw new TvApiException(Kind.STORAGE);
        }
    }

    /**
     * Makes no network call: the journal's intent, else the credential last used, else the stored
     * credential.
     */
    @Override
    public ConfirmedUnbindIntent.Target currentSelfRevokeTarget() {
        try {
            ConfirmedUnbindIntent intent = unbinds.read();
            if (intent != null) return intent.target();
        } catch (StoreException ignored) {
            // The target of the credential still serves.
        }
        // The volatile read lets this run on the main thread without taking the lock held during
        // network calls.
        if (lastTarget != null) return lastTarget;
        try (SecretValue stored = credentials.read()) {
            // device() validates the stored JSON. The try-with-resources closes the stored value,
            // and skips the close when it is null.
            return stored == null ? null : target(device(stored));
        } catch (StoreException | TvApiException ignored) {
            return null;
        }
    }

    @Override
    public synchronized void completeSelfRevokeCleanup() throws TvApiException {
        try {
            ConfirmedUnbindIntent intent = unbinds.read();
            // An intent that is still unconfirmed is kept, so the revoke can be retried.
            if (intent != null && intent.serverConfirmed) unbinds.clearConfirmed(intent.operationId);
            // The pending pairing record is cleared whether or not an intent existed.
            pending.clear();
        } catch (StoreException e) {
            throw new TvApiException(Kind.STORAGE);
        }
        // Skipped when a store step throws, so the session survives a failed cleanup.
        clearTransientState();
    }

    @Override
    public synchronized void clearTransientState() {
        accessToken = null;
        sessionDeviceId = null;
        sessionRenewAt = 0L;
        clearPublication();
    }

    private void clearPublication() {
        cachedConfiguration = null;
        cachedBindingKey = null;
        cachedVersion = null;
        lastDisplayJson = null;
    }

    /**
     * Rotates a session for the device unless one is held for it beyond its renewal time. The
     * first session of a credential clears the pending pairing record, which it no longer needs.
     */
    private String session(JSONObject device) throws TvApiException {
        String deviceId = device.optString("deviceId");
        // The session is reused only for the same device and only before its monotonic renewal
        // time.
        if (accessToken != null && deviceId.equals(sessionDeviceId)
                && clock.monotonicMillis() < sessionRenewAt) {
            return accessToken;
        }
        // Cleared first, so a failed rotation leaves no token that the next call could reuse.
        accessToken = null;
        // Taken before the request, so the renewal time allows for the request's own round trip.
        long requestedAt = clock.monotonicMillis();
        JSONObject reply = call("POST", "/sessions/rotate", body("deviceId", deviceId,
                "credentialVersion", device.optLong("credentialVersion")),
                device.optString("deviceSecret"));
        String token = text(reply, "accessToken");
        long expires = whole(reply, "expiresInSeconds", 60, 86_400) * 1_000L;
        // If clearing fails, the method throws STORAGE before the new token is stored.
        clearPending();
        accessToken = token;
        sessionDeviceId = deviceId;
        // For example, a request at monotonic 1_000 with expiresInSeconds 60 gives 1_000 + 60_000
        // − 30_000 = 31_000. The 60 s minimum keeps renewal at least 30 s after the request.
        sessionRenewAt = requestedAt + expires - SESSION_RENEW_MILLIS;
        return token;
    }

    /**
     * The renderer package is fetched only when the advertised version changes.
     */
    private RendererBundle renderer(String version, String token) throws TvApiException {
        if (bundle != null && bundle.version.equals(version)) return bundle;
        JSONObject reply = call("GET", "/renderer?version=" + version, null, token);
        try {
            // A parse failure leaves the earlier bundle in place.
            bundle = RendererBundle.parse(reply, version);
        } catch (IllegalArgumentException e) {
            throw new TvApiException(Kind.RENDERER_PACKAGE_INVALID);
        }
        return bundle;
    }

    private JSONObject call(String method, String path, JSONObject body, String token)
            throws TvApiException {
        // The request bytes are zeroed in the finally block, whatever the outcome.
        byte[] bytes = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        try (NativeTransportPort.Reply reply = transport.request(method, path, bytes, token)) {
            if (reply.status == 200) {
                // The size limit is looked up per path.
                return StrictJson.object(new String(reply.body, StandardCharsets.UTF_8),
                        NativeTransport.responseLimit(path));
            }
            throw failure(reply.status, reply.retryAfter);
        } catch (JSONException e) {
            throw new TvApiException(Kind.INVALID_RESPONSE);
        } finally {
            if (bytes != null) Arrays.fill(bytes, (byte) 0);
        }
    }

    private static TvApiException failure(int status, String retryAfter) {
        long retryMillis = 0L;
        // Only a Retry-After of 1–9 digits of seconds is used. For example, " 5 " gives 5_000 ms,
        // while a date or a ten-digit value gives 0.
        if (retryAfter != null && retryAfter.trim().matches("[0-9]{1,9}")) {
            retryMillis = Long.parseLong(retryAfter.trim()) * 1_000L;
        }
        if (status == 401 || status == 403) return new TvApiException(Kind.UNAUTHORIZED);
        if (status == 409) return new TvApiException(Kind.UNBIND_PENDING);
        if (status == 410) return new TvApiException(Kind.REVOKED);
        if (status == 426) return new TvApiException(Kind.RENDERER_INCOMPATIBLE);
        if (status == 429) return new TvApiException(Kind.RATE_LIMITED, retryMillis);
        if (status >= 500 && status <= 599) return new TvApiException(Kind.TEMPORARY, retryMillis);
        // Every other status, including redirects and the remaining 4xx codes, counts as an
        // invalid response.
        return new TvApiException(Kind.INVALID_RESPONSE);
    }

    /**
     * The credential's JSON; one that does not hold a device fails as UNAUTHORIZED, since it
     * cannot authenticate.
     */
    private static JSONObject device(SecretValue credential) throws TvApiException {
        try {
            // Each field check throws on a missing or out-of-range value, and the catch below maps
            // every such case to UNAUTHORIZED.
            JSONObject device = new JSONObject(string(credential));
            text(device, "deviceId");
            text(device, "deviceSecret");
            whole(device, "credentialVersion", 1, Long.MAX_VALUE);
            return device;
        } catch (JSONException | TvApiException | IllegalStateException e) {
            throw new TvApiException(Kind.UNAUTHORIZED);
        }
    }

    /**
     * The opt getters do not validate anything; callers pass JSON that device() has already
     * checked.
     */
    private static ConfirmedUnbindIntent.Target target(JSONObject device) {
        return new ConfirmedUnbindIntent.Target(device.optString("deviceId"),
                device.optLong("credentialVersion"));
    }

    private JSONObject readPending() throws TvApiException {
        try (SecretValue value = pending.read()) {
            return value == null ? null : new JSONObject(string(value));
        } catch (StoreException e) {
            throw new TvApiException(Kind.STORAGE);
        } catch (JSONException e) {
            // A malformed record becomes an empty object, which resumePairing discards and
            // pollPairing replaces.
            return new JSONObject();
        }
    }

    private void writePending(JSONObject record) throws TvApiException {
        try (SecretValue value = utf8(record.toString())) {
            pending.write(value);
        } catch (StoreException e) {
            throw new TvApiException(Kind.STORAGE);
        }
    }

    private void clearPending() throws TvApiException {
        try {
            pending.clear();
        } catch (StoreException e) {
            throw new TvApiException(Kind.STORAGE);
        }
    }

    private static JSONObject body(Object... pairs) throws TvApiException {
        try {
            JSONObject result = new JSONObject();
            // Keys sit at even positions and values at odd ones.
            for (int i = 0; i < pairs.length; i += 2) result.put((String) pairs[i], pairs[i + 1]);
            return result;
        } catch (JSONException e) {
            throw new TvApiException(Kind.INVALID_RESPONSE);
        }
    }

    private static String text(JSONObject object, String key) throws TvApiException {
        Object value = object.opt(key);
        // Blank or whitespace-only strings are rejected the same way as missing ones.
        if (!(value instanceof String) || ((String) value).trim().isEmpty()) {
            throw new TvApiException(Kind.INVALID_RESPONSE);
        }
        return (String) value;
    }

    private static long whole(JSONObject object, String key, long min, long max)
            throws TvApiException {
        Object value = object.opt(key);
        // Only Integer or Long values pass, so 5.0 or "5" are rejected; both bounds are inclusive.
        if (!(value instanceof Integer || value instanceof Long)
                || ((Number) value).longValue() < min || ((Number) value).longValue() > max) {
            throw new TvApiException(Kind.INVALID_RESPONSE);
        }
        return ((Number) value).longValue();
    }

    private static SecretValue utf8(String value) {
        // Only this temporary array is zeroed; the String passed in is not.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        try {
            return new SecretValue(bytes);
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    private static String string(SecretValue value) {
        byte[] bytes = value.copyBytes();
        try {
            return new String(bytes, StandardCharsets.UTF_8);
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }
}
