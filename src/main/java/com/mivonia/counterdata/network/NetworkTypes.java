package com.mivonia.counterdata.network;

public class NetworkTypes {



    /**
     * Maps the service's network status to a type: status 1 (roaming) gives type 1, the one
     * isRoaming reports as true, and any other status gives type 0.
     */
    public static int fromStatus(int status) {
        return status == 1 ? 1 : 0;
    }

    /**
     * True only for type 1; every other value, including 0 and negatives, counts as not roaming.
     */
    public static boolean isRoaming(int type) {
        return type == 1;

    }



}
