// Stands in for pjsip's pjsua2 Java binding (SWIG); written from the app's calls, not from pjsip's sources.
package org.pjsip.pjsua2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A SIP call with one audio stream. The stand-in has no far end: makeCall gives the call its id at once, then
 * reports CALLING, EARLY, CONNECTING and CONFIRMED and makes the audio ACTIVE. hangup (decline with 603) and the
 * far end hanging up report DISCONNECTED; setHold puts the audio on LOCAL_HOLD and a reinvite with
 * PJSUA_CALL_UNHOLD makes it ACTIVE again. Events come on the endpoint thread, as pjsip sends them.
 * dump() shows what the call sent. Tests play the far end with lookup(id).remoteHangup().
 */
public class Call {
  private static final AtomicInteger nextId = new AtomicInteger();
  private static final Map<Integer, Call> calls = new ConcurrentHashMap<>();

  private final AudioMedia audio = new AudioMedia();
  private final StringBuilder dtmf = new StringBuilder();
  private volatile boolean ending;
  private int id = -1;
  private pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
  private pjsua_call_media_status audioStatus = pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;
  private String remoteUri = "";
  private String lastReason = "";
  private long connectedAt;

  public Call(Account account) {
  }

  public static Call lookup(int callId) {
    return calls.get(callId);
  }

  static void dropAll() {
    calls.clear();
  }

  public void makeCall(String dstUri, CallOpParam prm) {
    synchronized (this) {
      remoteUri = dstUri;
      id = nextId.getAndIncrement();
    }
    calls.put(id, this);
    report(pjsip_inv_state.PJSIP_INV_STATE_CALLING, "");
    report(pjsip_inv_state.PJSIP_INV_STATE_EARLY, "Ringing");
    connect();
  }

  public void answer(CallOpParam prm) {
    connect();
  }

  public void hangup(CallOpParam prm) {
    ending = true;
    boolean decline = prm.getStatusCode() == pjsip_status_code.PJSIP_SC_DECLINE;
    Endpoint.post(() -> disconnect(decline ? "Decline"
        : state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED ? "Normal call clearing" : "Request Terminated"));
  }

  /** The far end hangs up. */
  public void remoteHangup() {
    ending = true;
    Endpoint.post(() -> disconnect("Normal call clearing"));
  }

  public void setHold(CallOpParam prm) {
    Endpoint.post(() -> updateAudio(pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD));
  }

  public void reinvite(CallOpParam prm) {
    boolean unhold = (prm.getOpt().getFlag() & pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue()) != 0;
    Endpoint.post(() -> updateAudio(unhold ? pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE : null));
  }

  public synchronized void dialDtmf(String digits) {
    dtmf.append(digits);
  }

  public int getId() {
    return id;
  }

  public synchronized CallInfo getInfo() {
    int connected = connectedAt == 0 ? 0 : (int) ((System.currentTimeMillis() - connectedAt) / 1000);
    return new CallInfo(state, audioStatus, remoteUri, connected, lastReason);
  }

  public Media getMedia(long index) {
    return index == 0 ? audio : null;
  }

  public synchronized String dump(boolean withMedia, String indent) {
    String result = indent + "Call " + id + " " + state + " to " + remoteUri + " (" + lastReason + ")";
    if (withMedia) {
      Endpoint endpoint = Endpoint.instance;
      boolean capture = endpoint != null && endpoint.audDevManager().getCaptureDevMedia().transmitsTo(audio);
      result += "\n" + indent + "  audio " + audioStatus + ", microphone " + (capture ? "on" : "off") + ", DTMF sent: " + dtmf;
    }
    return result;
  }

  public void onCallState(OnCallStateParam prm) {
  }

  public void onCallMediaState(OnCallMediaStateParam prm) {
  }

  private void connect() {
    report(pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, "OK");
    report(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, "OK");
    Endpoint.post(() -> updateAudio(pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE));
  }

  private void report(pjsip_inv_state next, String reason) {
    Endpoint.post(() -> {
      if (ending) {
        return;
      }
      synchronized (this) {
        state = next;
        lastReason = reason;
        if (next == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
          connectedAt = System.currentTimeMillis();
        }
      }
      onCallState(new OnCallStateParam());
    });
  }

  private void updateAudio(pjsua_call_media_status status) {
    if (ending) {
      return;
    }
    synchronized (this) {
      if (status != null) {
        audioStatus = status;
      }
    }
    onCallMediaState(new OnCallMediaStateParam());
  }

  private void disconnect(String reason) {
    synchronized (this) {
      if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
        return;
      }
      state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
      audioStatus = pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;
      lastReason = reason;
    }
    onCallState(new OnCallStateParam());
    calls.remove(id);
  }
}
