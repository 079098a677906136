// Stands in for pjsip's pjsua2 Java binding (SWIG); written from the app's calls, not from pjsip's sources.
package org.pjsip.pjsua2;

public class OnRegStateParam {
  private final pjsip_status_code code;

  OnRegStateParam(pjsip_status_code code) {
    this.code = code;
  }

  public pjsip_status_code getCode() {
    return code;
  }
}
