// Stands in for pjsip's pjsua2 Java binding (SWIG); written from the app's calls, not from pjsip's sources.
package org.pjsip.pjsua2;

/** The stand-in writes no log; the settings are taken and not used, except the decoration flags. */
public class LogConfig {
  private long decor = 25328;

  public void setMsgLogging(long value) {
  }

  public void setConsoleLevel(long value) {
  }

  public void setLevel(long value) {
  }

  public void setWriter(LogWriter value) {
  }

  public long getDecor() {
    return decor;
  }

  public void setDecor(long value) {
    decor = value;
  }
}
