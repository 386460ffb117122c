/*
 * Broadcast receiver that restarts scheduling through CommonUtil.startSchedule on any broadcast it
 * receives.
 */
package com.veldatec.renohero;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoStartHandler extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	CommonUtil.startSchedule(context);
    }
}
