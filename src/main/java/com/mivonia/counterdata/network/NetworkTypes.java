package com.mivonia.counterdata.network;

public class NetworkTypes {



    /**
     * True only for type 1; every other value, including 0 and negatives, counts as not mobile.
     */
    public static boolean isMobile(int type) {
        return type == 1;

    }



}
