/*
 * Stand-in for the support library's action bar, returned by
 * AppCompatActivity.getSupportActionBar(): setTitle hands on to the framework action bar that the
 * activity's toolbar provides.
 */
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void setTitle(CharSequence title) {
        actionBar.setTitle(title);
    }
}
