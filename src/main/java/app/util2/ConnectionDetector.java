/*
 * Reports on the device's network in three ways: a labelled NetworkInfo2 snapshot of the active
 * connection, a yes/no connected check, and a reachability probe that sends a ping request only
 * after that check passes. The snapshot and the connected check both branch on
 * BuildInfo.isMarshmallowOrLater(). On one side they read the NetworkCapabilities of the active
 * Network, and on the other the legacy android.net.NetworkInfo. A separate scan over the addresses
 * of every network interface chooses an IpVersion.
 */
package app.util2;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.telephony.TelephonyManager;

import app.api.response.TimeResponseParser;
import app.util.NetworkTypes;

import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.datatypes.NetworkInfo2;
import com.belrorix.voxox.internal.network.ApiRequestBuilder;
import com.belrorix.voxox.internal.network.RestfulHttpSyncRequest;
import com.belrorix.voxox.sip.SipTypes.IpVersion;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Helper to detect if the session has an Internet connection
 */
public final class ConnectionDetector {
    /**
     * Builds a NetworkInfo2 with one of three outcomes: no ConnectivityManager gives a no-network
     * result, a manager with no capabilities or no active info gives an unknown result, and
     * otherwise the active connection is classified by one of the two private helpers below.
     */
    static NetworkInfo2 getConnectionInfo(Context context) {
        NetworkInfo2 connectionInfo;
        NetworkInfo2.NetworkInfoBuilder builder;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != connectivityManager) {
            // Picks the capabilities-based path or the legacy NetworkInfo path; both paths fall
            // back to withUnknown when the manager has nothing for the active network.
            if (BuildInfo.isMarshmallowOrLater()) {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                if (null != networkCapabilities) {
                    connectionInfo = connectionInfoFromCapabilities(context, networkCapabilities);
                } else {
                    builder = new NetworkInfo2.NetworkInfoBuilder();
                    builder.withUnknown();
                    connectionInfo = builder.build();
                }
            } else {
                android.net.NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (null != networkInfo) {
                    connectionInfo = connectionInfoFromNetworkInfo(context, networkInfo);
                } else {
                    builder = new NetworkInfo2.NetworkInfoBuilder();
                    builder.withUnknown();
                    connectionInfo = builder.build();
                }
            }
        } else {
            // Only the missing-service case is reported as no network, as distinct from unknown.
            builder = new NetworkInfo2.NetworkInfoBuilder();
            builder.withNoNetwork();
            connectionInfo = builder.build();
        }
        return connectionInfo;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static NetworkInfo2 connectionInfoFromCapabilities(Context context, NetworkCapabilities networkCapabilities) {
        String name;
        String className;
        // Wi-Fi is tested before cellular, so a network that reports both transports is labelled
        // wifi.
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            className = "wifi";
            name = "wifi";
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            // For cellular, the radio type from TelephonyManager gives both the detailed name and
            // the generation label through NetworkTypes; if the telephony service is missing, both
            // become unknown.
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != telephonyManager) {
                int networkType = telephonyManager.getNetworkType();
                name = NetworkTypes.getNetworkTypeName(networkType);
                className = NetworkTypes.getGenerationLabel(networkType);
            } else {
                className = "unknown";
                name = "unknown";
            }
        } else {
            // Any other transport, such as Ethernet or Bluetooth, is labelled unknown for both
            // name and class.
            className = "unknown";
            name = "unknown";
        }
        NetworkInfo2.NetworkInfoBuilder builder = new NetworkInfo2.NetworkInfoBuilder();
        builder.setName(name);
        builder.setClassName(className);
        // Only this path records the raw capabilities text; the legacy path leaves the
        // capabilities unset.
        builder.setCapabilities(networkCapabilities.toString());
        return builder.build();
    }

    /**
     * Legacy counterpart of connectionInfoFromCapabilities that classifies by ConnectivityManager
     * type instead of transport, with the same wifi, cellular and unknown labels.
     */
    private static NetworkInfo2 connectionInfoFromNetworkInfo(Context context, android.net.NetworkInfo networkInfo) {
        String name;
        String className;
        int type = networkInfo.getType();
        if (ConnectivityManager.TYPE_WIFI == type) {
            className = "wifi";
            name = "wifi";
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != telephonyManager) {
                int networkType = telephonyManager.getNetworkType();
                name = NetworkTypes.getNetworkTypeName(networkType);
                className = NetworkTypes.getGenerationLabel(networkType);
            } else {
                className = "unknown";
                name = "unknown";
            }
        } else {
            className = "unknown";
            name = "unknown";
        }
        NetworkInfo2.NetworkInfoBuilder builder = new NetworkInfo2.NetworkInfoBuilder();
        builder.setName(name);
        builder.setClassName(className);
        return builder.build();
    }

    /**
     * Checks the session's IP addresses and returns the IPv version type
     * @return results in a IpVersion enum
     */
    @SuppressWarnings("unused")
    public static IpVersion getIpVersion() {
        // The result starts as UNKNOWN and stays that way if there are no interfaces, no usable
        // address, or an exception is thrown.
        IpVersion retVal = IpVersion.UNKNOWN;

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Loopback and link-local addresses are skipped, and so are addresses on
                    // interfaces that are down, so only routable addresses on live interfaces
                    // count.
                    if (!inetAddress.isLoopbackAddress()) {
                        if (!inetAddress.isLinkLocalAddress()) {
                            if (intf.isUp()) {
                                if (inetAddress instanceof Inet4Address) {
                                    // A site-local IPv4 address, for example one in a private
                                    // range, always sets IPv4 and marks it enabled, which keeps a
                                    // later IPv6 address from replacing it.
                                    if (inetAddress.isSiteLocalAddress()) {
                                        retVal = IpVersion.IPv4;
                                        retVal.enabled = true;
                                    } else {
                                        // A non-site-local IPv4 address sets IPv4 only when
                                        // nothing has been found yet, so it never overrides an
                                        // earlier result.
                                        if (IpVersion.UNKNOWN == retVal) {
                                            retVal = IpVersion.IPv4;
                                        }
                                    }
                                } else {
                                    if (inetAddress instanceof Inet6Address) {
                                        // An IPv6 address wins unless the current value is flagged
                                        // enabled, so one public IPv4 address found first can
                                        // still be replaced by IPv6.
                                        if (!retVal.enabled) {
                                            retVal = IpVersion.IPv6;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The first argument is the log tag, so the exception text goes out as the message
            // under that tag, and the value found before the failure is still returned.
            AppLog.error("ConnectionDetector getIpVersion() : Exception ", e.toString());
        }
        return retVal;
    }

    /**
     * Returns true only when the device is connected and the ping request to the REST endpoint,
     * built from the given url, finishes with a result of 0.
     */
    public static boolean isServerReachable(String url) {
        Context context = VoxoxApp.getInstance();
        // Short-circuit evaluation means that when isNetworkConnected is false no request is built
        // or sent.
        return isNetworkConnected(context)
                && ((0 == new RestfulHttpSyncRequest<>(ApiRequestBuilder
                .buildRestUrl(VoxoxApp.getInstance()), ApiRequestBuilder
                .buildPingParams(url), new TimeResponseParser(),
                2500, 1000)
                .execute()));
    }

    /**
     * Decides connectivity without a network round trip, so a true result does not prove that any
     * server can be reached.
     */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkConnected(Context context) {
        boolean check = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != connectivityManager) {
            if (BuildInfo.isMarshmallowOrLater()) {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                if (null != networkCapabilities) {
                    // On the newer path only Wi-Fi or cellular transports count as connected; an
                    // active network with any other transport, or with null capabilities, yields
                    // false.
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        check = true;
                    }
                }
            } else {
                android.net.NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // On the legacy path the active network must exist and report itself connected.
                check = null != networkInfo && networkInfo.isConnected();
            }
        }
        return check;
    }
}
