package com.mivonia.counterdata.migration;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivonia.counterdata.traffic.DataUsageCollector;
import com.mivonia.counterdata.traffic.UsageCalculator;
import com.mivonia.counterdata.usage.DataUsagePermission;

/**
 * Voor aanpassingen in de applicatie is het soms nodig de shared preferences te 'migreren'.
 * BIJV: Preference wordt niet meer gebruikt...
 */
public class PrefsMigrator {

    private final Context context;
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;
    private final String migrationKeyV1 = "011400-B";
    /**
     * A true value under each key marks that migration as done. Renaming a key makes its migration
     * run again.
     */
    private final String migrationKeyV2 = "200000-A";

    public PrefsMigrator(Context context, SharedPreferences prefs, SharedPreferences.Editor editor) {
        this.context = context;
        this.prefs = prefs;
        this.editor = editor;
    }

    /**
     * Copies the old limit and usage values into the new keys once, then recalculates the three
     * counters. An old value that is missing leaves the current one as it is.
     */
    public void migrateLimits(){

        boolean migrationPerformed = prefs.getBoolean(migrationKeyV1, false);
        if(!migrationPerformed) {
            editor.putLong("zAVun5dekePH84uDrEg4pUCRukuF2craprAnEMu3rA8a", prefs.getLong("pubRoamLimiPerio", prefs.getLong("zAVun5dekePH84uDrEg4pUCRukuF2craprAnEMu3rA8a", 0)));
            editor.putLong("sWECatHAwruCrU3Eta8ethCRukuF2craprAnEMu3rA8a", prefs.getLong("pubMobiLimiPerio", prefs.getLong("sWECatHAwruCrU3Eta8ethCRukuF2craprAnEMu3rA8a", 0)));
            editor.putLong("sWECatHAwruCrU3Eta8eth3RustARufReCRuzuTRa6h5", prefs.getLong("pubMobiUsedInit", prefs.getLong("sWECatHAwruCrU3Eta8eth3RustARufReCRuzuTRa6h5", 0)));

            editor.putLong("zAVun5dekePH84uDrEg4pUyU6hephasWuswewrac6ehe", prefs.getLong("pubRoamUsedUntYe", prefs.getLong("zAVun5dekePH84uDrEg4pUyU6hephasWuswewrac6ehe", 0)));
            editor.putLong("sWECatHAwruCrU3Eta8ethyU6hephasWuswewrac6ehe", prefs.getLong("pubMobiUsedUntYe", prefs.getLong("sWECatHAwruCrU3Eta8ethyU6hephasWuswewrac6ehe", 0)));
            editor.putLong("raP5preprU3H2NUbruCHEpyU6hephasWuswewrac6ehe", prefs.getLong("pubWifiUsedUntYe", prefs.getLong("raP5preprU3H2NUbruCHEpyU6hephasWuswewrac6ehe", 0)));


            // The done flag goes into the same apply as the copied values. The in-memory prefs
            // then already hold them when the recalculation below reads them.
            editor.putBoolean(migrationKeyV1, true);
            editor.apply();


            UsageCalculator usageCalculator = new UsageCalculator(context, prefs, editor);
            usageCalculator.calculate("zAVun5dekePH84uDrEg4pU");
            usageCalculator.calculate("sWECatHAwruCrU3Eta8eth");
            usageCalculator.calculate("raP5preprU3H2NUbruCHEp");
        }

    }

    /**
     * V2 migratie.
     * Wanneer PACKAGE_USAGE_STATS niet aan staat moet de source in de oude tag worden omgezet
     * naar de huidige tag
     */
    public void migrateSourceTags() {

        // Runs only when usage-stats permission is not granted. With the permission granted
        // nothing changes and the flag stays unset, so a later call made without the permission
        // still performs the migration.
        boolean statsGranted = DataUsagePermission.isStatsGranted(prefs);

        /**
         * Wanneer migratie uitgevoerd moet worden is de usage statistics NIET toegestaan
         */
        if(!statsGranted) {

            boolean migrationPerformed = prefs.getBoolean(migrationKeyV2, false);


            if (!migrationPerformed) {


                UsageCalculator usageCalculator = new UsageCalculator(context, prefs, editor);
                usageCalculator.calculate("zAVun5dekePH84uDrEg4pU");
                usageCalculator.calculate("sWECatHAwruCrU3Eta8eth");
                usageCalculator.calculate("raP5preprU3H2NUbruCHEp");

                DataUsageCollector dataUsageCollector = new DataUsageCollector(context, prefs, editor);

                dataUsageCollector.recordDailyUsage("zAVun5dekePH84uDrEg4pU", "ROAMING");
                dataUsageCollector.recordDailyUsage("sWECatHAwruCrU3Eta8eth", "MOBILE");
                dataUsageCollector.recordDailyUsage("raP5preprU3H2NUbruCHEp", "WIFI");


                // The flag is set only after all three counters have been recalculated and
                // recorded.
                editor.putBoolean(migrationKeyV2, true);
                editor.apply();
            }

        }


    }
}
