/*
 * When the service is started, it schedules a repeating alarm that broadcasts the "heartbeat"
 * action to MessageSync, replacing any earlier schedule made with the same intent.
 */
package com.veldatec.renohero;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

public class RRServices extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}
	
	@Override
	public void onDestroy ()
	{
		
	}
	
	@Override
	public void onStart(Intent intent, int startid )
	{
		Intent i = new Intent(this,MessageSync.class);
		i.setData(Uri.parse("custom://heartbeat"));
		i.setAction("heartbeat");
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, 0);
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // The existing alarm for a matching intent is cancelled first, so restarting the service
        // leaves only one schedule active.
        am.cancel(pi);
        pi = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        // The first broadcast fires 1 s from now, then every 3000 ms on wall-clock time. RTC
        // alarms do not wake a sleeping device.
        am.setRepeating(AlarmManager.RTC, System.currentTimeMillis()+1000,3000, pi);
	}

}
