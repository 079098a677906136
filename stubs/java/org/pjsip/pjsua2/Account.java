// Stands in for pjsip's pjsua2 Java binding (SWIG); written from the app's calls, not from pjsip's sources.
package org.pjsip.pjsua2;

import java.util.concurrent.atomic.AtomicInteger;

/** A SIP account. The stand-in has no registrar to ask: the account registers (200) as soon as it is created. */
public class Account {
  private static final AtomicInteger nextId = new AtomicInteger();
  private int id = -1;
  private volatile pjsip_status_code regStatus = pjsip_status_code.PJSIP_SC_NULL;

  /**
   * The config is ignored here; pjsua2 takes the account's SIP URI, registrar and credentials from
   * it.
   */
  public void create(AccountConfig config) {
    id = nextId.getAndIncrement();
    Endpoint.post(() -> {
      regStatus = pjsip_status_code.PJSIP_SC_OK;
      onRegState(new OnRegStateParam(regStatus));
    });
  }

  public int getId() {
    return id;
  }

  public AccountInfo getInfo() {
    return new AccountInfo(regStatus);
  }

  public void delete() {
    id = -1;
  }

  public void onRegState(OnRegStateParam prm) {
  }
}
