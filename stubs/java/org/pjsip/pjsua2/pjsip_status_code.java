// Stands in for pjsip's pjsua2 Java binding (SWIG); written from the app's calls, not from pjsip's sources.
package org.pjsip.pjsua2;

/**
 * Only three of pjsua2's SIP status codes are declared here.
 */
public final class pjsip_status_code {
  public final static pjsip_status_code PJSIP_SC_NULL = new pjsip_status_code("PJSIP_SC_NULL", 0);
  public final static pjsip_status_code PJSIP_SC_OK = new pjsip_status_code("PJSIP_SC_OK", 200);
  public final static pjsip_status_code PJSIP_SC_DECLINE = new pjsip_status_code("PJSIP_SC_DECLINE", 603);

  private final String swigName;
  private final int swigValue;

  private pjsip_status_code(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
  }

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }
}
