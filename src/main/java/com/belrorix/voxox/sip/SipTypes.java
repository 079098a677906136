/*
 * Holds the shared SIP setting types (transport, QoS class, SRTP mode and IP version) plus the
 * defaults used for QoS and SRTP. The transport enum also has helpers that turn a transport into a
 * default port and a URI parameter.
 */
package com.belrorix.voxox.sip;

public final class SipTypes {

    public enum TransportType {
        UNSPECIFIED,
        UDP,
        TCP,
        TLS,
        TLS6;

        /**
         * A port of 0 means none was set and is replaced by the transport's default: (TLS, 0)
         * gives 443, (UDP, 0) gives 5060, while (UDP, 5070) returns 5070 untouched. Negative ports
         * also pass through, and a null transport throws only when port is 0, since the switch is
         * skipped otherwise.
         */
        public static int resolveDefaultPort(TransportType transport, int port) {
            if (port == 0) {
                switch (transport) {
                    case TLS:
                    case TLS6:
                        return 443;
                    case UDP:
                    case TCP:
                    case UNSPECIFIED:
                    default:
                        return 5060;
                }
            }
            return port;
        }

        /**
         * Returns a suffix to append to a SIP URI: TCP gives ";transport=tcp", both TLS kinds give
         * ";transport=tls", and UDP or UNSPECIFIED give an empty string, leaving the transport
         * unstated. A null transport throws NullPointerException at the switch.
         */
        public static String getTransportParam(TransportType transport) {
            String result = "";
            switch (transport) {
                case TCP:
                    result = ";transport=tcp";
                    break;
                case TLS:
                case TLS6:
                    result = ";transport=tls";
                    break;
                case UDP:
                case UNSPECIFIED:
                default:
                    result = "";
            }
            return result;
        }
    }

    public enum QosType {
        QOS_TYPE_BACKGROUND,
        QOS_TYPE_VIDEO,
        QOS_TYPE_VOICE,
        QOS_TYPE_CONTROL,
        QOS_TYPE_SIGNALLING
    }

    public static final QosType defaultQosType = QosType.QOS_TYPE_VOICE;

    public enum SrtpMode {
        DISABLED,
        OPTIONAL,
        MANDATORY,
    }

    public static final SrtpMode defaultSrtpMode = SrtpMode.DISABLED;

    public enum IpVersion {
        IPv4,
        IPv6,
        UNKNOWN;

        /**
         * Mutable field on each enum constant, so it is one value per constant for the whole
         * process, and any writer changes what every reader sees.
         */
        public boolean enabled;
    }
}
