// Stands in for pjsip's pjsua2 Java binding (SWIG); written from the app's calls, not from pjsip's sources.
package org.pjsip.pjsua2;

/** Settings are taken and not used: the stand-in has no media engine. */
public class MediaConfig {
  public void setNoVad(boolean value) {
  }

  public void setEcOptions(long value) {
  }

  public void setHasIoqueue(boolean value) {
  }

  public void setThreadCnt(long value) {
  }

  public void setRxDropPct(long value) {
  }

  public void setTxDropPct(long value) {
  }

  public void setClockRate(long value) {
  }

  public long getQuality() {
    return 8;
  }
}
