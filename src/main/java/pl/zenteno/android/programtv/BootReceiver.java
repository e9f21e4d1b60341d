/*
 * On any broadcast it receives, it constructs a SmartPush with the developer id from resources. It
 * doesn't check the intent action and doesn't keep the instance.
 */
package pl.zenteno.android.programtv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import pl.zenteno.android.smartpush.SmartPush;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new SmartPush(context, context.getString(R.string.smart_dev_id));
    }
}
