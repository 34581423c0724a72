/*
 * Turns a broadcast into a status-bar notification that opens SplashActivity when tapped. The
 * intent extras give the body text and a quiet-hours window, which defaults to 23 until 5. Inside
 * that window only the lights default is used, so there is no sound or vibration. Each broadcast
 * first cancels this app's existing notifications, then posts the new one under a fixed id only
 * when the app's task is not in front.
 */
package com.norvitra.talesoflink;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.List;

public class NotificationReceiver extends BroadcastReceiver
{
	/**
	 * A fixed id, so each posted notification replaces the one before it.
	 */
	private static final int notifId = 1239;

	/**
	 * アプリ起動出ているかを返す
	 * @param context
	 * @return true:foreground false:background
	 */
	public boolean isForegroud(Context context)
	{
	    ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Only the single topmost task is checked.
	    List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
	    String packageName = context.getPackageName();
	    if(taskInfo != null) {
	        for (ActivityManager.RunningTaskInfo task : taskInfo) {
	            if (packageName.equals(task.topActivity.getPackageName())) {
	                return true;
	            }
	        }
	    }
	    return false;
	}
	
	@Override
	public void onReceive( Context context , Intent intent )
	{
		// データを取りだす
		NotificationManager notificationManager = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );
		String body = intent.getStringExtra("body");
		// Hours are 0 to 23 and compared with HOUR_OF_DAY in local time. The start is inclusive
		// and the end exclusive.
		int silent_start = intent.getIntExtra("silent_start", 23);//23時からサイレント
		int silent_end = intent.getIntExtra("silent_end", 5);//5時までサイレント

		Intent launchIntent = new Intent( context , SplashActivity.class );
		PendingIntent contentIntent = PendingIntent.getActivity( context , 0 , launchIntent , 0 );
		
		// 通知を発行
		Notification.Builder builder = new Notification.Builder(context)
			.setSmallIcon(R.drawable.icon)
			.setContentTitle("LINK")
	 		.setContentText(body)
	 		.setDefaults(Notification.DEFAULT_ALL)
	 		.setContentIntent(contentIntent)
	 		.setAutoCancel(true);
		
		// サイレントモードの処理
		Calendar  cal = Calendar.getInstance();
		int currentHour = cal.get( Calendar.HOUR_OF_DAY );
		
		// When the window wraps past midnight, as with 23 to 5, hour 2 is quiet because 2 < 5 and
		// hour 12 is not. For 13 to 15, only hours 13 and 14 are quiet. Equal start and end mean
		// no quiet hours at all.
		if( silent_end < silent_start ) {
			if( (currentHour >= silent_start) ||  (currentHour < silent_end)) {
				// Replaces DEFAULT_ALL, dropping the default sound and vibration.
				builder.setDefaults(Notification.DEFAULT_LIGHTS);
			}
		} else {
			if (currentHour >= silent_start && currentHour < silent_end) {
				builder.setDefaults(Notification.DEFAULT_LIGHTS);
			}
		}
		
		// ゲームアプリを開いてるときはプッシュ通知を非表示にする
		notificationManager.cancelAll();
		// Existing notifications are cancelled even when the app is in front, and then nothing new
		// is posted.
		if( !isForegroud( context ) )
		{
			notificationManager.notify( notifId , builder.build() );
		}
	}
}
