/*
 * Turns an Android TelephonyManager network-type constant into a short display label that names
 * the generation and the radio technology. Any constant not listed here, and NETWORK_TYPE_UNKNOWN
 * too, yields "UNKNOWN", so the result is never null.
 */
package com.mivonia.counterdata.radio;

import android.telephony.TelephonyManager;

public class NetworkTypeNames {


    /**
     * A single switch on the int assigns netName in every case, and every path sets it before its
     * break, so the return always has a value.
     */
    public static String getNetworkTypeName(int netType){
        String netName;
        switch (netType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                netName = "2G (GPRS)";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                netName = "2G (EDGE)";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                netName = "3G (UMTS)";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                netName = "3G (CDMA)";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                netName = "3G (EVDO 0)";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                netName = "3G (EVDO A)";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                netName = "3G (EVDO B)";
                break;
            // 1xRTT is labelled 2G, while the CDMA and EVDO cases above are labelled 3G; the
            // generation of each label comes only from the literal text here.
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                netName = "2G (1xRTT)";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                netName = "3G (HSDPA)";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                netName = "3G (HSUPA)";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                netName = "3G (HSPA)";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                netName = "2G (IDEN)";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                netName = "4G (LTE)";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                netName = "3G (EHRPD)";
                break;
            // HSPA+
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                netName = "3G (HSPAP)";
                break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN: {
                netName = "UNKNOWN";
                break;
            }
            default: {
                netName = "UNKNOWN";
                break;
            }
        }
        return netName;
    }


}
