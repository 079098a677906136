package app.util2;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;

import com.belrorix.voxox.internal.VoxoxApp;

/**
 * Controller which will play various out-of-call tones, such as vibration, ringing, and call waiting tones.
 */
public class RingerController {
    /** Context used for get services from android */
    private final Context appContext = VoxoxApp.getInstance();
    /** Handler thread used for send tones requests and tones playing */
    private final HandlerThread ringerThread = new HandlerThread("Ringer");
    /** Handler which listens for tone requests and processes them in a seprate thread */
    private final RingerHandler handler;

    /**
     * Create a ringer controller
     */
    public RingerController() {
        // The thread must be started before getLooper, which returns null for a thread that has
        // not started.
        ringerThread.start();
        handler = new RingerHandler(ringerThread.getLooper());
    }

    private AudioManager getAudioManager() {
        return (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * @return true if device setting is set to tun vibration on
     *         incoming calls
     */
    @SuppressWarnings("deprecation")
    private boolean shouldVibrateWhenRinging() {
        return 1 == Settings.System.getInt(VoxoxApp.getInstance().getContentResolver(),
                Settings.System.VIBRATE_WHEN_RINGING, 0);
    }

    private void sendEvent(ToneEvent event) {
        // INIT is always queued immediately before the event. It sets active back to true and
        // reacquires the tone resources, so an event sent after a stop plays again. Swapping the
        // two calls would make the event run while still inactive.
        handler.sendMessage(handler.obtainMessage(ToneEvent.INIT.ordinal()));
        handler.sendMessage(handler.obtainMessage(event.ordinal()));
    }

    /**
     * Stopping first queues STOP. quitSafely lets messages that are already due, including that
     * STOP, run before the looper ends. Plain quit discards them.
     */
    public void release() {
        stopRinging();
        if(BuildInfo.isJellyBeanMr2OrLater()) {
            ringerThread.quitSafely();
        } else {
            ringerThread.quit();
        }
    }

    /**
     * Play the call waiting tone
     */
    public void playCallWaiting() {
        sendEvent(ToneEvent.CALL_WAITING);
    }

    /**
     * Play ringtone if selected or vibrate device
     */
    public void playRingerModeTone() {
        int ringerMode = getAudioManager().getRingerMode();
        // Any other ringer mode posts nothing. SILENT only runs INIT, because the handler has no
        // SILENT branch, so nothing sounds.
        switch(ringerMode) {
            case AudioManager.RINGER_MODE_VIBRATE:
                sendEvent(ToneEvent.VIBRATE);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                sendEvent(ToneEvent.RING);
                break;
            case AudioManager.RINGER_MODE_SILENT:
                sendEvent(ToneEvent.SILENT);
                break;
        }
    }

    /**
     * Stop playing incoming call's ringtone
     */
    public void stopRinging() {
        // Clears the flag and queues STOP. The ringer thread then runs cleanUp, which also drops
        // any queued repeats.
        handler.requestStop();
    }

    /**
     * Handler for out-of-call tones and vibrations.
     */
    private class RingerHandler extends Handler {
        private ToneGenerator toneGenerator;
        private Vibrator vibrator;
        private Ringtone ringtone;
        /** Whether tone playing is active */
        private boolean active;

        RingerHandler(Looper looper) {
            super(looper);
        }

        /**
         * Clean up and stop all pending messages
         */
        private void cleanUp() {
            // Removing all messages ends the self-rescheduling RING, VIBRATE and tone loops. The
            // vibrator needs no release, and a running 1000 ms pulse simply ends.
            removeCallbacksAndMessages(null);
            if (toneGenerator != null) {
                toneGenerator.stopTone();
                toneGenerator.release();
                toneGenerator = null;
            }
            if (ringtone != null) {
                ringtone.stop();
                ringtone = null;
            }
        }

        /**
         * Always returns true, so INIT always activates playback. The ringtone may stay null after
         * a SecurityException, and RING then uses the generated tone.
         */
        private boolean initialize() {
            // Stops the previous ringtone before its reference is replaced, so it does not keep
            // playing unreachable.
            if (ringtone != null && ringtone.isPlaying()) {
                ringtone.stop();
            }
            try {
                ringtone = RingtoneManager.getRingtone(appContext, Uri.parse(Settings.System.DEFAULT_RINGTONE_URI.toString()));
            } catch (SecurityException e) {
                MixpanelTracker.getInstance().trackInvalidDeviceData("Ringer", "SecurityException",
                        "initialize() SecurityException permission required READ_EXTERNAL_STORAGE");
            }
            // Create a local tone generator, to have control over the volume on these tones.
            if (toneGenerator == null) {
                // The volume is 80 on ToneGenerator's 0-100 scale, on the voice call stream.
                toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
            }

            if (vibrator == null) {
                vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
            }

            return true;
        }

        private void requestStop() {
            active = false;
            sendMessage(obtainMessage(ToneEvent.STOP.ordinal()));
        }

        /**
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message msg) {

            // Repeats post msg.what to themselves. RING's fallback is a 2000 ms tone every 4000
            // ms, VIBRATE is a 1000 ms pulse every 2000 ms, CALL_WAITING is 300 ms every 5000 ms
            // and RING_BACK is 2000 ms every 4000 ms.
            if (ToneEvent.INIT.ordinal() == msg.what) {
                active = initialize();

            } else if (ToneEvent.STOP.ordinal() == msg.what) {
                active = false;

            } else if (ToneEvent.RING.ordinal() == msg.what) {
                if (active) {
                    if(ringtone != null) {// Play ringtone
                        // The ringtone path never reposts RING. The check only avoids restarting a
                        // ringtone that is already playing.
                        if (!ringtone.isPlaying()) {
                            ringtone.play();
                        }
                        if (shouldVibrateWhenRinging()) {
                            // This starts the VIBRATE loop, which then reposts itself until
                            // stopped.
                            sendMessage(obtainMessage(ToneEvent.VIBRATE.ordinal()));
                        }
                    } else {// If no ringtone is available use a generated tone
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_CALL_SIGNAL_ISDN_NORMAL, 2000);
                        sendMessageDelayed(obtainMessage(msg.what), 4000);
                    }
                }

            } else if (ToneEvent.VIBRATE.ordinal() == msg.what) {
                if (active) {
                    CompatUtils.vibrate(vibrator, 1000); // Vibration duration in milliseconds
                    sendMessageDelayed(obtainMessage(msg.what), 2000);
                }

            } else if (ToneEvent.CALL_WAITING.ordinal() == msg.what) {
                if (active) {
                    toneGenerator.startTone(43, 300);
                    sendMessageDelayed(obtainMessage(msg.what), 5000);
                }

            } else if (ToneEvent.RING_BACK.ordinal() == msg.what) {
                if (active) {
                    toneGenerator.startTone(35, 2000);
                    sendMessageDelayed(obtainMessage(msg.what), 4000);
                }
            }
            // Any message handled while inactive, including a late repeat, releases everything.
            if (!active) {
                cleanUp();
            }
        }
    }

    /**
     * Messages dispatched between Ringer Controller and concrete implementation
     */
    @SuppressWarnings("JavaDoc")
    private enum ToneEvent {
        /**
         * msg.what carries these ordinals, so each branch compares against ordinal().
         */
        INIT,
        STOP,
        SILENT,
        VIBRATE,
        RING,
        RING_BACK,
        CALL_WAITING;

    }
}
