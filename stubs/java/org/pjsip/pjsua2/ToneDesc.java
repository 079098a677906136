// Stands in for pjsip's pjsua2 Java binding (SWIG); written from the app's calls, not from pjsip's sources.
package org.pjsip.pjsua2;

/**
 * The values are dropped here; pjsua2 keeps each tone's frequencies and on and off times.
 */
public class ToneDesc {
  public void setFreq1(short value) {
  }

  public void setFreq2(short value) {
  }

  public void setOn_msec(short value) {
  }

  public void setOff_msec(short value) {
  }
}
