// Stands in for pjsip's pjsua2 Java binding (SWIG); written from the app's calls, not from pjsip's sources.
package org.pjsip.pjsua2;

public class CodecInfo {
  private final String codecId;
  private final short priority;

  CodecInfo(String codecId, short priority) {
    this.codecId = codecId;
    this.priority = priority;
  }

  public String getCodecId() {
    return codecId;
  }

  public short getPriority() {
    return priority;
  }

  /**
   * Always empty here; pjsua2 gives the codec's description.
   */
  public String getDesc() {
    return "";
  }
}
