// Stands in for pjsip's pjsua2 Java binding (SWIG); written from the app's calls, not from pjsip's sources.
package org.pjsip.pjsua2;

/**
 * Only five of pjsua2's transport types are declared here.
 */
public final class pjsip_transport_type_e {
  public final static pjsip_transport_type_e PJSIP_TRANSPORT_UNSPECIFIED = new pjsip_transport_type_e("PJSIP_TRANSPORT_UNSPECIFIED", 0);
  public final static pjsip_transport_type_e PJSIP_TRANSPORT_UDP = new pjsip_transport_type_e("PJSIP_TRANSPORT_UDP", 1);
  public final static pjsip_transport_type_e PJSIP_TRANSPORT_TCP = new pjsip_transport_type_e("PJSIP_TRANSPORT_TCP", 2);
  public final static pjsip_transport_type_e PJSIP_TRANSPORT_TLS = new pjsip_transport_type_e("PJSIP_TRANSPORT_TLS", 3);
  public final static pjsip_transport_type_e PJSIP_TRANSPORT_TLS6 = new pjsip_transport_type_e("PJSIP_TRANSPORT_TLS6", 131);

  private final String swigName;
  private final int swigValue;

  private pjsip_transport_type_e(String swigName, int swigValue) {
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
