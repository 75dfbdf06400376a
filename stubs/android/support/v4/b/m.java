/*
 * Stand-in for the support library's Fragment (obfuscated android.support.v4.b.m), built on the
 * framework android.app.Fragment. The framework callbacks hand on to the obfuscated names that the
 * app's fragments override: a(Bundle) onCreate, a(LayoutInflater, ViewGroup, Bundle) onCreateView,
 * c() onStart, o() onResume, p() onPause, d() onStop, b(MenuItem) onContextItemSelected.
 */
package android.support.v4.b;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class m extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        c();
    }

    @Override
    public void onResume() {
        super.onResume();
        o();
    }

    @Override
    public void onPause() {
        super.onPause();
        p();
    }

    @Override
    public void onStop() {
        super.onStop();
        d();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return b(item);
    }

    public void a(Bundle savedInstanceState) {
    }

    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void c() {
    }

    public void o() {
    }

    public void p() {
    }

    public void d() {
    }

    public boolean b(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    /** getActivity. */
    public AppCompatActivity h() {
        return (AppCompatActivity) getActivity();
    }

    /** getContext. */
    public Context g() {
        return getContext();
    }

    /** getResources. */
    public Resources i() {
        return getResources();
    }

    /** getString. */
    public String a(int resId) {
        return getString(resId);
    }

    /** startActivity. */
    public void a(Intent intent) {
        startActivity(intent);
    }

    /** registerForContextMenu. */
    public void a(View view) {
        registerForContextMenu(view);
    }
}
