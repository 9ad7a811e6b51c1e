/*
 * Stand-in for an outside, obfuscated SDK that no registry serves. MainActivity calls s.g(this)
 * once at the top of onCreate; this stand-in does nothing there, so the activity goes on.
 */
package io.avm.r7;

import android.app.Activity;

public final class s {
    private s() {}

    public static void g(Activity activity) { }
}
