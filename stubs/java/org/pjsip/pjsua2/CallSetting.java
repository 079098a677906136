// Stands in for pjsip's pjsua2 Java binding (SWIG); written from the app's calls, not from pjsip's sources.
package org.pjsip.pjsua2;

public class CallSetting {
  private long flag;

  public void setFlag(long value) {
    flag = value;
  }

  public long getFlag() {
    return flag;
  }
}
