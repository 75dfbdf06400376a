/*
 * Stand-in for the support library's DialogFragment: onCreateDialog gives the dialog, show adds the
 * fragment to the activity. The fragment shows its dialog when it starts, and is removed when the
 * dialog closes.
 */
package android.support.v4.app;

import android.app.Dialog;
import android.os.Bundle;

public class DialogFragment extends Fragment {

    private Dialog dialog;

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity());
    }

    public void show(FragmentManager fragmentManager, String tag) {
        fragmentManager.manager.beginTransaction().add(this, tag).commitNowAllowingStateLoss();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (dialog == null) {
            dialog = onCreateDialog(null);
            dialog.setOnDismissListener(d -> {
                if (isAdded()) {
                    getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                }
            });
            dialog.show();
        }
    }
}
