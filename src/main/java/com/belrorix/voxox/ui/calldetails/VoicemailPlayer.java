/*
 * Plays one stored voicemail or recorded call inside a given view. A click with no player looks up
 * the message by id and category. If the local file exists and is non-empty it plays at once;
 * otherwise FileDownloadTask fetches it. onDownloadComplete then posts the file name through
 * fileHandler to onFileReady, which builds a new PlaybackMediaPlayer, prepares it synchronously
 * and starts it. With a player in place, a click toggles pause and play. progressRunnable updates
 * the labels and seek bar every 100 ms. A proximity controller holds a wake lock only while audio
 * plays on the earpiece.
 */
package com.belrorix.voxox.ui.calldetails;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media.AudioAttributesCompat;

import com.digi.omni.R;
import com.belrorix.voxox.internal.MessagesManager;
import com.belrorix.voxox.internal.datatypes.MessageRecord;
import com.belrorix.voxox.internal.datatypes.Message2;
import com.belrorix.voxox.internal.mediamanager.AudioPlayerSession;
import com.belrorix.voxox.internal.mediamanager.MediaFocusController;
import com.belrorix.voxox.internal.mediamanager.AudioPlayer;
import com.belrorix.voxox.internal.network.ApiRequestBuilder;

import app.download.FileDownloadTask;
import app.util2.AppLog;
import app.util2.DialogUtils;
import app.util2.FileUtils;
import app.util2.MixpanelTracker;
import app.util2.ProximitySensorController;
import app.util2.TimeFormatter;

import java.io.File;
import java.io.IOException;

/**
 * Creates the Audio player in a view given as a parameter.
 * <p/>
 * It handles:
 * - play/pause listener
 * - progress bar updates
 * - proximity detector
 */
