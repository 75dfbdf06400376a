package com.mivonia.library.general.units;

public class ByteConverter {

    /**
     * Converts bytes to whole megabytes by integer division, so 3,146,228 bytes gives 3.
     */
    public static long convert(long bytes) {
        return bytes / 1024 / 1024;
    }
}
