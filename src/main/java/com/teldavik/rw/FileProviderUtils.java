package com.teldavik.rw;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class FileProviderUtils {

    private static final String TAG = FileProviderUtils.class.getSimpleName();

    /**
     * Creates a temp file containing data in the user's files dir
     *
     * @return FileProvider content uri for the file
     */
    public static Uri createTempFile(Context context, String authority, String path, byte[] data) {
        File tempDir = UserProfileUtils.getUserFilesDir(context, path);
        // Runs before mkdirs, so on first use the directory is missing and the sweep returns at
        // once.
        FileProviderUtils.cleanupOldTempFiles(FILE_PREFIX, FILE_SUFFIX, tempDir);
        tempDir.mkdirs();

        File file = null;
        FileOutputStream fout = null;
        Uri result = null;
        try {
            file = File.createTempFile(FILE_PREFIX, FILE_SUFFIX, tempDir);
            // Only removes the file on normal VM exit; files left behind are caught by the day-old
            // sweep.
            file.deleteOnExit();
            fout = new FileOutputStream(file);
            fout.write(data);
            result = FileProvider.getUriForFile(context, authority, file);
        } catch (IOException e) {
            RwLog.e(TAG, "unable to persist mms result");
            // A partly written file is removed so that no URI points at truncated data.
            if (file != null) {
                file.delete();
            }
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    // nothing
                }
            }
        }
        // Null when creating or writing the file failed.
        return result;

    }

    private static final String FILE_PREFIX = "fileprovider-";
    private static final String FILE_SUFFIX = ".tmp";

    /**
     * Synchronized so that concurrent callers never sweep the same directory at the same time.
     * Returns early on an empty prefix or suffix or a missing directory.
     */
    private static synchronized void cleanupOldTempFiles(final String prefix,
                                                         final String suffix,
                                                         final File directory) {
        if (TextUtils.isEmpty(prefix) || TextUtils.isEmpty(suffix) || directory == null ||
                !directory.exists()) {
            return;
        }

        // All old files are cleaned up, regardless of their prefix or suffix.
        final long oneDayMillis = TimeUnit.DAYS.toMillis(1);
        // E.g. now = 100,000,000 ms gives a cutoff of 13,600,000 ms; anything modified earlier is
        // deleted.
        final long oldestFileAllowedTimestamp = System.currentTimeMillis() - oneDayMillis;

        // listFiles returns null if the directory cannot be read, in which case nothing is
        // deleted.
        File[] files = directory.listFiles();

        if (files != null) {
            for (File tempFile : files) {
                if (tempFile.lastModified() < oldestFileAllowedTimestamp) {
                    boolean deleted = tempFile.delete();
                    if (deleted) {
                        RwLog.d(TAG, "deleting temp file: " + tempFile.toString());
                    } else {
                        RwLog.e(TAG, "could not delete temp file: " + tempFile.toString());
                    }
                }
            }
        }
    }

    /**
     * Read and return the MMS PDU contained in the given content provider Uri. The PDU is
     * copied into a byte array of exactly the right length, which is returned. If the PDU
     * is larger than the 8MB max size, we return null.
     * <p>
     * The read operation is done on a background thread that we wait up to 30 seconds
     * for to complete.
     *
     * @param contentUri the pdu or attachment data to read
     * @return byte array containing the data (trimmed to exact size), or null
     */
    public static byte[] readPduFromContentUri(
            Context context,
            final Uri contentUri) {
        // 8388608 bytes = 8 * 1024 * 1024, the 8MB limit.
        return readDataFromContentUri(context, contentUri, 8388608);
    }

    private static byte[] readDataFromContentUri(
            final Context context,
            final Uri contentUri,
            final int maxSize) {
        // Local class capturing the final parameters so the read can run on the pool.
        class MyCallable implements Callable<byte[]> {
            @Override
            public byte[] call() {
                byte[] pdu = null;
                ParcelFileDescriptor.AutoCloseInputStream is = null;
                try {
                    RwLog.d(TAG, "reading from uri " + contentUri.toString());
                    final ContentResolver cr = context.getContentResolver();
                    // A missing or unreadable URI throws here; the catch below turns that into a
                    // null result.
                    final ParcelFileDescriptor fd = cr.openFileDescriptor(contentUri, "r");

                    is = new ParcelFileDescriptor.AutoCloseInputStream(fd);
                    // One byte past the limit, so reading maxSize + 1 bytes marks the data as
                    // oversized; for PDUs this is 8,388,609 bytes.
                    final byte[] tempBody = new byte[maxSize + 1];
                    // Read enough bytes to determine if the body exceeds the max PDU size. A pipe
                    // or a chunked provider returns part of it per read, so read until full or EOF.
                    int len = 0;
                    int count;
                    while (len <= maxSize
                            && (count = is.read(tempBody, len, maxSize + 1 - len)) > 0) {
                        len += count;
                    }
                    RwLog.d(TAG, "number of bytes read  = " + len);
                    if (len == 0) {
                        RwLog.e(TAG, "readDataFromContentUri: empty PDU");
                    } else if (len > maxSize) {
                        // PDU is larger than the max MMS message size, which we need to
                        // toss even though its not necessarily invalid
                        RwLog.e(TAG, "readDataFromContentUri: PDU too large");
                    } else {
                        // Return the exactly sized result
                        pdu = Arrays.copyOf(tempBody, len);
                    }
                } catch (Exception ex) {
                    RwLog.e(TAG, "readDataFromContentUri: exception reading PDU", ex);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            // Nothing to do
                        }
                    }
                }
                return pdu;
            }
        }

        Future<byte[]> future = BackgroundThreadPool.getInstance().submit(new MyCallable());
        byte[] pdu = null;
        try {
            // A timeout, interruption or task failure cancels the task with interrupt and returns
            // null.
            pdu = future.get(30000, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            future.cancel(true);
        }
        return pdu;
    }
}
