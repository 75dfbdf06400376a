/*
 * Stand-in for the support library's FragmentPagerAdapter: getItem(position) gives the page,
 * getCount() the page count.
 */
package android.support.v4.app;

public abstract class FragmentPagerAdapter {

    public FragmentPagerAdapter(FragmentManager fragmentManager) {
    }

    public abstract Fragment getItem(int position);

    public abstract int getCount();

}
