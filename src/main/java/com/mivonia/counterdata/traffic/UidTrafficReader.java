package com.mivonia.counterdata.traffic;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

import com.mivonia.counterdata.model.TrafficTotals;

public class UidTrafficReader {


    /**
     * Reads the total TCP bytes received and sent for one uid from /proc/uid_stat. A uid with no
     * entry in that directory, or a device without it, gets zero for both counters.
     */
    public static TrafficTotals readTraffic(int uid){
        long received, sent;

        String[] uids = new File("/proc/uid_stat/").list();
        if (uids == null || !Arrays.asList(uids).contains(String.valueOf(uid))) {

            received = 0;
            sent = 0;

        }else{
            File rcvFile = new File(new File("/proc/uid_stat/" + String.valueOf(uid)), "tcp_rcv");
            File sndFile = new File(new File("/proc/uid_stat/" + String.valueOf(uid)), "tcp_snd");

            String receivedString = "0";
            String sentString = "0";


            try (BufferedReader rcvReader = new BufferedReader(new FileReader(rcvFile));
                 BufferedReader sndReader = new BufferedReader(new FileReader(sndFile))) {

                // readLine gives null on an empty file, so null is mapped to "0" and the parse
                // below always gets a number string.
                receivedString = rcvReader.readLine();
                if (receivedString == null) {
                    receivedString = "0";
                }
                sentString = sndReader.readLine();
                if (sentString == null) {
                    sentString = "0";
                }

            } catch (IOException e) {
                // sent traffic counts as 0 when the files cannot be read
            }

            received = Long.valueOf(receivedString);
            sent = Long.valueOf(sentString);
        }


        return new TrafficTotals(received,sent);
    }


}
