/*
 * Stand-in for the support library's AppCompatActivity (setSupportActionBar, getSupportActionBar,
 * getSupportFragmentManager). It hands on to the framework: Activity.setActionBar and
 * android.app.FragmentManager.
 */
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    /** The toolbar becomes the framework action bar. */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        return new ActionBar(getActionBar());
    }

    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
