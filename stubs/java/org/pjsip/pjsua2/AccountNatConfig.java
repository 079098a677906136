// Stands in for pjsip's pjsua2 Java binding (SWIG); written from the app's calls, not from pjsip's sources.
package org.pjsip.pjsua2;

public class AccountNatConfig {
  public void setIceEnabled(boolean value) {
  }

  public void setNat64Opt(pjsua_nat64_opt value) {
  }

  public void setTurnEnabled(boolean value) {
  }

  public void setTurnServer(String value) {
  }

  public void setTurnUserName(String value) {
  }

  public void setTurnPassword(String value) {
  }
}
