/*
 * Callback that passes an activity's result, together with that activity, to a listener.
 */
package com.valvavia.fmspeed;

import android.app.Activity;
import android.content.Intent;

public interface IActivityResult
{
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
