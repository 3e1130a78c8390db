/*
 * Stand-in for the support library's action bar, which the code names in its obfuscated form and no
 * served jar holds: it passes its calls to the platform action bar, when the window has one.
 */
package android.support.v7.a;

import android.app.ActionBar;

public class a {
    private final ActionBar actionBar;

    a(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    // shows or hides the up button
    public void a(boolean showHomeAsUp) {
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
        }
    }

    // sets the title
    public void a(CharSequence title) {
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }
}
