/*
 * Stand-in for the support library's AppCompatActivity, under the obfuscated member names that the
 * app calls (a(Toolbar), f(), e()) and the real ones (setSupportActionBar, getSupportActionBar).
 * It hands on to the framework: Activity.setActionBar and android.app.FragmentManager.
 */
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.b.r;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    /** setSupportActionBar: the toolbar becomes the framework action bar. */
    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public void setSupportActionBar(Toolbar toolbar) {
        a(toolbar);
    }

    /** getSupportActionBar. */
    public ActionBar f() {
        return new ActionBar(getActionBar());
    }

    public ActionBar getSupportActionBar() {
        return f();
    }

    /** getSupportFragmentManager. */
    public r e() {
        return new r(getFragmentManager());
    }
}
