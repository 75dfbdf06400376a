/*
 * Totals the bytes that one app uid received and sent over mobile or Wi-Fi within a time window,
 * using the system network stats service. Each public method runs a per-uid query, passes the
 * result to sumBuckets to add up its buckets, and then closes the result. The bucket field is
 * scratch state that each walk overwrites.
 */
package com.mivonia.counterdata.netstats;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.mivonia.counterdata.model.TrafficTotals;

public class NetworkStatsReader {

    private NetworkStatsManager statsManager;
    private NetworkStats.Bucket bucket;

    public NetworkStatsReader(final Context context) {
        statsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
    }

    /**
     * Adds getRxBytes and getTxBytes over every remaining bucket, e.g. buckets of 100/20 and 50/5
     * bytes give rx 150 and tx 25, and no buckets give 0/0. The walk consumes the result, so each
     * result can be summed only once.
     */
    private TrafficTotals sumBuckets(final NetworkStats networkStats) {

        long rx = 0L;
        long tx = 0L;

        while (networkStats.hasNextBucket()) {
            bucket = new NetworkStats.Bucket();
            networkStats.getNextBucket(bucket);

            rx = rx + bucket.getRxBytes();
            tx = tx + bucket.getTxBytes();
        }
        return new TrafficTotals(rx, tx);
    }

    /**
     * start and end are epoch milliseconds. A failed query (the service's RemoteException, which
     * this API level no longer declares, or a refused one) gives zero totals.
     */
    public TrafficTotals getMobileData(final long start, final long end, final int uid) {
        NetworkStats networkStats;
        TrafficTotals trafficTotals = new TrafficTotals(0, 0);

        try {
            // The subscriber id is passed as null. Any exception from the query or the walk leaves
            // the zero totals created above.
            networkStats = statsManager.queryDetailsForUid(ConnectivityManager.TYPE_MOBILE, null, start, end, uid);
            trafficTotals = sumBuckets(networkStats);
            networkStats.close();
        } catch (final Exception e) {
            Log.e("MyBucket", "getMobiData: " + e.toString());
        }
        // The totals are logged for the uid whether or not the query worked, so a logged zero may
        // come from a failure.
        Log.d("MyBucket", "getMobiData: RX " +uid+ " = " + trafficTotals.getRxBytes());
        Log.d("MyBucket", "getMobiData: TX " +uid+ " = " + trafficTotals.getTxBytes());
        return trafficTotals;
    }


    /**
     * Follows the same flow as getMobileData with TYPE_WIFI, including epoch-millisecond bounds
     * and zero totals on failure.
     */
    public TrafficTotals getWifiData(final long start, final long end, final int uid) {
        NetworkStats networkStats;
        TrafficTotals trafficTotals = new TrafficTotals(0, 0);

        try {
            networkStats = statsManager.queryDetailsForUid(ConnectivityManager.TYPE_WIFI, null, start, end, uid);
            trafficTotals = sumBuckets(networkStats);
            networkStats.close();
        } catch (final Exception e) {
            Log.e("MyBucket", "getWifiData: " + e.toString());
        }
        Log.d("MyBucket", "getWifiData: RX " +uid+ " = " + trafficTotals.getRxBytes());
        Log.d("MyBucket", "getWifiData: TX " +uid+ " = " + trafficTotals.getTxBytes());
        return trafficTotals;
    }
}
