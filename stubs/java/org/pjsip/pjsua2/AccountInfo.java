// Stands in for pjsip's pjsua2 Java binding (SWIG); written from the app's calls, not from pjsip's sources.
package org.pjsip.pjsua2;

public class AccountInfo {
  private final pjsip_status_code regStatus;

  AccountInfo(pjsip_status_code regStatus) {
    this.regStatus = regStatus;
  }

  public pjsip_status_code getRegStatus() {
    return regStatus;
  }
}
