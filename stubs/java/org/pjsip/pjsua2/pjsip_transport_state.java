// Stands in for pjsip's pjsua2 Java binding (SWIG); written from the app's calls, not from pjsip's sources.
package org.pjsip.pjsua2;

/**
 * Only the connected state is declared here; pjsua2 has further transport states.
 */
public final class pjsip_transport_state {
  public final static pjsip_transport_state PJSIP_TP_STATE_CONNECTED = new pjsip_transport_state("PJSIP_TP_STATE_CONNECTED", 0);

  private final String swigName;
  private final int swigValue;

  private pjsip_transport_state(String swigName, int swigValue) {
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
