/*
 * Static helpers that copy, move and delete files, read text from files or raw resources, name a
 * Uri, and save Bundles and Parcelables into object streams. Failures are handled per method: some
 * return false or 0, the text readers throw RuntimeException, and the parcel helpers pass
 * IOException on. writeBundle/readBundle and writeParcelable/readParcelable share one framing, an
 * int length followed by the marshalled Parcel bytes, so each reader must consume exactly what its
 * writer produced, in the same order.
 */
package app.prefs;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.OpenableColumns;

import com.selrovio.utils.ARLabsApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;

public class FileUtils {

    /**
     * Deletes every entry inside a directory, recursing first so that each subdirectory is empty
     * when its own delete runs. The directory passed in is left in place, and so is a plain file
     * passed in. Any exception, such as one caused by a null list() result, ends the walk
     * silently.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        try {
            if (fileOrDirectory.isDirectory()) {
                for (String s : fileOrDirectory.list()) {
                    File child = new File(fileOrDirectory, s);
                    if (child.isDirectory())
                        deleteRecursive(child);

                    child.delete();
                }
            }
        } catch (Exception exc) {
        }
    }

    public static boolean copyFile(File src, File dst) {
        // mkdirs returns false when the directory already exists, so false alone is not a failure;
        // only a parent that still is not a directory aborts the copy.
        if (!dst.getParentFile().mkdirs()) {
            if (!dst.getParentFile().isDirectory())
                return false;
        }

        boolean bRes = false;
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(src);
            outputStream = new FileOutputStream(dst);
            FileChannel inChannel = inputStream.getChannel();
            FileChannel outChannel = outputStream.getChannel();
            // Copies the whole source in one transferTo call starting at byte 0. Any exception
            // leaves bRes false, so the method returns false instead of throwing.
            inChannel.transferTo(0, inChannel.size(), outChannel);
            bRes = true;
        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (outputStream != null)
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // a copy whose output could not be closed counts as failed
                    bRes = false;
                }
        }
        return bRes;
    }


    /**
     * Free bytes on the primary external storage root, or 0 when the lookup throws, so 0 also
     * stands for an error.
     */
    public static long getExternalFreeSpace() {
        try {
            File root = Environment.getExternalStorageDirectory();
            return root.getFreeSpace();
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    public static String getDisplayName(Uri uri) {
        String displayName = null;
        if (uri != null) {
            if (uri.toString().startsWith("file:")) {
                displayName = uri.getPath();
                int idx = displayName.lastIndexOf('/');
                if (idx != -1)
                    displayName = displayName.substring(idx + 1);
            } else {
                try (Cursor cursor = ARLabsApp.getAppContext().getContentResolver().query(uri, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int displayNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (displayNameIndex != -1) {
                            displayName = cursor.getString(displayNameIndex);
                        }
                    }
                }
            }
        }

        return displayName;
    }

    /**
     * From API 26 Files.isSameFile decides; older versions compare canonical paths, so two links
     * to one file also match there. Any exception, for example from a path that cannot be
     * resolved, yields false.
     */
    public static boolean isSameFile(File fFirst, File fSecond) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return Files.isSameFile(fFirst.toPath(), fSecond.toPath());
            } else {
                return fFirst.getCanonicalPath().compareTo(fSecond.getCanonicalPath()) == 0;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static boolean moveFile(File fFrom, File dst) {
        if (!dst.getParentFile().mkdirs()) {
            if (!dst.getParentFile().isDirectory())
                return false;
        }

        // A rename is tried first; when it fails, as it does across filesystems, the code falls
        // back to copy then delete. The result is then the delete's result, so a copy whose source
        // could not be removed returns false while both files exist.
        boolean bRes = fFrom.renameTo(dst);
        if (!bRes) {
            if (copyFile(fFrom, dst)) {
                bRes = fFrom.delete();
            }
        }

        return bRes;
    }

    public static Bundle readBundle(ObjectInputStream in) throws IOException {
        // Expects the framing written by writeBundle: an int length, then that many bytes.
        // setDataPosition(0) is needed because unmarshall leaves the read position at the end. The
        // Parcel is recycled even when reading fails.
        int len = in.readInt();
        // first obtain the bundle as byte array
        Parcel parcel = Parcel.obtain();
        try {
            byte[] bytes = new byte[len];
            in.readFully(bytes, 0, len);
            parcel.unmarshall(bytes, 0, len);
            parcel.setDataPosition(0);

            return parcel.readBundle();
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Uses the same framing as readBundle, as written by writeParcelable; classLoader is used to
     * resolve the stored class.
     */
    public static Parcelable readParcelable(ObjectInputStream in, ClassLoader classLoader) throws IOException {
        Parcel parcel = Parcel.obtain();
        try {
            int len = in.readInt();
            byte[] bytes = new byte[len];
            in.readFully(bytes, 0, len);
            parcel.unmarshall(bytes, 0, len);
            parcel.setDataPosition(0);

            return (Parcelable) parcel.readValue(classLoader);
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Reads the file line by line and appends '\n' after every line, so a\r\nb comes back as
     * a\nb\n and an empty file gives an empty string. Bytes are decoded with the platform default
     * charset. An IOException, including one for a missing file, becomes a RuntimeException that
     * names the path.
     */
    public static String readTextFile(Context context, String path) {
        StringBuilder result = null;
        try (InputStream istream = new FileInputStream(new File(path))) {
            InputStreamReader isr = new InputStreamReader(istream);
            BufferedReader reader = new BufferedReader(isr);
            String line;
            result = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                result.append(line).append('\n');
            }
        } catch (IOException e) {
            throw new RuntimeException("Cannot open file: " + path, e);
        }

        return result.toString();
    }

    /**
     * Handles lines the same way as readTextFile, but reads a raw resource; both an IOException
     * and a missing resource id are rethrown as RuntimeException with the id in the message.
     */
    public static String readRawResource(Context context, int resource) {
        StringBuilder res = null;
        try (InputStream is = context.getResources().openRawResource(resource)) {
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(isr);
            String line;
            res = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                res.append(line).append('\n');
            }
        } catch (IOException e) {
            throw new RuntimeException("Cannot open file resource: " + resource, e);
        } catch (Resources.NotFoundException e) {
            throw new RuntimeException("Not found file resource: " + resource, e);
        }

        return res.toString();
    }

    /**
     * The length is written before the bytes so readBundle knows how many bytes to read; the
     * Parcel is recycled even if the stream write throws.
     */
    public static void writeBundle(ObjectOutputStream out, Bundle bundle) throws IOException {
        // first obtain the bundle as byte array
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle(bundle);
            byte[] bytes = parcel.marshall();

            out.writeInt(bytes.length);
            out.write(bytes);
        } finally {
            parcel.recycle();
        }
    }

    public static void writeParcelable(ObjectOutputStream out, Parcelable parcelable) throws IOException {
        Parcel parcel = Parcel.obtain();
        try {
            // writeValue records the value's type with it, which lets readParcelable rebuild the
            // object through readValue.
            parcel.writeValue(parcelable);
            byte[] bytes = parcel.marshall();

            out.writeInt(bytes.length);
            out.write(bytes);
        } finally {
            parcel.recycle();
        }
    }
}
