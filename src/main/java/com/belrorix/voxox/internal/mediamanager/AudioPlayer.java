package com.belrorix.voxox.internal.mediamanager;

/**
 * Provides an interface to handle audio playing operations.
 */
public interface AudioPlayer {
    /**
     * Plays the audio attached to this instance of {@link AudioPlayer}.
     */
    public void play();

    /**
     * @return {@code true} if the audio clip is in playing state.
     */
    public boolean isPlaying();

    /**
     * Pauses the audio clip in the midway.
     */
    public void pause();

    /**
     * Stops the audio clip.
     */
    public void stop();

    /**
     * Adjusts the volume of the playing audio.
     * @param volume the volume to set
     */
    public void setVolumeLevel(float volume);

}
