package com.belrorix.voxox.utils.sip;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.View;

import app.util2.AppLog;

/**
 * The local feedback of the dialpad keys: the key's DTMF tone and a haptic tick.
 */
public class DialpadFeedback {
    private static final String TAG = "DialpadFeedback";
    private static final int TONE_LENGTH_MS = 150;
    private static final int TONE_RELATIVE_VOLUME = 80;

    private final Activity activity;
    private final boolean inCall;
    private final Object toneLock = new Object();
    private ToneGenerator toneGenerator;
    private boolean toneEnabled;

    /**
     * @param activity the screen holding the dialpad
     * @param inCall   true when the tones are played during a call, where they go out with the call audio
     */
    public DialpadFeedback(Activity activity, boolean inCall) {
        this.activity = activity;
        this.inCall = inCall;
    }

    public void start() {
        // In a call the tone always plays; otherwise it follows the system "DTMF tone when
        // dialing" setting, counted as on when unset. It is read again on each start.
        toneEnabled = inCall || Settings.System.getInt(activity.getContentResolver(),
                Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
        synchronized (toneLock) {
            if (toneGenerator == null) {
                try {
                    // During a call the tones use the voice call stream; otherwise the DTMF
                    // stream. If the constructor throws, the generator stays null and the keys
                    // give only the haptic tick.
                    toneGenerator = new ToneGenerator(inCall ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_DTMF,
                            TONE_RELATIVE_VOLUME);
                } catch (RuntimeException e) {
                    AppLog.warn(TAG, "start() : no tone generator, " + e.getMessage());
                }
            }
        }
    }

    public void stop() {
        synchronized (toneLock) {
            if (toneGenerator != null) {
                toneGenerator.release();
                toneGenerator = null;
            }
        }
    }

    /**
     * @param dialTone a {@link ToneGenerator} DTMF tone
     */
    public void playTone(int dialTone) {
        // The tick comes before the checks below, so it still fires when the tone is off or the
        // ringer is not normal.
        performHaptic(HapticFeedbackConstants.VIRTUAL_KEY);
        if (!toneEnabled) {
            return;
        }
        // Outside a call, any ringer mode other than normal (silent, vibrate) mutes the tone.
        if (!inCall) {
            AudioManager audioManager = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
            if (audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                return;
            }
        }
        // Holds the same lock as stop(), so a released generator is never used.
        synchronized (toneLock) {
            if (toneGenerator != null) {
                toneGenerator.startTone(dialTone, TONE_LENGTH_MS);
            }
        }
    }

    public void playLongPressFeedback() {
        performHaptic(HapticFeedbackConstants.LONG_PRESS);
    }

    private void performHaptic(int feedback) {
        // No window means no decor view, and then no haptic feedback.
        View decor = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
        if (decor != null) {
            decor.performHapticFeedback(feedback);
        }
    }
}
