/*
 * Runs synchronous REST requests, optionally retrying failures, and signs the account out when the
 * final attempt returns 1 and the result's request id is -32021. It also reports in-call errors to
 * Mixpanel under an identifier chosen from several fallbacks.
 */
package com.belrorix.voxox.internal.network;

import android.text.TextUtils;

import com.belrorix.voxox.internal.AccountSession;
import com.belrorix.voxox.internal.SessionManager;

import app.util2.MixpanelTracker;

public abstract class BaseRequestRunner {

	public enum RetryPolicy {
		NO_THANKS, YES_PLEASE;
	}

	private void handleSessionExpired(RestfulHttpSyncRequest<?, ?> pRequest) {
		if (pRequest.getResult() != null) {
			final String code = pRequest.getResult().getRequestId();

			// An empty request id skips the sign-out check.
			if (!TextUtils.isEmpty(code) && -32021 == Integer.parseInt(code)) {
				AccountSession.INSTANCE.signOut();
			}
		}
	}

	protected int run(final RestfulHttpSyncRequest<?, ?> pRequest) {
		return runWithRetry(pRequest, RetryPolicy.NO_THANKS);
	}

	protected int runWithRetry(final RestfulHttpSyncRequest<?, ?> pRequest, final RetryPolicy pRetryPolicy) {
		int retval;
		boolean retry;
		int tries = 0;

		do {
			retval = pRequest.execute();

			if (0 == retval) {
				retry = false;
			} else if (RetryPolicy.YES_PLEASE == pRetryPolicy && ++tries < 3) {
				retry = true;
			} else {
				retry = false;
			}

			if (retry) {
				try {
					Thread.sleep(50);
				} catch (final InterruptedException e) {
					// do nothing
				}
			} else if (1 == retval) {
				handleSessionExpired(pRequest);
			}
		} while (retry);

		return retval;
	}

	protected void storeInCall(String pUuid, String pCode, String pCaller){
		// The identifier falls back from pUuid to pCaller, then to the session token.
		String uuid;
		if (TextUtils.isEmpty(pUuid)) {
			if (TextUtils.isEmpty(pCaller)){
				uuid = SessionManager.INSTANCE.getSessionToken();
			}
			else{
				uuid = pCaller;
			}
		}
		else{
			uuid = pUuid;
		}
		
		if (TextUtils.isEmpty(pCode)) {
			MixpanelTracker.getInstance()
			.trackError("in_call", uuid);
		} else {
			// A non-numeric code ends the method without tracking anything.
			try{
				int code = Integer.parseInt(pCode);
				MixpanelTracker.getInstance()
				.trackError("in_call", uuid, code);
			}
			catch(NumberFormatException nfe){

			}
		}	

	}

}
