/*
 * Stand-in for the support library's FragmentManager: it holds the framework FragmentManager of the
 * activity.
 */
package android.support.v4.app;

public class FragmentManager {

    final android.app.FragmentManager manager;

    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }
}
