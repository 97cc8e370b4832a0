/*
 * Turns font data from app resources, raw streams and content URIs into read-only memory-mapped
 * ByteBuffers or temporary files. Resource data goes through a uniquely named file in the cache
 * directory: createTempFile makes it, copyResourceToFile and copyStreamToFile fill it, mapFile
 * maps it, and then it is deleted. Content URIs are mapped straight from their file descriptors.
 * I/O failures come back as null or false rather than as exceptions, so callers must check each
 * result.
 */
package app.font;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.util.Log;

import provider.FontProvider.FontInfo;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FontFileUtil {
    /**
     * Swallows any IOException from close so that cleanup in finally blocks cannot mask the main
     * result; null is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Returns null if no temp file can be created, the copy fails or mapping fails. The file is
     * deleted in finally even on success, because a mapping made by FileChannel.map stays usable
     * after its channel is closed.
     */
    public static ByteBuffer createBufferFromResource(Context context, Resources resources, int id) {
        File tempFile = createTempFile(context);
        if (tempFile == null) {
            return null;
        }
        try {
            if (!copyResourceToFile(tempFile, resources, id)) {
                return null;
            }
            return mapFile(tempFile);
        } finally {
            tempFile.delete();
        }
    }

    public static boolean copyResourceToFile(File file, Resources resources, int id) {
        InputStream in = null;
        boolean ret = false;
        try {
            in = resources.openRawResource(id);
            ret = copyStreamToFile(file, in);
        } finally {
            // The resource stream is opened and closed here, because copyStreamToFile closes only
            // its output, never its input.
            closeQuietly(in);
        }
        return ret;
    }

    public static boolean copyStreamToFile(File file, InputStream in) {
        // Disk writes are allowed under StrictMode for the duration of the copy, so this can run
        // on a thread whose policy forbids them; the previous policy is restored in finally
        // whatever happens.
        StrictMode.ThreadPolicy prePolicy = StrictMode.allowThreadDiskWrites();
        boolean result = false;
        OutputStream out = null;
        try {
            // Opened with append set to false, so any existing content of the file is replaced.
            out = new FileOutputStream(file, false);
            byte[] buffer = new byte[1024];
            int readLen = 0;
            while ((readLen = in.read(buffer)) != -1) {
                out.write(buffer, 0, readLen);
            }
            // Reached only when the whole stream was read to its end (read returned -1) without an
            // IOException.
            result = true;
        } catch (IOException e) {
            Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.getMessage());
        } finally {
            closeQuietly(out);
            StrictMode.setThreadPolicy(prePolicy);
        }
        return result;
    }

    public static File createTempFile(Context context) {
        File dir = context.getCacheDir();
        if (dir == null) {
            return null;
        }
        // Process and thread ids keep names apart between calling threads, and up to 100 numeric
        // suffixes are tried, ending in -0, then -1, and so on. createNewFile succeeds only if the
        // file did not exist yet, so two callers never get the same file.
        String prefix = ".font" + android.os.Process.myPid() + "-" + android.os.Process.myTid() + "-";
        for (int i = 0; i < 100; i++) {
            File tempFile = new File(dir, prefix + i);
            try {
                if (tempFile.createNewFile()) {
                    return tempFile;
                }
            } catch (IOException ignore) {
            }
        }
        // Null once all 100 names already existed or failed to be created.
        return null;
    }

    public static ByteBuffer mapUriToBuffer(Context context, CancellationSignal cancellationSignal, Uri uri) {
        // Try-with-resources closes both the descriptor and the stream; the returned mapping
        // outlives them. The cancellation signal is passed to the resolver while it opens the URI.
        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r",
                cancellationSignal)) {
            if (pfd == null) {
                return null;
            }
            try (FileInputStream fis = new FileInputStream(pfd.getFileDescriptor())) {
                FileChannel fc = fis.getChannel();
                long size = fc.size();
                return fc.map(FileChannel.MapMode.READ_ONLY, 0, size);
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static ByteBuffer mapFile(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            FileChannel fc = fis.getChannel();
            long size = fc.size();
            return fc.map(FileChannel.MapMode.READ_ONLY, 0, size);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Fonts with a non-zero result code are skipped, and each URI is mapped once even when several
     * fonts share it. containsKey is used instead of a null check, so a URI whose mapping failed
     * keeps its null value and is not retried. The returned map is read-only and may hold null
     * buffers.
     */
    public static Map<Uri, ByteBuffer> mapFontUris(Context context, FontInfo[] fonts, CancellationSignal cancellationSignal) {
        Map<Uri, ByteBuffer> buffers = new HashMap<>();
        for (FontInfo font : fonts) {
            if (font.getResultCode() != 0) continue;
            Uri uri = font.getUri();
            if (buffers.containsKey(uri)) continue;
            buffers.put(uri, mapUriToBuffer(context, cancellationSignal, uri));
        }
        return Collections.unmodifiableMap(buffers);
    }
}
