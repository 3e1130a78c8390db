/*
 * Stand-in for the support library's activity base class, which the code names in its obfuscated
 * form and no served jar holds: a plain platform Activity whose f() gives its action bar.
 */
package android.support.v7.a;

import android.app.Activity;

public class b extends Activity {

    public a f() {
        return new a(getActionBar());
    }
}
