// Stands in for pjsip's pjsua2 Java binding (SWIG); written from the app's calls, not from pjsip's sources.
package org.pjsip.pjsua2;

public class AccountMediaConfig {
  private final TransportConfig transportConfig = new TransportConfig();

  public TransportConfig getTransportConfig() {
    return transportConfig;
  }

  public void setSrtpUse(pjmedia_srtp_use value) {
  }

  public void setIpv6Use(pjsua_ipv6_use value) {
  }
}
