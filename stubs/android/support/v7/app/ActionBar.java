/*
 * Stand-in for the support library's action bar, returned by AppCompatActivity.f(): a(title) and
 * setTitle hand on to the framework action bar that the activity's toolbar provides.
 */
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void a(CharSequence title) {
        actionBar.setTitle(title);
    }

    public void setTitle(CharSequence title) {
        a(title);
    }
}
