// Stands in for pjsip's pjsua2 Java binding (SWIG); written from the app's calls, not from pjsip's sources.
package org.pjsip.pjsua2;

/** A tone player port; the stand-in has no audio device, so it plays nothing. */
public class ToneGenerator extends AudioMedia {
  public void createToneGenerator() {
  }

  public void play(ToneDescVector tones, boolean loop) {
  }

  public void stop() {
  }
}
