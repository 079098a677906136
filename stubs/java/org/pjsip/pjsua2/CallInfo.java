// Stands in for pjsip's pjsua2 Java binding (SWIG); written from the app's calls, not from pjsip's sources.
package org.pjsip.pjsua2;

public class CallInfo {
  private final pjsip_inv_state state;
  private final CallMediaInfoVector media = new CallMediaInfoVector();
  private final String remoteUri;
  private final TimeVal connectDuration;
  private final String lastReason;

  CallInfo(pjsip_inv_state state, pjsua_call_media_status audio, String remoteUri, int connectSeconds, String lastReason) {
    this.state = state;
    // Always exactly one media entry here; pjsua2 lists one per media stream of the call.
    this.media.add(new CallMediaInfo(audio));
    this.remoteUri = remoteUri;
    this.connectDuration = new TimeVal(connectSeconds);
    this.lastReason = lastReason;
  }

  public pjsip_inv_state getState() {
    return state;
  }

  public CallMediaInfoVector getMedia() {
    return media;
  }

  public String getRemoteUri() {
    return remoteUri;
  }

  public TimeVal getConnectDuration() {
    return connectDuration;
  }

  public String getLastReason() {
    return lastReason;
  }
}
