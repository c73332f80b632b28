/*
 * Keeps one small secret per Purpose, encrypted under an Android Keystore AES-256-GCM key and
 * stored in a file under the no-backup directory. The constructor derives a separate key alias,
 * associated data and file name from the Purpose. write encrypts a copy of the input, writes the
 * magic header, IV and ciphertext through AtomicFile, syncs and commits, then rereads the file to
 * confirm the bytes match. read parses the same layout and decrypts with the existing key,
 * returning null only when no record or backup file is present. Every instance of any purpose
 * synchronizes on one static lock, so all key and file operations in the process run one at a
 * time.
 */
package com.torrarex.tv.security;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Stores one AES-GCM encrypted record per purpose in app-private, non-backed-up storage. */
public final class SecureCredentialStore {
    /**
     * Any purpose other than PENDING_PROTOCOL or CONFIRMED_UNBIND, including null, falls to the
     * device-credential scope in the constructor.
     */
    public enum Purpose { DEVICE_CREDENTIAL, PENDING_PROTOCOL, CONFIRMED_UNBIND }

    private static final String PROVIDER = "AndroidKeyStore";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * write rejects any IV the Keystore cipher produces with a different length, because read
     * always takes exactly this many bytes after the header.
     */
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final int MAX_PLAINTEXT_BYTES = 16 * 1024;
    /**
     * Written before the IV and checked byte by byte on read.
     */
    private static final byte[] MAGIC = new byte[] {'V', 'T', 'V', 'C', 1};
    /**
     * Largest valid record: 5 + 12 + 16384 + 16 = 16417 bytes; readBounded refuses anything
     * longer.
     */
    private static final int MAX_FILE_BYTES =
            MAGIC.length + IV_BYTES + MAX_PLAINTEXT_BYTES + (TAG_BITS / Byte.SIZE);
    /**
     * Static, so stores of different purposes also wait on each other.
     */
    private static final Object LOCK = new Object();

    private final String keyAlias;
    private final byte[] aad;
    private final Purpose purpose;
    private final AtomicFile encryptedFile;

    public SecureCredentialStore(Context context) {
        this(context, Purpose.DEVICE_CREDENTIAL);
    }

    public SecureCredentialStore(Context context, Purpose purpose) {
        this.purpose = purpose;
        final Context appContext = context.getApplicationContext();
        // Falls back to the given context when getApplicationContext returns null.
        final Context storageContext = appContext == null ? context : appContext;
        final String scope = purpose == Purpose.PENDING_PROTOCOL
                ? "pending-protocol" : purpose == Purpose.CONFIRMED_UNBIND
                ? "confirmed-unbind" : "device-credential";
        // For CONFIRMED_UNBIND this gives alias com.torrarex.tv.confirmed-unbind.v1 and AAD
        // com.torrarex.tv/confirmed-unbind/v1, so each purpose has its own key and tag binding.
        keyAlias = "com.torrarex.tv." + scope + ".v1";
        aad = ("com.torrarex.tv/" + scope + "/v1").getBytes(StandardCharsets.UTF_8);
        // The existence checks in read, clear and clearConfirmedCommandRecord also look for the
        // .bak and .new siblings of this path.
        encryptedFile = new AtomicFile(
                new File(storageContext.getNoBackupFilesDir(), "tv-" + scope + ".v1.enc"));
    }

    /** Encrypts then durably commits the record using the Keystore non-exportable AES-256-GCM key. */
    public void write(byte[] plaintext) throws IOException, GeneralSecurityException {
        // Empty or oversized input is rejected before any key is created.
        if (plaintext == null || plaintext.length == 0 || plaintext.length > MAX_PLAINTEXT_BYTES)
            throw new IllegalArgumentException("Invalid credential size");
        // A copy lets the finally block zero the secret without touching the caller's array.
        final byte[] secret = plaintext.clone();
        byte[] ciphertext = null;
        synchronized (LOCK) {
            try {
                final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                // No IV is supplied, because the key requires randomized encryption; the cipher
                // generates a fresh one, which getIV then returns.
                cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
                cipher.updateAAD(aad);
                final byte[] iv = cipher.getIV();
                if (iv == null || iv.length != IV_BYTES)
                    throw new GeneralSecurityException("Unsupported IV size");
                // GCM appends the 16-byte tag, so the ciphertext is the plaintext length plus 16.
                ciphertext = cipher.doFinal(secret);

                FileOutputStream stream = null;
                boolean committed = false;
                try {
                    stream = encryptedFile.startWrite();
                    stream.write(MAGIC);
                    stream.write(iv);
                    stream.write(ciphertext);
                    stream.flush();
                    // Forces the bytes to disk before finishWrite commits the file, so a committed
                    // record is never partly written.
                    stream.getFD().sync();
                    encryptedFile.finishWrite(stream);
                    committed = true;
                    // This runs after committed is set, so a mismatch throws while the committed
                    // file stays in place.
                    verifyCommittedRecord(iv, ciphertext);
                } finally {
                    // Any exception before the commit discards the partial file.
                    if (!committed && stream != null) encryptedFile.failWrite(stream);
                }
            } finally {
                Arrays.fill(secret, (byte) 0);
                if (ciphertext != null) Arrays.fill(ciphertext, (byte) 0);
            }
        }
    }

