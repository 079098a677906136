// Stands in for pjsip's pjsua2 Java binding (SWIG); written from the app's calls, not from pjsip's sources.
package org.pjsip.pjsua2;

/** Settings are taken and not used: the stand-in sends no SIP messages. */
public class UaConfig {
  public void setUserAgent(String value) {
  }
}
