package app.util2;

import android.content.Context;

import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.datatypes.Message2.MessageCategory;

import java.io.File;

/**
 * Storage of downloaded message files (voicemails, recorded calls), kept in the app's own files
 * directory.
 */
public final class FileUtils {

    /**
     * 5 MiB, which is 5,242,880 bytes.
     */
    private static final long MIN_FREE_SPACE = 5L * 1024 * 1024;

    private FileUtils() {
    }

    /**
     * @return the directory for files of the given message type, created if needed, or null if
     * it can't be created
     */
    public static File getMessageDirectory(Context context, MessageCategory category) {
        String name;
        // category must not be null, because a switch on a null enum throws. Categories not listed
        // here share the "messages" directory.
        switch (category) {
            case VOICEMAIL:
                name = "voicemail";
                break;
            case RECORDCALLS:
                name = "recordings";
                break;
            case FAX:
                name = "fax";
                break;
            default:
                name = "messages";
                break;
        }
        File dir = new File(context.getFilesDir(), name);
        // Checking isDirectory first avoids calling mkdirs on an existing directory, where it
        // would return false. If a plain file already has this name, the directory cannot be made
        // and null is returned.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            AppLog.warn("FileUtils", "getMessageDirectory() : cannot create " + dir);
            return null;
        }
        return dir;
    }

    public static boolean isStorageAvailable() {
        File dir = VoxoxApp.getInstance().getFilesDir();
        return dir != null && dir.isDirectory() && dir.canRead();
    }

    /**
     * @return true if a file can be written and there is room for it
     */
    public static boolean canDownload() {
        File dir = VoxoxApp.getInstance().getFilesDir();
        // Usable space must be strictly greater than 5 MiB; exactly 5 MiB is refused.
        return isStorageAvailable() && dir.canWrite() && dir.getUsableSpace() > MIN_FREE_SPACE;
    }
}
