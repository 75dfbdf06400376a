/*
 * Stand-in for the font library's context wrapper: wrap(context) wraps an activity's base context
 * so that its layout inflater gives the text views it inflates the default font of
 * CalligraphyConfig.
 */
package uk.co.chrisjenx.calligraphy;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Unlike the library, whose inflater also reads a font attribute set on each view or in its style
 * and covers custom views, this stub gives the default font only to framework TextViews named
 * without a package; the font attribute id is never read.
 */
public class CalligraphyContextWrapper extends ContextWrapper {

    private LayoutInflater inflater;

    private CalligraphyContextWrapper(Context base) {
        super(base);
    }

    public static Context wrap(Context base) {
        return new CalligraphyContextWrapper(base);
    }

    @Override
    public Object getSystemService(String name) {
        if (LAYOUT_INFLATER_SERVICE.equals(name)) {
            if (inflater == null) {
                inflater = new FontInflater((LayoutInflater) super.getSystemService(name), this);
            }
            return inflater;
        }
        return super.getSystemService(name);
    }

    private static class FontInflater extends LayoutInflater {

        private static final String[] PREFIXES = {"android.widget.", "android.webkit.", "android.app."};
        private Typeface typeface;

        FontInflater(LayoutInflater original, Context context) {
            super(original, context);
        }

        @Override
        public LayoutInflater cloneInContext(Context context) {
            return new FontInflater(this, context);
        }

        @Override
        protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
            View view = null;
            for (String prefix : PREFIXES) {
                try {
                    view = createView(name, prefix, attrs);
                    break;
                } catch (ClassNotFoundException e) {
                    // Not in this package; the next prefix, then android.view., is tried.
                }
            }
            if (view == null) {
                view = super.onCreateView(name, attrs);
            }
            if (view instanceof TextView && CalligraphyConfig.defaultConfig.fontPath != null) {
                if (typeface == null) {
                    typeface = Typeface.createFromAsset(getContext().getAssets(), CalligraphyConfig.defaultConfig.fontPath);
                }
                ((TextView) view).setTypeface(typeface);
            }
            return view;
        }
    }
}
