// Stands in for pjsip's pjsua2 Java binding (SWIG); written from the app's calls, not from pjsip's sources.
package org.pjsip.pjsua2;

/**
 * Seconds only here; pjsua2's TimeVal also has a msec part.
 */
public class TimeVal {
  private final int sec;

  TimeVal(int sec) {
    this.sec = sec;
  }

  public int getSec() {
    return sec;
  }
}
