package com.torrarex.tv.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.torrarex.tv.stubs.AndroidKeyStoreStandIn;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureCredentialStoreTest {
    private static final byte[] SECRET = "device-secret".getBytes(StandardCharsets.UTF_8);
    private Context context;

    @Before
    public void freshDevice() {
        AndroidKeyStoreStandIn.install();
        AndroidKeyStoreStandIn.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void recordsRoundTripPerPurposeAndClearWithTheirKey() throws Exception {
        SecureCredentialStore device = new SecureCredentialStore(context);
        SecureCredentialStore unbind = new SecureCredentialStore(context,
                SecureCredentialStore.Purpose.CONFIRMED_UNBIND);
        assertNull(device.read());
        device.write(SECRET);
        unbind.write("journal".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(SECRET, device.read());
        assertThrows(IllegalArgumentException.class, () -> device.write(new byte[0]));
        // 16 * 1024 + 1 is 16385 bytes, one past the accepted size; the empty array before it is
        // also rejected.
        assertThrows(IllegalArgumentException.class, () -> device.write(new byte[16 * 1024 + 1]));
        // The default device purpose rejects this call, while the CONFIRMED_UNBIND store below
        // accepts it.
        assertThrows(IllegalStateException.class, device::clearConfirmedCommandRecord);

        unbind.clearConfirmedCommandRecord();
        assertNull(unbind.read());
        device.clear();
        assertNull(device.read());
        // The key went with the record, so a record written back from before fails closed.
        device.write(SECRET);
        // The encrypted bytes are saved before clear and written back after it.
        byte[] stored = Files.readAllBytes(record("device-credential").toPath());
        device.clear();
        Files.write(record("device-credential").toPath(), stored);
        assertThrows(GeneralSecurityException.class, device::read);
    }

    @Test
    public void aTamperedOrMovedRecordFailsClosed() throws Exception {
        SecureCredentialStore device = new SecureCredentialStore(context);
        SecureCredentialStore pending = new SecureCredentialStore(context,
                SecureCredentialStore.Purpose.PENDING_PROTOCOL);
        device.write(SECRET);
        pending.write(SECRET);
        // Another purpose's record under this purpose's name does not decrypt.
        Files.copy(record("device-credential").toPath(), record("pending-protocol").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        assertThrows(GeneralSecurityException.class, pending::read);
        try (RandomAccessFile file = new RandomAccessFile(record("device-credential"), "rw")) {
            file.seek(file.length() - 1);
            int last = file.read();
            // Seeks again because the read moved the file pointer one byte forward.
            file.seek(file.length() - 1);
            // Flips the lowest bit of the last byte, so 0x41 becomes 0x40.
            file.write(last ^ 1);
        }
        assertThrows(GeneralSecurityException.class, device::read);
    }

    private File record(String scope) {
        // For "device-credential" this is tv-device-credential.v1.enc in the no-backup files
        // directory.
        return new File(context.getNoBackupFilesDir(), "tv-" + scope + ".v1.enc");
    }
}