public class VoicemailPlayer implements View.OnClickListener, MediaPlayer.OnCompletionListener,
        SeekBar.OnSeekBarChangeListener, ProximitySensorController.ProximityListener {

    private final Activity activity;
    private final View rootView;
    /**
     * Null when nothing is loaded. resetPlayer releases the player and sets it back to null, so
     * the next click loads the file again.
     */
    private PlaybackMediaPlayer mediaPlayer;
    /**
     * Its wake lock follows isPlayingOnEarpiece. stopAudioRouting destroys it, so the player is
     * not reusable after that.
     */
    private final ProximitySensorController audioRouter;

    private final SeekBar seekBar;
    private final ProgressBar downloadProgress;
    private final ImageView playButton;
    private final TextView currentTimeLabel;
    private final TextView totalTimeLabel;
    /**
     * Must exist before any PlaybackMediaPlayer is built, because that constructor asks it for a
     * focus listener.
     */
    private MediaFocusController audioFocus;
    // keep the key, retrieve the message as late as possible, so the delete can be detected
    private final String messageId;
    /**
     * Together with messageId, this is the lookup key passed to MessagesManager on each load.
     */
    private final Message2.MessageCategory messageType;

    /**
     * Built without a Looper argument, so it is bound to the thread that creates the player, and
     * handleMessage runs there. It also schedules progressRunnable. The file name travels under
     * "voicemailFileNameKey".
     */
    private final Handler fileHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            Bundle b = msg.getData();
            String voiceMailFileName = b.getString("voicemailFileNameKey");
            onFileReady(voiceMailFileName);
        }
    };

    /**
     * Each tick reads duration and position in milliseconds, shows both as elapsed time and sets
     * the seek bar, whose maximum is 100.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            final long totalDuration = mediaPlayer.getDuration();
            final long currentDuration = mediaPlayer.getCurrentPosition();

            // Displaying Total Duration time
            totalTimeLabel.setText("" + TimeFormatter.formatElapsedHms(totalDuration));

            // Displaying time completed playing
            currentTimeLabel.setText("" + TimeFormatter.formatElapsedHms(currentDuration));

            // Updating progress bar
            int progress = TimeFormatter.computePercentage(currentDuration, totalDuration);

            seekBar.setProgress(progress);

            // Run again after 100 milliseconds
            fileHandler.postDelayed(this, 100);
        }

    };

    /**
     * Create a new {@link com.belrorix.voxox.ui.calldetails.VoicemailPlayer}
     *
     * @param activity the owning activity
     * @param view     the rootView
     */
    public VoicemailPlayer(Activity activity, View view, String key, Message2.MessageCategory type) {
        this.activity = activity;
        this.rootView = view;
        this.messageId = key;
        this.messageType = type;
        audioRouter = new ProximitySensorController(this.activity, this, false);
        // No player exists yet, so this passes false and the wake lock starts released.
        updateAudioRoute();

        // Progress bar that show the playing progress
        seekBar = (SeekBar) view.findViewById(R.id.MediaPlayer_seekbar);
        // Spinner for the download the Voice mail if not downloaded
        downloadProgress = (ProgressBar) view.findViewById(R.id.MediaPlayer_download_progress);
        // Play/pause button
        playButton = (ImageView) view.findViewById(R.id.MediaPlayer_play);
        // Current time
        currentTimeLabel = (TextView) view.findViewById(R.id.MediaPlayer_song_current_duration_label);
        // Duration time
        totalTimeLabel = (TextView) view.findViewById(R.id.MediaPlayer_song_total_duration_label);
        // the [track|stop] progress bar listener
        seekBar.setOnSeekBarChangeListener(this);
        // ask the audio framework for control of the audio for the streaming
        audioFocus = new MediaFocusController(this.activity);
    }

    private void abandonAudioFocus() {
        if (audioFocus != null) {
            audioFocus.abandon();
        }
    }

    /**
     * Stops the progress loop before mediaPlayer becomes null, so the runnable never reads a null
     * player. It then releases the given player, which can be the one passed to onCompletion, and
     * restores the play icon, zero progress and the initial time label.
     */
    private void resetPlayer(MediaPlayer playerToRelease) {
        abandonAudioFocus();
        fileHandler.removeCallbacks(progressRunnable);
        if (playerToRelease != null) {
            playerToRelease.release();
        }
        mediaPlayer = null;
        playButton.setImageResource(R.drawable.message_voicemail_play);
        seekBar.setProgress(0);
        currentTimeLabel.setText(R.string.info_vm_initial_time);
    }

    /**
     * Returns null when the directory or file name is missing or the name has 5 or fewer
     * characters. For example, "a.mp3" (5) is rejected and "ab.mp3" (6) is accepted. The message
     * must be a MessageRecord or the cast throws.
     */
    private File getVoicemailFile(Context ctx, Message2 sms) {
        File wrkDir = FileUtils.getMessageDirectory(ctx, sms.getCategory());
        String vmFileName = ((MessageRecord) sms).getFileName();
        File result = null;
        if (wrkDir != null && vmFileName != null && vmFileName.length() > 5) {
            result = new File(wrkDir, ((MessageRecord) sms).getFileName());
        }
        return result;
    }

    /**
     * reset, setDataSource and prepare run synchronously on the calling thread. Any of the three
     * caught exceptions releases the player through resetPlayer, leaving mediaPlayer null so the
     * next click retries the load. The audio route is re-checked on both outcomes.
     */
    private void preparePlayback(String voiceMailFileName) {
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(voiceMailFileName);
            mediaPlayer.prepare();
            // Changing Button Image to pause image
            startPlayback();

            seekBar.setProgress(0);
            seekBar.setMax(100);

            // Updating progress bar
            this.startProgressUpdates();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            resetPlayer(mediaPlayer);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            resetPlayer(mediaPlayer);
        } catch (IOException e) {
            e.printStackTrace();
            resetPlayer(mediaPlayer);
        }
        updateAudioRoute();
    }

    /**
     * Reached directly for an existing file or through fileHandler after a download. It always
     * restores the play button. A new player is needed because resetPlayer left the field null.
     */
    private void onFileReady(String voiceMailFileName) {
        downloadProgress.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);

        // Start the VoiceMail instead
        if (voiceMailFileName != null) {
            // do it in case the user click play again after last message played completely
            mediaPlayer = new PlaybackMediaPlayer();

            // voicemail playback, listen to the events on the mp object
            mediaPlayer.setOnCompletionListener(this);

            preparePlayback(voiceMailFileName);
        }
    }

    private boolean requestAudioFocus() {
        // Asks for focus only when it is not already held, using the player's session attributes
        // and listener.
        if (!audioFocus.hasFocus()) {
            audioFocus.requestFocus(mediaPlayer.getManagedPlayer());
        }
        return audioFocus.hasFocus();
    }

    private void startPlayback() {
        // Skips a player that is already playing, so focus is requested and start is called only
        // on a real change.
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            requestAudioFocus();
            mediaPlayer.start();
            // Changing Button Image To Pause Image
            playButton.setImageResource(R.drawable.message_voicemail_pause);
        }
    }

    /**
     * The wake lock is held only while audio plays with the speakerphone off, and released
     * otherwise. For example, turning the speaker on while playing releases it.
     */
    private void updateAudioRoute() {
        boolean isHigh = isPlayingOnEarpiece();
        audioRouter.updateWakeLock(isHigh);
    }

    /**
     * Releases the player and destroys the proximity controller.
     */
    public void stopAudioRouting() {
        resetPlayer(mediaPlayer);
        audioRouter.destroy();
    }

    /**
     * Focus is abandoned even when nothing was playing.
     */
    public void pausePlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            // Changing Button Image To Start Image
            playButton.setImageResource(R.drawable.message_voicemail_play);
        }
        abandonAudioFocus();
    }

    @Override
    public void onNearStateChanged(boolean near) {
        // Shows the blackout overlay inside rootView while something is near the sensor, and hides
        // it otherwise.
        ProximitySensorController.setAlternativeOverlay(this.activity, this.rootView.findViewById(R.id.InCallBlackOut), near);
    }

    @Override
    public void onClick(View view) {
        // Load path: storage check, then message lookup, then file-name check, then local file or
        // download. Each failed step shows a toast and leaves mediaPlayer null.
        if (mediaPlayer == null) {
            if (FileUtils.isStorageAvailable()) {
                // it should be in memory, but ...
                final Message2 message = MessagesManager.INSTANCE.findMessage(messageId, messageType);
                if (message == null) {
                    AppLog.warn("VoicemailClickListener", "onClick() - invalid message id = "
                            + messageId + ", type = " + messageType);
                    MixpanelTracker.getInstance().trackInvalidDeviceData("VoicemailClickListener",
                            "message key", messageId);
                    DialogUtils.showLongToast(R.string.error_invalid_msg_key);
                } else {
                    final File voiceMailFile = getVoicemailFile(activity, message);
                    if (voiceMailFile == null) {
                        MixpanelTracker.getInstance().trackInvalidDeviceData("VoicemailClickListener",
                                "VM file Name", "not found");
                        DialogUtils.showLongToast(R.string.error_wrong_file_name);
                    } else {
                        // An empty file counts as absent and triggers a new download.
                        if (voiceMailFile.exists() && voiceMailFile.length() > 0) {
                            // Start the Media Player if the file already exist
                            onFileReady(voiceMailFile.getAbsolutePath());
                        } else {
                            if (FileUtils.canDownload()) {
                                // Shows the spinner in place of the play button until onFileReady
                                // or onDownloadComplete swaps them back.
                                downloadProgress.setVisibility(View.VISIBLE);
                                playButton.setVisibility(View.GONE);
                                // Start the download instead
                                String type = message.isVoicemail() ? "1" : "3";
                                final FileDownloadTask downloader =
                                        new FileDownloadTask(VoicemailPlayer.this, voiceMailFile, message);
                                final String traceUrl = ApiRequestBuilder.buildMessageTraceUrl(activity, type, message.getSubject());
                                downloader.execute(traceUrl);
                            } else {
                                DialogUtils.showLongToast(R.string.error_cannot_play_msg);
                            }
                        }
                    }
                }
            } else {
                DialogUtils.showLongToast(R.string.error_cannot_play_msg);
            }
        } else {
            // Stop the play in case the media player is working
            // if there is already a media player and I click again
            try {
                // Pausing releases the wake lock and resuming acquires it. An
                // IllegalStateException from the player is logged, and the route is re-checked
                // afterwards either way.
                if (mediaPlayer.isPlaying()) {
                    pausePlayback();
                    audioRouter.releaseWakeLock();
                } else {
                    // the file media is in paused state,Start playing
                    startPlayback();
                    audioRouter.acquireWakeLock();
                }
            } catch (IllegalStateException e) {
                AppLog.warn("VoicemailClickListener", "Media Player - cannot play/pause file : " + e);
            }
            updateAudioRoute();
        }
    }

    /**
     * Delivers the file name through fileHandler, so onFileReady runs on the handler's thread.
     * Missing or empty files show different failure toasts. Every outcome restores the play button
     * and hides the spinner.
     */
    public void onDownloadComplete(final File downloadedFile, long start,
                                   String subject,
                                   Message2.MessageCategory type) {
        if (downloadedFile != null) {
            if (downloadedFile.length() > 0) {
                try {
                    final String voiceMailFileName = downloadedFile.getAbsolutePath();
                    android.os.Message msg = new android.os.Message();
                    Bundle b = new Bundle();
                    b.putString("voicemailFileNameKey", voiceMailFileName);
                    msg.setData(b);
                    fileHandler.sendMessage(msg);
                } catch (Exception ignore) {
                    DialogUtils.showLongToast(R.string.prompt_failed_to_download_voicemail);
                }
            } else {
                DialogUtils.showLongToast(R.string.prompt_failed_to_download_voicemail_or_file_empty);
            }
        } else {
            DialogUtils.showLongToast(R.string.prompt_failed_to_download_voicemail);
        }
        downloadProgress.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Releases the finished player and nulls the field, so the next click plays again from the
        // stored file.
        resetPlayer(mediaPlayer);
        audioRouter.releaseWakeLock();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Remove message Handler from updating progress bar
        fileHandler.removeCallbacks(progressRunnable);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Converts the 0–100 bar position to a position within the duration, seeks there and
        // restarts the loop. Without a player, the drag changes nothing.
        if (mediaPlayer != null) {
            fileHandler.removeCallbacks(progressRunnable);
            int totalDuration = mediaPlayer.getDuration();
            int currentPosition = TimeFormatter.estimateSize(seekBar.getProgress(),
                    totalDuration);

            // forward or backward to certain seconds
            mediaPlayer.seekTo(currentPosition);

            // update timer progress again
            startProgressUpdates();
        }
    }

    public boolean isPlayingOnEarpiece() {
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // False when there is no player, when it is paused or when the speakerphone is on.
        boolean result = (mediaPlayer != null && mediaPlayer.isPlaying() && !am.isSpeakerphoneOn());
        return result;
    }

    public void refreshAudioRoute() {
        updateAudioRoute();
    }

    public void startProgressUpdates() {
        // The first tick runs 100 ms later; after that the runnable reposts itself.
        fileHandler.postDelayed(progressRunnable, 100);
    }

    /**
     * {@link MediaPlayer} that implements {@link AudioPlayer}, keeping the play button
     * in sync and holding the session used for audio focus.
     */
    private class PlaybackMediaPlayer extends MediaPlayer implements AudioPlayer {

        /**
         * Carries the AUDIOFOCUS_GAIN request type, media usage with speech content, and the focus
         * listener from audioFocus. requestAudioFocus passes it on.
         */
        private final AudioPlayerSession managedPlayer;

        public PlaybackMediaPlayer() {
            AudioAttributesCompat.Builder audioAttribute = new AudioAttributesCompat.Builder();
            audioAttribute.setUsage(AudioAttributesCompat.USAGE_MEDIA);
            audioAttribute.setContentType(AudioAttributesCompat.CONTENT_TYPE_SPEECH);

            AudioAttributesCompat attributes = audioAttribute.build();
            AudioPlayerSession.AudioFocusConfigBuilder playerSessionBuilder = new AudioPlayerSession.AudioFocusConfigBuilder(AudioManager.AUDIOFOCUS_GAIN);
            playerSessionBuilder.setAudioAttributes(attributes);
            playerSessionBuilder.setListener(audioFocus.createFocusListener(this));

            this.managedPlayer = playerSessionBuilder.build();
        }

        @Override
        public void play() {
            // play, pause and stop keep the play button icon in step when the player is driven
            // through the AudioPlayer interface rather than through this class.
            super.start();
            playButton.setImageResource(R.drawable.message_voicemail_pause);
        }

        @Override
        public void setVolumeLevel(float volume) {
            super.setVolume(volume, volume);
        }

        AudioPlayerSession getManagedPlayer() {
            return managedPlayer;
        }

        @Override
        public boolean isPlaying() {
            return super.isPlaying();
        }

        @Override
        public void pause() {
            super.pause();
            playButton.setImageResource(R.drawable.message_voicemail_play);
        }

        @Override
        public void stop() {
            super.stop();
            playButton.setImageResource(R.drawable.message_voicemail_play);
            // Stopping releases the player fully through resetPlayer and nulls the field, so a
            // later click reloads the file.
            resetPlayer(this);
        }
    }
}
