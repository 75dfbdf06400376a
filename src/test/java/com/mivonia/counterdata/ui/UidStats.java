package com.mivonia.counterdata.ui;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.TrafficStats;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/** The device's per-uid counters (Robolectric's TrafficStats has none), and its installed apps. */
@Implements(TrafficStats.class)
public class UidStats extends ShadowTrafficStats {
    static final Map<Integer, long[]> BYTES = new ConcurrentHashMap<>();
    /** Reads of the received bytes of apps given here: one a run for each such app. */
    static final AtomicInteger READS = new AtomicInteger();

    @Implementation
    protected static long getUidRxBytes(int uid) {
        if (BYTES.containsKey(uid)) {
            READS.incrementAndGet();
        }
        return BYTES.containsKey(uid) ? BYTES.get(uid)[0] : 0;
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        return BYTES.containsKey(uid) ? BYTES.get(uid)[1] : 0;
    }

    /** An installed app with internet access and its counters since boot. */
    static void app(String packageName, String label, int uid, long rx, long tx) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        info.requestedPermissions = new String[]{android.Manifest.permission.INTERNET};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        BYTES.put(uid, new long[]{rx, tx});
    }

    /** Runs code as a device older than Android 6 would. */
    static void olderDevice(Runnable code) {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            code.run();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
