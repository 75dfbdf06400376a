package com.mivonia.library.general.size;

public class SizeUtils {

    /**
     * Converts bytes to whole megabytes, rounded down: 3,000,000 bytes gives 2.
     */
    public static long toMegabytes(Long bytes) {
        return bytes / 1024 / 1024;
    }
}
