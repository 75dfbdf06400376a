/*
 * Stand-in for the support library's FragmentPagerAdapter (obfuscated android.support.v4.b.w):
 * a(position) gives the page, b() the page count.
 */
package android.support.v4.b;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public abstract class w {

    public w(FragmentManager fragmentManager) {
    }

    public abstract Fragment a(int position);

    public abstract int b();

}
