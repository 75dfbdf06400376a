/*
 * Stand-in for the support library's DialogFragment (obfuscated android.support.v4.b.l): c(Bundle)
 * gives the dialog, a(r, tag) shows it. The fragment is added to the activity, shows its dialog
 * when it starts, and is removed when the dialog closes.
 */
package android.support.v4.b;

import android.app.Dialog;
import android.os.Bundle;

public class l extends m {

    private Dialog dialog;

    public Dialog c(Bundle savedInstanceState) {
        return new Dialog(getActivity());
    }

    /** show. */
    public void a(r fragmentManager, String tag) {
        fragmentManager.manager.beginTransaction().add(this, tag).commitNowAllowingStateLoss();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (dialog == null) {
            dialog = c(null);
            dialog.setOnDismissListener(d -> {
                if (isAdded()) {
                    getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                }
            });
            dialog.show();
        }
    }
}
