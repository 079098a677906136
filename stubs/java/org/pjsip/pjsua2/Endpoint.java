// Stands in for pjsip's pjsua2 Java binding (SWIG); written from the app's calls, not from pjsip's sources.
package org.pjsip.pjsua2;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SIP endpoint. The stand-in loads nothing and opens no sockets: the library, the transports and the
 * codec table start at once. Like pjsip, it reports account and call events on a thread of its own.
 */
public class Endpoint {
  private static final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
    Thread thread = new Thread(task, "pjsua2");
    thread.setDaemon(true);
    return thread;
  });
  static volatile Endpoint instance;

  private final Map<String, Short> codecs = new LinkedHashMap<>();
  private final AudDevManager audDevManager = new AudDevManager();
  private int transports;

  public Endpoint() {
    instance = this;
  }

  static void post(Runnable event) {
    worker.execute(event);
  }

  public void libCreate() {
  }

  public void libInit(EpConfig config) {
  }

  public synchronized int transportCreate(pjsip_transport_type_e type, TransportConfig config) {
    return transports++;
  }

  public void libStart() {
  }

  public synchronized void codecSetPriority(String codecId, short priority) {
    codecs.put(codecId, priority);
  }

  public synchronized CodecInfoVector codecEnum() {
    CodecInfoVector result = new CodecInfoVector();
    for (Map.Entry<String, Short> codec : codecs.entrySet()) {
      result.add(new CodecInfo(codec.getKey(), codec.getValue()));
    }
    return result;
  }

  public AudDevManager audDevManager() {
    return audDevManager;
  }

  public void libDestroy() {
    Call.dropAll();
  }

  public void delete() {
    if (instance == this) {
      instance = null;
    }
  }

  public void onTransportState(OnTransportStateParam prm) {
  }
}
