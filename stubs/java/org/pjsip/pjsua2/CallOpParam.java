// Stands in for pjsip's pjsua2 Java binding (SWIG); written from the app's calls, not from pjsip's sources.
package org.pjsip.pjsua2;

public class CallOpParam {
  private final CallSetting opt = new CallSetting();
  private pjsip_status_code statusCode;

  public CallOpParam() {
  }

  /**
   * The flag is ignored here; in pjsua2, true fills opt with the default call settings.
   */
  public CallOpParam(boolean useDefaultCallSetting) {
  }

  public CallSetting getOpt() {
    return opt;
  }

  public void setStatusCode(pjsip_status_code value) {
    statusCode = value;
  }

  public pjsip_status_code getStatusCode() {
    return statusCode;
  }
}
