package com.belrorix.voxox.sip;

import org.pjsip.pjsua2.pj_qos_type;
import org.pjsip.pjsua2.pjmedia_srtp_use;
import org.pjsip.pjsua2.pjsip_transport_type_e;

/**
 * Utility class providing static mapping methods between internal SIP type enums
 * and PJSIP native enums.
 *
 * <p>This class handles conversion of:
 * <ul>
 *   <li>Quality of Service (QoS) types</li>
 *   <li>SRTP (Secure RTP) usage modes</li>
 *   <li>SIP transport types (UDP, TCP, TLS)</li>
 * </ul>
 */
public class SipEnumMapper {

    /**
     * Converts an internal QosType enum to the corresponding PJSIP pj_qos_type.
     *
     * @param qosType the QoS type from configuration
     * @return the corresponding pj_qos_type, defaults to PJ_QOS_TYPE_BEST_EFFORT
     */
    public static pj_qos_type toQosType(final SipTypes.QosType qosType) {
        pj_qos_type result;

        switch (qosType) {
            case QOS_TYPE_BACKGROUND:
                result = pj_qos_type.PJ_QOS_TYPE_BACKGROUND;
                break;
            case QOS_TYPE_CONTROL:
                result = pj_qos_type.PJ_QOS_TYPE_CONTROL;
                break;
            case QOS_TYPE_SIGNALLING:
                result = pj_qos_type.PJ_QOS_TYPE_SIGNALLING;
                break;
            case QOS_TYPE_VOICE:
                result = pj_qos_type.PJ_QOS_TYPE_VOICE;
                break;
            case QOS_TYPE_VIDEO:
                result = pj_qos_type.PJ_QOS_TYPE_VIDEO;
                break;
            default:
                result = pj_qos_type.PJ_QOS_TYPE_BEST_EFFORT;
                break;
        }

        return result;
    }

    /**
     * Converts an internal SRTP mode enum to the corresponding PJSIP pjmedia_srtp_use.
     *
     * @param srtpMode the SRTP mode from configuration
     * @return the corresponding pjmedia_srtp_use, defaults to PJMEDIA_SRTP_OPTIONAL
     */
    public static pjmedia_srtp_use toSrtpUse(final SipTypes.SrtpMode srtpMode) {
        pjmedia_srtp_use result;

        switch (srtpMode) {
            case DISABLED:
                result = pjmedia_srtp_use.PJMEDIA_SRTP_DISABLED;
                break;
            case MANDATORY:
                result = pjmedia_srtp_use.PJMEDIA_SRTP_MANDATORY;
                break;
            case OPTIONAL:
            default:
                result = pjmedia_srtp_use.PJMEDIA_SRTP_OPTIONAL;
                break;
        }

        return result;
    }

    /**
     * Converts an internal transport type enum to the corresponding PJSIP pjsip_transport_type_e.
     *
     * @param transportType the transport type from configuration
     * @return the corresponding pjsip_transport_type_e, defaults to PJSIP_TRANSPORT_UNSPECIFIED
     */
    public static pjsip_transport_type_e toTransportType(final SipTypes.TransportType transportType) {
        pjsip_transport_type_e result;

        switch (transportType) {
            case UDP:
                result = pjsip_transport_type_e.PJSIP_TRANSPORT_UDP;
                break;
            case TCP:
                result = pjsip_transport_type_e.PJSIP_TRANSPORT_TCP;
                break;
            case TLS:
                result = pjsip_transport_type_e.PJSIP_TRANSPORT_TLS;
                break;
            case TLS6:
                result = pjsip_transport_type_e.PJSIP_TRANSPORT_TLS6;
                break;
            case UNSPECIFIED:
            default:
                result = pjsip_transport_type_e.PJSIP_TRANSPORT_UNSPECIFIED;
                break;
        }

        return result;
    }
}
