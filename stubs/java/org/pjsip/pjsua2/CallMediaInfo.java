// Stands in for pjsip's pjsua2 Java binding (SWIG); written from the app's calls, not from pjsip's sources.
package org.pjsip.pjsua2;

public class CallMediaInfo {
  private final pjsua_call_media_status status;

  CallMediaInfo(pjsua_call_media_status status) {
    this.status = status;
  }

  public pjsua_call_media_status getStatus() {
    return status;
  }
}
