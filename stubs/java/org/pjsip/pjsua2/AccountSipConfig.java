// Stands in for pjsip's pjsua2 Java binding (SWIG); written from the app's calls, not from pjsip's sources.
package org.pjsip.pjsua2;

public class AccountSipConfig {
  private final AuthCredInfoVector authCreds = new AuthCredInfoVector();
  private final StringVector proxies = new StringVector();

  public AuthCredInfoVector getAuthCreds() {
    return authCreds;
  }

  public StringVector getProxies() {
    return proxies;
  }

  public void setTransportId(int value) {
  }
}
