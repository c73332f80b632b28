/*
 * Persists one pending unbind intent as a schema-tagged JSON record, encrypted through
 * SecureCredentialStore under the CONFIRMED_UNBIND purpose. Each public operation takes a static
 * lock, reads the current record and then decides whether to write, keep or clear it. The expected
 * sequence is saveIfAbsent, then markServerConfirmed with the matching operation id, then
 * clearConfirmed with that same id. Parse, schema and storage failures all surface as
 * StoreException.
 */
package com.torrarex.tv.security;

import android.content.Context;

import com.torrarex.tv.core.ConfirmedUnbindIntent;
import com.torrarex.tv.core.ConfirmedUnbindStore;
import com.torrarex.tv.core.StoreException;
import com.torrarex.tv.network.StrictJson;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

/** Synchronized journal holding at most one encrypted unbind record. */
public final class NativeConfirmedUnbindStore implements ConfirmedUnbindStore {
    /**
     * Static, so separate store objects still serialize their read-modify-write sequences against
     * each other.
     */
    private static final Object JOURNAL_LOCK = new Object();
    private final SecureCredentialStore encrypted;

    public NativeConfirmedUnbindStore(Context context) {
        encrypted = new SecureCredentialStore(context, SecureCredentialStore.Purpose.CONFIRMED_UNBIND);
    }

    @Override public ConfirmedUnbindIntent read() throws StoreException {
        synchronized (JOURNAL_LOCK) { return readLocked(); }
    }

    /**
     * Repeating the call for the same device returns the stored record unchanged, even if its
     * operation id differs from the argument's. A stored record for a different device throws.
     */
    @Override public ConfirmedUnbindIntent saveIfAbsent(ConfirmedUnbindIntent value) throws StoreException {
        synchronized (JOURNAL_LOCK) {
            ConfirmedUnbindIntent current = readLocked();
            if (current != null) {
                if (!current.deviceId.equals(value.deviceId)) throw new StoreException();
                return current;
            }
            writeLocked(value);
            return value;
        }
    }

    /**
     * Fails when no record exists or the ids differ. The record is rewritten only if it is not yet
     * confirmed, so a repeated call changes nothing.
     */
    @Override public void markServerConfirmed(String operationId) throws StoreException {
        synchronized (JOURNAL_LOCK) {
            ConfirmedUnbindIntent current = readLocked();
            if (current == null || !current.operationId.equals(operationId)) throw new StoreException();
            if (!current.serverConfirmed) writeLocked(new ConfirmedUnbindIntent(current.deviceId,
                    current.credentialVersion, current.operationId, true));
        }
    }

    /**
     * Returns quietly when nothing is stored, so retrying a clear that already succeeded does not
     * fail. It refuses to drop a record the server has not confirmed.
     */
    @Override public void clearConfirmed(String operationId) throws StoreException {
        synchronized (JOURNAL_LOCK) {
            ConfirmedUnbindIntent current = readLocked();
            if (current == null) return;
            if (!current.serverConfirmed || !current.operationId.equals(operationId)) throw new StoreException();
            try { encrypted.clearConfirmedCommandRecord(); }
            catch (Exception e) { throw new StoreException(); }
        }
    }

    /**
     * Expects exactly five keys with the matching schema tag; anything else, including a JSON
     * error, becomes a StoreException. The decrypted byte buffer is zeroed in finally, on failure
     * as well as on success.
     */
    private ConfirmedUnbindIntent readLocked() throws StoreException {
        byte[] plain = null;
        try {
            plain = encrypted.read();
            if (plain == null) return null;
            JSONObject record = StrictJson.object(new String(plain, StandardCharsets.UTF_8));
            if (record.length() != 5 || !"torrarex-tv-unbind/1".equals(record.getString("schema")))
                throw new StoreException();
            return new ConfirmedUnbindIntent(record.getString("deviceId"), record.getLong("credentialVersion"),
                    record.getString("operationId"), record.getBoolean("serverConfirmed"));
        } catch (Exception e) { throw new StoreException(); }
        finally { if (plain != null) Arrays.fill(plain, (byte) 0); }
    }

    /**
     * Writes the same five keys that readLocked expects. The UTF-8 buffer is wiped after the write
     * attempt, whether or not it succeeded.
     */
    private void writeLocked(ConfirmedUnbindIntent value) throws StoreException {
        byte[] plain = null;
        try {
            plain = new JSONObject().put("schema", "torrarex-tv-unbind/1").put("deviceId", value.deviceId)
                    .put("credentialVersion", value.credentialVersion).put("operationId", value.operationId)
                    .put("serverConfirmed", value.serverConfirmed).toString().getBytes(StandardCharsets.UTF_8);
            encrypted.write(plain);
        } catch (Exception e) { throw new StoreException(); }
        finally { if (plain != null) Arrays.fill(plain, (byte) 0); }
    }
}
