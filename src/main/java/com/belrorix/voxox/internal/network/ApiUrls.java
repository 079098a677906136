/*
 * Builds HTTPS endpoint URLs from one shared static host. A host set through setHost changes every
 * URL built after it, except the plans page, which uses a fixed host. Several getters return
 * identical strings, differing at most in the slash before "?".
 */
package com.belrorix.voxox.internal.network;

import android.content.Context;

import com.belrorix.voxox.internal.SessionManager;

public final class ApiUrls {
	private static String host = "api.example";

	public static String getClientRestUrl() {
		return "https://" + host + "/vxclient/rest/?";
	}

	public static String getFileDownloadUrl() {
		return "https://" + host + "/vxclient/file/download/?";
	}

	public static String getHost() {
		return host;
	}

	/**
	 * Besides replacing the host, passes the same value to SessionManager.setUsername along with
	 * the context.
	 */
	public static void setHost(Context pContext, String pHost) {
		host = pHost;
		SessionManager.INSTANCE.setUsername(pHost, pContext);
	}

	public static String getPlansUrl() {
		return "https://" + "manage.example" + "/vxportal/settings/plans";
	}

	public static String getAuthRestUrl() {
		return "https://" + host + "/vxauth/rest/?";
	}

	public static String getRestApiUrl() {
		return "https://" + host + "/vxclient/rest/?";
	}

	public static String getRestApiUrlNoSlash() {
		return "https://" + host + "/vxclient/rest?";
	}

	public static String getRestRequestUrl() {
		return "https://" + host + "/vxclient/rest/?";
	}

	public static String getClientRestUrlNoSlash() {
		return "https://" + host + "/vxclient/rest?";
	}

}
