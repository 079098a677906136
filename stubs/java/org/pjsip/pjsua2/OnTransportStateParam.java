// Stands in for pjsip's pjsua2 Java binding (SWIG); written from the app's calls, not from pjsip's sources.
package org.pjsip.pjsua2;

/** The stand-in opens no connections, so it never reports a transport state; this is its connected form. */
public class OnTransportStateParam {
  public pjsip_transport_state getState() {
    return pjsip_transport_state.PJSIP_TP_STATE_CONNECTED;
  }

  public TlsInfo getTlsInfo() {
    return new TlsInfo();
  }

  public String getType() {
    return "TLS";
  }
}
