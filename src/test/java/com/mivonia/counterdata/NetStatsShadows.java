/*
 * Serves network statistics from one static traffic map that is shared by all the shadows below.
 * Manager reads the map through answer, which first checks the usage-access app-op, and gives a
 * query one bucket filled with the stored pair. Details hands out that pair once and then reports
 * no more buckets. Bucket returns the pair's two values. Services makes the "netstats" lookup find
 * a local binder, so NetworkStatsManager can be built.
 */
package com.mivonia.counterdata;

import android.app.AppOpsManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.INetworkStatsService;
import android.net.NetworkTemplate;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;
import android.os.ServiceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's network statistics, which Robolectric does not provide: the "netstats" system
 * service and NetworkStatsManager's answers. Traffic is set per network type (device summary) and
 * per network type and uid; a query without usage access throws SecurityException, as on a phone.
 */
public final class NetStatsShadows {

    static final Map<String, long[]> traffic = new HashMap<>();

    static void device(int networkType, long rx, long tx) {
        // The key is the network type as text: TYPE_MOBILE gives "0" and TYPE_WIFI gives "1".
        traffic.put(networkType + "", new long[]{rx, tx});
    }

    static void uid(int networkType, int uid, long rx, long tx) {
        // The key joins type and uid, so TYPE_WIFI with uid 10001 gives "1:10001".
        traffic.put(networkType + ":" + uid, new long[]{rx, tx});
    }

    /** The user's choice in the usage-access settings (a phone's default is MODE_DEFAULT: refused). */
    static void usageAccess(boolean allowed) {
        Context app = RuntimeEnvironment.getApplication();
        org.robolectric.Shadows.shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
    }

    private static long[] answer(String key) {
        Context app = RuntimeEnvironment.getApplication();
        // The check runs on every query, so changing usageAccess takes effect at once.
        if (app.getSystemService(AppOpsManager.class).unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName()) != AppOpsManager.MODE_ALLOWED) {
            throw new SecurityException("no usage access");
        }
        // A key that was never set answers 0 received and 0 sent instead of null.
        return traffic.getOrDefault(key, new long[]{0, 0});
    }

    @Implements(value = ServiceManager.class, isInAndroidSdk = false)
    public static class Services extends ShadowServiceManager {
        @Implementation
        protected static IBinder getService(String name) {
            if (!Context.NETWORK_STATS_SERVICE.equals(name)) {
                // Every other service name goes to Robolectric's own lookup.
                return ShadowServiceManager.getService(name);
            }
            Binder binder = new Binder();
            // attachInterface makes queryLocalInterface return the Default stub, so asInterface
            // uses it without IPC, and its methods return default values.
            binder.attachInterface(new INetworkStatsService.Default(), INetworkStatsService.Stub.DESCRIPTOR);
            return binder;
        }
    }

    @Implements(NetworkStatsManager.class)
    public static class Manager {
        @Implementation
        protected NetworkStats.Bucket querySummaryForDevice(int networkType, String subscriberId, long start, long end) {
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            ((Bucket) Shadow.extract(bucket)).bytes = answer(networkType + "");
            return bucket;
        }

        @Implementation
        protected NetworkStats queryDetailsForUid(int networkType, String subscriberId, long start, long end, int uid) {
            long[] bytes = answer(networkType + ":" + uid);
            // Shadow.newInstance runs the constructor that Details replaces with an empty one, so
            // the null context, template and service are never used.
            NetworkStats stats = Shadow.newInstance(NetworkStats.class, new Class<?>[]{Context.class,
                    NetworkTemplate.class, int.class, long.class, long.class, INetworkStatsService.class},
                    new Object[]{null, null, 0, start, end, null});
            ((Details) Shadow.extract(stats)).next = bytes;
            return stats;
        }
    }

    @Implements(NetworkStats.class)
    public static class Details {
        /**
         * One pending received and sent pair. Null means there are no buckets left.
         */
        long[] next;

        @Implementation
        protected void __constructor__(Context context, NetworkTemplate template, int flags, long start, long end,
                                       INetworkStatsService service) {
        }

        @Implementation
        protected boolean hasNextBucket() {
            return next != null;
        }

        @Implementation
        protected boolean getNextBucket(NetworkStats.Bucket bucket) {
            ((Bucket) Shadow.extract(bucket)).bytes = next;
            // Clearing the pair after copying it makes hasNextBucket false, so every details query
            // yields exactly one bucket.
            next = null;
            return true;
        }

        /**
         * A no-op, so these objects built without real state can be closed.
         */
        @Implementation
        protected void close() {
        }

        @Implementation
        protected void finalize() {
        }
    }

    @Implements(NetworkStats.Bucket.class)
    public static class Bucket {
        /**
         * A bucket that no query filled reports 0 for both values.
         */
        long[] bytes = {0, 0};

        @Implementation
        protected long getRxBytes() {
            return bytes[0];
        }

        @Implementation
        protected long getTxBytes() {
            return bytes[1];
        }
    }
}
