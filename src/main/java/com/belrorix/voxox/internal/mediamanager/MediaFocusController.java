/*
 * Holds audio focus for one playback session at a time on behalf of a player. From Android O on,
 * requestFocus stores the session and the AudioFocusRequest it builds, because abandon must hand
 * back that same request. Below O it uses the older stream-type call, keyed by the session's
 * listener. The focused flag mirrors the last request's result and is updated by the listener this
 * class creates. That listener pauses, ducks, resumes or stops the player as focus changes, and
 * calls abandon on permanent loss.
 */
package com.belrorix.voxox.internal.mediamanager;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

/**
 * Requests and abandons the audio focus described by an {@link AudioPlayerSession}.
 */
public class MediaFocusController {

    private static final float MEDIA_VOLUME_DEFAULT = 1.0f;
    /**
     * Ducked playback runs at 0.2 of full volume; the default of 1.0 restores it.
     */
    private static final float MEDIA_VOLUME_DUCK = 0.2f;

    private final AudioManager audioManager;
    private AudioPlayerSession session;
    private AudioFocusRequest focusRequest;
    private boolean focused;

    public MediaFocusController(Context context) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Requests the audio focus for the given session.
     */
    public void requestFocus(AudioPlayerSession session) {
        this.session = session;
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest = session.buildAudioFocusRequest();
            result = audioManager.requestAudioFocus(focusRequest);
        } else {
            // Without audio attributes, the legacy request falls back to the music stream.
            int streamType = session.getAudioAttributes() != null
                    ? session.getAudioAttributes().getLegacyStreamType()
                    : AudioManager.STREAM_MUSIC;
            result = audioManager.requestAudioFocus(session.getFocusChangeListener(),
                    streamType, session.getFocusGain());
        }
        // Only an immediate grant counts; a failed request or a delayed grant leaves focused
        // false.
        focused = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean hasFocus() {
        return focused;
    }

    /**
     * Gives up the audio focus held for the last requested session.
     */
    public void abandon() {
        // With no stored session there is nothing to release, and because the fields are cleared
        // below, a second abandon returns here.
        if (session == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest);
            }
        } else {
            audioManager.abandonAudioFocus(session.getFocusChangeListener());
        }
        focused = false;
        focusRequest = null;
        session = null;
    }

    /**
     * Creates a listener that pauses, ducks and resumes the player as the audio focus changes.
     */
    public AudioManager.OnAudioFocusChangeListener createFocusListener(AudioPlayer player) {
        return new PlayerFocusListener(player);
    }

    private class PlayerFocusListener implements AudioManager.OnAudioFocusChangeListener {
        private final AudioPlayer player;
        /**
         * True only while a transient loss has paused a player that was playing, so regaining
         * focus resumes it; a player that was already paused stays paused.
         */
        private boolean resumeOnFocusGain;

        PlayerFocusListener(AudioPlayer player) {
            this.player = player;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    focused = true;
                    if (resumeOnFocusGain) {
                        resumeOnFocusGain = false;
                        player.play();
                    }
                    if (player.isPlaying()) {
                        player.setVolumeLevel(MEDIA_VOLUME_DEFAULT);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    player.setVolumeLevel(MEDIA_VOLUME_DUCK);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    resumeOnFocusGain = player.isPlaying();
                    player.pause();
                    break;
                // Permanent loss: no later gain is expected, so focus is given up, the resume flag
                // is cleared and playback stops.
                case AudioManager.AUDIOFOCUS_LOSS:
                    resumeOnFocusGain = false;
                    abandon();
                    player.stop();
                    break;
                default:
                    break;
            }
        }
    }
}
