/*
 * Logs each broadcast it receives, including the repeating alarm SmartPush sets, and reruns
 * SmartPush's checks with developer id "1".
 */
package pl.zenteno.android.smartpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import pl.zenteno.android.programtv.SmartPushLog;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SmartPushLog.debug( "BootReceiver->","onReceive");
        new SmartPush(context,"1");
    }
}
