/*
 * STAND-IN for the phone's task, part of the phone stand-in: Robolectric's finishAffinity marks
 * only the caller as finishing, while a phone finishes the caller and every activity below it in
 * the task. This shadow of Activity, named in robolectric.properties, tells Phone of the call.
 */
package standin;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class TaskShadow extends ShadowActivity {

    @Implementation
    @Override
    protected void finishAffinity() {
        super.finishAffinity();
        Phone.finishAffinity(realActivity);
    }
}
