/*
 * Stand-in for the support library's FragmentManager (obfuscated android.support.v4.b.r): it holds
 * the framework FragmentManager of the activity.
 */
package android.support.v4.b;

import android.app.FragmentManager;

public class r {

    final FragmentManager manager;

    public r(FragmentManager manager) {
        this.manager = manager;
    }
}
