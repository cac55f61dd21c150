/*
 * Robolectric tests of Common and FileProviderUtils: the device id, temp files served by a
 * FileProvider and read back, reading a pipe that delivers in pieces, the sweep of old temp files,
 * and the guard on elapsed realtime. Each test starts from CoreTestSupport.reset, so memoized
 * statics and the log queue hold nothing from earlier tests.
 */
package com.teldavik.rw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
    /**
     * Authority the temp files are served under; the returned URI must carry it.
     */
    private static final String AUTHORITY = "com.teldavik.rw.rwtelephony.fileprovider";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = CoreTestSupport.reset();
    }

    /** The device id from the platform, memoized and cached in the preferences. */
    @Test
    public void deviceIdFromTelephony() throws Exception {
        // Permission and device id are set before init, and the id is checked both as memoized in
        // Common and as cached in the preferences.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("990000862471854");
        RepublicCore.init(new RepublicCore.ConfigBuilder(app).build());
        assertEquals("990000862471854", Common.getDeviceId());
        assertEquals("990000862471854", Common.getCachedDeviceId(app));
    }

    /** A temp file served by the app's FileProvider, and read back through its URI. */
    @Test
    public void tempFileServedAndReadBack() throws Exception {
        byte[] pdu = {1, 2, 3, 4, 5};
        Uri uri = FileProviderUtils.createTempFile(app, AUTHORITY, "mms_pdu", pdu);
        assertEquals("content", uri.getScheme());
        assertEquals(AUTHORITY, uri.getAuthority());
        assertArrayEquals(pdu, FileProviderUtils.readPduFromContentUri(app, uri));
    }

    /** Serves its data through a pipe, in two writes with a pause between. */
    public static class PipeProvider extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // A named pipe made by running mkfifo, so the test needs a host that has that command.
            File fifo = new File(getContext().getCacheDir(), "pipe");
            try {
                new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
            } catch (Exception e) {
                throw new FileNotFoundException(e.toString());
            }
            // Opening a FIFO for writing blocks until a reader opens it, so the writer must be on
            // its own thread while openFile returns the read end.
            new Thread(() -> {
                try (FileOutputStream out = new FileOutputStream(fifo)) {
                    out.write(new byte[] {1, 2});
                    out.flush();
                    // The pause makes the first read see only {1, 2}; a reader that stopped after
                    // one read would fail the assertion for {1, 2, 3}.
                    Thread.sleep(200);
                    out.write(3);
                } catch (Exception e) {
                    // the reader sees the data end
                }
            }).start();
            return ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Stubs only satisfy the abstract ContentProvider; openFile is the one the test reads
         * through.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void dataServedInChunksIsReadWhole() {
        // Registers the provider under "t.pipe" so the content URI below resolves to it.
        Robolectric.setupContentProvider(PipeProvider.class, "t.pipe");
        assertArrayEquals(new byte[] {1, 2, 3},
                FileProviderUtils.readPduFromContentUri(app, Uri.parse("content://t.pipe/pdu")));
    }

    @Test
    public void dayOldTempFilesSweptAndBadUrisReadAsNull() throws Exception {
        // An empty PDU and a file that was never created both read back as null.
        Uri empty = FileProviderUtils.createTempFile(app, AUTHORITY, "mms_pdu", new byte[0]);
        assertNull("empty PDU", FileProviderUtils.readPduFromContentUri(app, empty));
        assertNull(FileProviderUtils.readPduFromContentUri(app,
                Uri.parse("content://" + AUTHORITY + "/mms_pdu/missing.tmp")));
        File dir = new File(app.getFilesDir(), "mms_pdu");
        // The test relies on the directory holding just the empty PDU's file at this point.
        File old = dir.listFiles()[0];
        // Two days back puts the file past the one-day age, so the next createTempFile sweeps it
        // and only the new file remains.
        old.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2));
        FileProviderUtils.createTempFile(app, AUTHORITY, "mms_pdu", new byte[] {1});
        assertTrue(!old.exists() && dir.listFiles().length == 1);
    }

    /**
     * Counts queued log rows at WTF level; reset empties the queue, so the count starts at 0.
     */
    private static int wtfs() {
        int n = 0;
        for (ContentValues v : RwLog.logQueue) {
            n += "WTF".equals(v.getAsString("log_level")) ? 1 : 0;
        }
        return n;
    }

    /**
     * A reading over seven days from the reference is retried, then returned with a WTF log. The
     * reference, once a later reading confirmed it, survives one such jump; otherwise the jump
     * replaces it.
     */
    @Test
    public void saferElapsedRealtimeDistrustsJumpsOfOverSevenDays() {
        assertEquals(SystemClock.elapsedRealtime(), Common.saferElapsedRealtime());
        Duration day8 = Duration.ofDays(8), sec = Duration.ofSeconds(1);
        // Trace: 8 d jumps from an unconfirmed reference, WTF 1, jump replaces it; 1 s confirms
        // it; 8 d, WTF 2, reference survives; 1 s is still over 7 d from it, WTF 3, now replaced;
        // 1 s is normal. Every call still returns the clock.
        Duration[] steps = {day8, sec, day8, sec, sec};
        int[] wtfs = {1, 1, 2, 3, 3};
        for (int i = 0; i < steps.length; i++) {
            ShadowSystemClock.advanceBy(steps[i]);
            assertEquals(SystemClock.elapsedRealtime(), Common.saferElapsedRealtime());
            assertEquals("step " + i, wtfs[i], wtfs());
        }
    }
}
