package com.belrorix.voxox.internal.mediamanager;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import androidx.media.AudioAttributesCompat;

/**
 * Represents a session for playing audio which also holds the corresponding audio focus config.
 */
public class AudioPlayerSession {
    private final int focusGain;
    private final AudioManager.OnAudioFocusChangeListener focusChangeListener;
    private final Handler handler;
    private final AudioAttributesCompat audioAttributes;
    private final boolean willPauseWhenDucked;
    private final boolean acceptsDelayedFocusGain;

    public boolean isAcceptsDelayedFocusGain() {
        return acceptsDelayedFocusGain;
    }

    /**
     * Returns the platform attributes wrapped by the compat object, or null when none were set so
     * the focus request can skip them.
     */
    AudioAttributes buildPlatformAudioAttributes() {
        if(audioAttributes != null) {
            return (AudioAttributes)audioAttributes.unwrap();
        }
        return null;
    }

    public AudioAttributesCompat getAudioAttributes() {
        return audioAttributes;
    }

    /**
     * Builds a new platform focus request on each call. Attributes and the listener are only
     * applied when set, and a listener without a handler uses the builder's single-argument
     * overload.
     */
    AudioFocusRequest buildAudioFocusRequest() {
        AudioFocusRequest.Builder builder = new AudioFocusRequest.Builder(focusGain)
                .setAcceptsDelayedFocusGain(acceptsDelayedFocusGain)
                .setWillPauseWhenDucked(willPauseWhenDucked);
        AudioAttributes platformAttributes = buildPlatformAudioAttributes();
        if (platformAttributes != null) {
            builder.setAudioAttributes(platformAttributes);
        }
        // A handler is only used together with a listener. A handler stored without a listener is
        // ignored here.
        if (focusChangeListener != null) {
            if (handler != null) {
                builder.setOnAudioFocusChangeListener(focusChangeListener, handler);
            } else {
                builder.setOnAudioFocusChangeListener(focusChangeListener);
            }
        }
        return builder.build();
    }

    public int getFocusGain() {
        return focusGain;
    }

    AudioManager.OnAudioFocusChangeListener getFocusChangeListener() {
        return focusChangeListener;
    }

    public boolean isWillPauseWhenDucked() {
        return willPauseWhenDucked;
    }

    /**
     * Private, so sessions are only created through AudioFocusConfigBuilder. All fields are final,
     * so a session never changes after build().
     */
    private AudioPlayerSession(int focusGain,
                               AudioManager.OnAudioFocusChangeListener focusChangeListener,
                               Handler handler,
                               AudioAttributesCompat audioAttributes,
                               boolean willPauseWhenDucked,
                               boolean acceptsDelayedFocusGain) {
        this.focusGain = focusGain;
        this.focusChangeListener = focusChangeListener;
        this.handler = handler;
        this.audioAttributes = audioAttributes;
        this.willPauseWhenDucked = willPauseWhenDucked;
        this.acceptsDelayedFocusGain = acceptsDelayedFocusGain;
    }

    /**
     * A builder class for {@link AudioPlayerSession}
     */
    public static final class AudioFocusConfigBuilder {

        private AudioManager.OnAudioFocusChangeListener focusChangeListener;
        private Handler handler;
        private AudioAttributesCompat audioAttributes;
        private boolean willPauseWhenDucked;
        private boolean acceptsDelayedFocusGain;
        private int focusGain;

        /**
         * The focus gain is required up front. Both flags default to false, and attributes,
         * listener and handler stay null until set.
         */
        public AudioFocusConfigBuilder(int focusGain) {
            this.focusGain = focusGain;
        }

        /**
         * Creates an instance of {@link AudioPlayerSession} based on the properties set on the
         * builder class.
         * @return An instance of {@link AudioPlayerSession} created from the builder.
         */
        public AudioPlayerSession build() {
            // Each call copies the builder's current values into a new session. Setter calls made
            // afterwards don't affect sessions already built.
            return new AudioPlayerSession(
                    focusGain,
                    focusChangeListener,
                    handler,
                    audioAttributes,
                    willPauseWhenDucked,
                    acceptsDelayedFocusGain);
        }

        /**
         * Sets the properties attributes of the audio for the {@link AudioPlayer}.
         * @param audioAttributes The attributes resenting the properties of the audio to be played
         *                        by the {@link AudioPlayer}.
         * @return Current instance of {@link AudioFocusConfigBuilder}.
         */
        public AudioFocusConfigBuilder setAudioAttributes(AudioAttributesCompat audioAttributes) {
            this.audioAttributes = audioAttributes;
            return this;
        }

        /**
         * Sets the corresponding {@link AudioManager.OnAudioFocusChangeListener} for the
         * playing audio.
         * @param focusChangeListener The listener for focus change listener.
         * @return Current instance of {@link AudioFocusConfigBuilder}. The listener is called on
         * the main thread. Please see
         * {@link AudioFocusConfigBuilder#setListenerAndHandler} if you need to execute on
         * a specific thread.
         */
        public AudioFocusConfigBuilder setListener(AudioManager.OnAudioFocusChangeListener focusChangeListener) {
            // Binds the listener to a main-looper handler so the callback runs on the main thread.
            // A later setListenerAndHandler call replaces both.
            setListenerAndHandler(focusChangeListener, new Handler(Looper.getMainLooper()));
            return this;
        }

        /**
         * Sets the corresponding {@link AudioManager.OnAudioFocusChangeListener} for the
         * playing audio.
         * @param focusChangeListener The listener for focus change listener.
         * @param handler The handler to receive the focus changes on.
         * @return Current instance of {@link AudioFocusConfigBuilder}.
         */
        public AudioFocusConfigBuilder setListenerAndHandler(AudioManager.OnAudioFocusChangeListener focusChangeListener, Handler handler) {
            // Listener and handler are stored as a pair. A null handler makes
            // buildAudioFocusRequest register the listener without one.
            this.focusChangeListener = focusChangeListener;
            this.handler = handler;
            return this;
        }
    }
}
