/*
 * Lists the device ringtones as JSON and previews one at a time through the single MediaPlayer
 * held in player. play releases any current player before creating a new one, and stop frees it
 * and clears the field.
 */
package com.belrorix.voxox.internal;

import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RingtonePlayer {
    private MediaPlayer player;

    /**
     * Builds each URI by joining the base URI in column 2 to the row id in column 0, and takes the
     * title from column 1. The cursor is closed after reading, and a null or empty cursor yields
     * an empty array.
     */
    public JSONArray getRingtones() throws JSONException {
        Cursor c;
        RingtoneManager manager = new RingtoneManager(VoxoxApp.getInstance());
        manager.setType(RingtoneManager.TYPE_RINGTONE);
        JSONArray ringtoneArray = new JSONArray();
        if ((c = manager.getCursor()) != null) {
            if (c.moveToFirst()) {
                do {
                    String notificationTitle = c.getString(1);
                    String ringtoneUri = c.getString(2) + "/" + c.getString(0);
                    JSONObject ringtone = new JSONObject();
                    ringtone.put("ringtoneName", notificationTitle);
                    ringtone.put("ringtoneUri", ringtoneUri);
                    ringtoneArray.put(ringtone);
                } while (c.moveToNext());
            }
            c.close();
        }
        return ringtoneArray;
    }

    /**
     * Returns false when MediaPlayer.create cannot prepare the URI; player is then null, so a
     * later stop does nothing.
     */
    public boolean play(String ringUri) {
        stop();
        MediaPlayer mediaPlayer = MediaPlayer.create(VoxoxApp.getInstance(), Uri.parse(ringUri));
        player = mediaPlayer;
        if (mediaPlayer != null) {
            player.start();
            return true;
        }
        return false;
    }

    public void stop() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }
}
