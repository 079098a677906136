package app.download;

import android.os.AsyncTask;

import com.belrorix.voxox.internal.datatypes.Message2;
import com.belrorix.voxox.ui.calldetails.VoicemailPlayer;

import app.util2.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the audio file of a voicemail or recorded call into the given file, then hands it to the player.
 */
public class FileDownloadTask extends AsyncTask<String, Void, File> {

    private static final String TAG = "FileDownloadTask";

    private final VoicemailPlayer player;
    private final File file;
    private final Message2 message;
    /**
     * Taken when the task is created, not when it runs, so the time given to the player includes
     * any wait before the task started.
     */
    private final long start;

    public FileDownloadTask(VoicemailPlayer player, File file, Message2 message) {
        this.player = player;
        this.file = file;
        this.message = message;
        this.start = System.currentTimeMillis();
    }

    @Override
    protected File doInBackground(String... urls) {
        HttpURLConnection conn = null;
        try {
            // Only the first URL is read; at least one must be passed.
            conn = (HttpURLConnection) new URL(urls[0]).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(30 * 1000);
            // Any status but 200 counts as failure. The target file is not opened on this path, so
            // its current contents stay as they are.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                AppLog.warn(TAG, "doInBackground() : http response = " + conn.getResponseCode());
                return null;
            }
            final File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            }
            return file;
        } catch (IOException e) {
            AppLog.warn(TAG, "doInBackground() : " + e);
            // Removes a partly written file so the player is never handed a truncated recording.
            file.delete();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(File downloaded) {
        // downloaded is null after any failure, so the player must accept null.
        player.onDownloadComplete(downloaded, start, message.getSubject(), message.getCategory());
    }
}
