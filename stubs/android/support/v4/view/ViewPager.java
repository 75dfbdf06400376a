/*
 * Stand-in for the support library's ViewPager: a FrameLayout that shows one page at a time. As a
 * real pager does at its first layout, it adds the adapter's pages after the activity's onCreate
 * has returned (posted to the main looper). setCurrentItem tells the listener
 * (ViewPager.OnPageChangeListener).
 */
package android.support.v4.view;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ViewPager extends FrameLayout {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private FragmentPagerAdapter adapter;
    private OnPageChangeListener listener;
    private int currentItem;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setOffscreenPageLimit(int limit) {
        // Every page is kept: the callers keep as many as they have.
    }

    public void setAdapter(FragmentPagerAdapter adapter) {
        this.adapter = adapter;
        new Handler(Looper.getMainLooper()).post(() -> {
            FragmentTransaction transaction = ((Activity) getContext()).getFragmentManager().beginTransaction();
            for (int i = 0; i < adapter.getCount(); i++) {
                transaction.add(getId(), adapter.getItem(i));
            }
            transaction.commitNowAllowingStateLoss();
            showCurrent();
        });
    }

    public void setCurrentItem(int item) {
        currentItem = item;
        showCurrent();
        if (listener != null) {
            listener.onPageSelected(item);
        }
    }

    private void showCurrent() {
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View page = adapter.getItem(i).getView();
            if (page != null) {
                page.setVisibility(i == currentItem ? VISIBLE : GONE);
            }
        }
    }
}
