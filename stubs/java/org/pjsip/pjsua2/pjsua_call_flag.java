// Stands in for pjsip's pjsua2 Java binding (SWIG); written from the app's calls, not from pjsip's sources.
package org.pjsip.pjsua2;

/**
 * Only the unhold flag is declared here; pjsua2 has further call flags.
 */
public final class pjsua_call_flag {
  public final static pjsua_call_flag PJSUA_CALL_UNHOLD = new pjsua_call_flag("PJSUA_CALL_UNHOLD", 1);

  private final String swigName;
  private final int swigValue;

  private pjsua_call_flag(String swigName, int swigValue) {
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
