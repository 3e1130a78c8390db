/*
 * Stand-in for the support library's up-navigation helper, which the code names in its obfuscated
 * form and no served jar holds: a(activity) goes up to the parent screen named in the manifest.
 */
package android.support.a.a;

import android.app.Activity;
import android.content.Intent;

public class r {

    public static void a(Activity activity) {
        Intent upIntent = activity.getParentActivityIntent();
        if (upIntent != null) {
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(upIntent);
        }
        activity.finish();
    }
}