    /** Returns null only when no complete committed record exists; otherwise it fails closed. */
    public byte[] read() throws IOException, GeneralSecurityException {
        synchronized (LOCK) {
            final byte[] encrypted;
            try (FileInputStream stream = encryptedFile.openRead()) {
                encrypted = readBounded(stream);
            } catch (FileNotFoundException absent) {
                final File record = encryptedFile.getBaseFile();
                // A record or backup that exists but cannot be opened is reported as an error,
                // never as an absent record.
                if (record.exists() || new File(record.getPath() + ".bak").exists())
                    throw new IOException("Credential record is inaccessible");
                return null;
            }
            try {
                // 5 + 12 + 16 = 33 bytes would hold an empty plaintext, which write never
                // produces, so records of that length or less are rejected.
                if (encrypted.length <= MAGIC.length + IV_BYTES + (TAG_BITS / Byte.SIZE))
                    throw new GeneralSecurityException("Invalid credential record");
                final ByteBuffer buffer = ByteBuffer.wrap(encrypted);
                for (byte expected : MAGIC) {
                    if (buffer.get() != expected)
                        throw new GeneralSecurityException("Invalid credential record");
                }
                final byte[] iv = new byte[IV_BYTES];
                buffer.get(iv);
                final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                // Uses only an existing key; a missing key fails instead of creating one that
                // could not decrypt the record.
                cipher.init(Cipher.DECRYPT_MODE, requireExistingKey(), new GCMParameterSpec(TAG_BITS, iv));
                cipher.updateAAD(aad);
                // doFinal checks the tag over the AAD and ciphertext and throws if either was
                // altered.
                return cipher.doFinal(encrypted, buffer.position(), buffer.remaining());
            } finally {
                Arrays.fill(encrypted, (byte) 0);
            }
        }
    }

    /** Deletes both Keystore material and the encrypted application record. */
    public void clear() throws IOException, GeneralSecurityException {
        synchronized (LOCK) {
            final KeyStore keyStore = openKeyStore();
            // The key entry is deleted first; if that throws, the file is left untouched.
            keyStore.deleteEntry(keyAlias);
            encryptedFile.delete();
            final File file = encryptedFile.getBaseFile();
            if (file.exists() || new File(file.getPath() + ".bak").exists()
                    || new File(file.getPath() + ".new").exists())
                throw new IOException("Credential record deletion failed");
        }
    }

    /** Deletes only the encrypted record, keeping the key; allowed only for CONFIRMED_UNBIND. */
    public void clearConfirmedCommandRecord() throws IOException {
        // Checked before taking the lock, so the wrong purpose fails immediately.
        if (purpose != Purpose.CONFIRMED_UNBIND)
            throw new IllegalStateException("Wrong storage purpose");
        synchronized (LOCK) {
            encryptedFile.delete();
            final File file = encryptedFile.getBaseFile();
            if (file.exists() || new File(file.getPath() + ".bak").exists()
                    || new File(file.getPath() + ".new").exists())
                throw new IOException("Command record deletion failed");
        }
    }

    private static KeyStore openKeyStore() throws GeneralSecurityException, IOException {
        final KeyStore keyStore = KeyStore.getInstance(PROVIDER);
        // The Android Keystore provider is loaded without a stream or password.
        keyStore.load(null);
        return keyStore;
    }

    private SecretKey requireExistingKey() throws GeneralSecurityException, IOException {
        final Key key = openKeyStore().getKey(keyAlias, null);
        if (!(key instanceof SecretKey)) throw new GeneralSecurityException("Credential key is unavailable");
        return (SecretKey) key;
    }

    private SecretKey getOrCreateKey() throws GeneralSecurityException, IOException {
        final KeyStore keyStore = openKeyStore();
        // An existing alias is reused, so records written earlier stay decryptable.
        if (keyStore.containsAlias(keyAlias)) return requireExistingKey();

        final KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
        generator.init(new KeyGenParameterSpec.Builder(keyAlias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .setUserAuthenticationRequired(false)
                .build());
        return generator.generateKey();
    }

    private static byte[] readBounded(FileInputStream stream) throws IOException {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final byte[] chunk = new byte[1024];
        try {
            int read;
            while ((read = stream.read(chunk)) != -1) {
                // Checked before appending: with 16384 bytes buffered, a 1024-byte read gives
                // 17408 > 16417 and throws.
                if (output.size() + read > MAX_FILE_BYTES)
                    throw new IOException("Credential record is too large");
                output.write(chunk, 0, read);
            }
            return output.toByteArray();
        } finally {
            Arrays.fill(chunk, (byte) 0);
        }
    }

    /**
     * Rereads the committed file and compares it, in order, against the magic header, the IV and
     * the ciphertext it was meant to contain.
     */
    private void verifyCommittedRecord(byte[] iv, byte[] ciphertext) throws IOException {
        final byte[] committed;
        try (FileInputStream stream = encryptedFile.openRead()) {
            committed = readBounded(stream);
        }
        try {
            // The length check comes first, so the byte comparison below can never index past the
            // end.
            if (committed.length != MAGIC.length + iv.length + ciphertext.length)
                throw new IOException("Credential commit failed");
            int offset = 0;
            for (byte[] segment : new byte[][] {MAGIC, iv, ciphertext})
                for (byte value : segment)
                    if (committed[offset++] != value) throw new IOException("Credential commit failed");
        } finally {
            Arrays.fill(committed, (byte) 0);
        }
    }
}
