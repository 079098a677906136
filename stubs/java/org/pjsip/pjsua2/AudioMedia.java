// Stands in for pjsip's pjsua2 Java binding (SWIG); written from the app's calls, not from pjsip's sources.
package org.pjsip.pjsua2;

/** A port of the conference bridge; the stand-in has no audio device, so transmissions are only recorded. */
public class AudioMedia extends Media {
  private final java.util.Set<AudioMedia> sinks = java.util.concurrent.ConcurrentHashMap.newKeySet();

  public void startTransmit(AudioMedia sink) {
    sinks.add(sink);
  }

  public void stopTransmit(AudioMedia sink) {
    sinks.remove(sink);
  }

  boolean transmitsTo(AudioMedia sink) {
    return sinks.contains(sink);
  }

  public static AudioMedia typecastFromMedia(Media media) {
    return (AudioMedia) media;
  }
}
