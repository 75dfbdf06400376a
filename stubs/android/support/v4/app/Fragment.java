/*
 * Stand-in for the support library's Fragment, built on the framework android.app.Fragment: the
 * app's fragments override the framework callbacks (onCreate, onCreateView, onStart, onResume,
 * onPause, onStop, onContextItemSelected) and call its methods (getActivity, getContext,
 * getResources, getString, startActivity, registerForContextMenu).
 */
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
