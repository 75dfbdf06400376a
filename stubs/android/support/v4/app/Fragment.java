/*
 * Stand-in for the support library's Fragment under its real name. It is the same type as the
 * obfuscated android.support.v4.b.m, so the pagers hold both kinds and drive them by one lifecycle.
 */
package android.support.v4.app;

public class Fragment extends android.support.v4.b.m {
}
