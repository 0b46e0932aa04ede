/*
 * Runs as a started service that counts down six timers once per second on a Handler and posts a
 * notification as each one runs out. On the first tick after isServiceActive is cleared, it loads
 * all six counters from the "TimeToNotify" preferences. Each tick then lowers them, writes them
 * back, checks whether any has just crossed below zero and posts the next tick. Other code steers
 * the loop through the static StopService and isServiceActive flags. The loop ends when every
 * counter is past its firing window, when StopService is set, or when a tick throws.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service {

	/**
	 * False means the next tick reloads the counters from preferences; the first such tick sets it
	 * back to true, so counters are loaded once per run.
	 */
	public static boolean isServiceActive = false;
	/**
	 * Checked on every tick; when true, the next tick zeroes all six stored counters and stops the
	 * service.
	 */
	public static boolean StopService=false;
	public static String ReminderText;
	public static String EnergyText;
	/**
	 * Energy counts milliseconds, falling 1000 per tick; the other five count ticks, falling 1 per
	 * tick.
	 */
	int energyPushTimeLeft;
	int reminderTimeLeft;
	int healthTimeLeft;
	int weaklyTimeLeft;
	int monthlyTimeLeft;
	int dailyTimeLeft;

	public final String PackageName="com.gs.ww2.tank.battles";
	private final Handler mHandler = new Handler();

	
	@Override
	public void onCreate() {

		super.onCreate();
		isServiceActive=false;
		StopService=false;
		// Clears any pending tick before posting, so only one tick chain runs.
		stopTimer();
		Log.e("", " Service Start");
		mHandler.postDelayed(mUpdateTime, 1000);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// START_STICKY asks the system to recreate the service if it is killed; onCreate then
		// restarts the loop, which reloads the last saved counters.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {

		// Ends this instance's tick chain, so a stopped service stops counting.
		stopTimer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	Runnable mUpdateTime = new Runnable() {

		@Override
		public void run() {

			try {
				updateTime();
			}
			catch (Exception e)
			{
				Log.e("", " tick failed", e);
				stopSelf();
			}

		}
	};

	void updateTime() {

		Log.e("", " timer started ");

		if (StopService) {
			mHandler.removeCallbacks(mUpdateTime);
			Log.e("", " pause service called");
			SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis", 0);
			prefEditor.commit();
			
			prefEditor.putInt("ReminderCallDuration", 0);
			prefEditor.commit();

			prefEditor.putInt("healthTimer", 0);
			prefEditor.commit();
			
			prefEditor.putInt("dailyLeaderBoardTimer", 0);
			prefEditor.commit();
			
			prefEditor.putInt("weaklyLeaderBoardTimer", 0);
			prefEditor.commit();
			
			prefEditor.putInt("MonthlyLeaderBoardTimer", 0);
			prefEditor.commit();


			isServiceActive = false;
			stopSelf();
		} else {

			// Runs only on the first tick of a run; later ticks keep counting from the fields and
			// ignore outside changes to the stored values.
			if (!isServiceActive) {
				isServiceActive = true;
				
				SharedPreferences settings = getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
				int energyPushTime = settings.getInt("TimeInMilis", 0);
				Log.e("", " energyPushTime = " + energyPushTime);
				int timeReminder = settings.getInt("ReminderCallDuration", 0);
				Log.e("", " timeReminder = " + timeReminder);
				energyPushTimeLeft = energyPushTime;
				reminderTimeLeft = timeReminder;
				
				healthTimeLeft= settings.getInt("healthTimer", 0);
				
				dailyTimeLeft= settings.getInt("dailyLeaderBoardTimer", 0);
				
				weaklyTimeLeft= settings.getInt("weaklyLeaderBoardTimer", 0);
				
				monthlyTimeLeft= settings.getInt("MonthlyLeaderBoardTimer", 0);
			}

			energyPushTimeLeft = energyPushTimeLeft - 1000;
			Log.e("", "" + energyPushTimeLeft);

			// SAVE NEW TIMER
			SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis", energyPushTimeLeft);
			prefEditor.commit();

			
			reminderTimeLeft = reminderTimeLeft - 1;
			Log.e("", "" + reminderTimeLeft);

			// SAVE NEW TIMER
			prefEditor.putInt("ReminderCallDuration", reminderTimeLeft);
			prefEditor.commit();

			healthTimeLeft = healthTimeLeft - 1;
			Log.e("", "" + healthTimeLeft);

			// SAVE NEW TIMER
			prefEditor.putInt("healthTimer", healthTimeLeft);
			prefEditor.commit();
			
			
			dailyTimeLeft = dailyTimeLeft - 1;
			Log.e("", "" + dailyTimeLeft);

			// SAVE NEW TIMER
			prefEditor.putInt("dailyLeaderBoardTimer", dailyTimeLeft);
			prefEditor.commit();
			
			
			weaklyTimeLeft = weaklyTimeLeft - 1;
			Log.e("", "" + weaklyTimeLeft);

			// SAVE NEW TIMER
			prefEditor.putInt("weaklyLeaderBoardTimer", weaklyTimeLeft);
			prefEditor.commit();
			
			
			monthlyTimeLeft = monthlyTimeLeft - 1;
			Log.e("", "" + monthlyTimeLeft);

			// SAVE NEW TIMER
			prefEditor.putInt("MonthlyLeaderBoardTimer", monthlyTimeLeft);
			prefEditor.commit();
			

			// Each window covers exactly one tick, so each notification fires once. For example, a
			// stored energy value of 2500 goes 1500, 500, -500, so it fires at -500, and the next
			// value, -1500, is outside the window. A counter loaded as 0, as from an absent key,
			// fires on the first tick.
			if (energyPushTimeLeft < 0 && energyPushTimeLeft >= -1000) {

				showPush("Energy is Full","Your Energy is now Full!!\nCome back and take on the enemy tanks.",1);

			}

			if (reminderTimeLeft < 0 && reminderTimeLeft >= -1) {

				showPush("Come Back!","Come Back! Take on the enemy tanks.",2);

			}

			if (healthTimeLeft < 0 && healthTimeLeft >= -1) {

				showPush("Your health is full","Come Back! Take on the enemy tanks.",3);

			}

			if (dailyTimeLeft < 0 && dailyTimeLeft >= -1) {

				showPush("Daily competition has ended","Click to Claim Your Reward.", 4);

			}
			
			if (weaklyTimeLeft < 0 && weaklyTimeLeft >= -1) {

				showPush("Weekly competition has ended", "Click to Claim Your Rewards", 5);

			}
			
			if (monthlyTimeLeft < 0 && monthlyTimeLeft >= -1) {

				showPush("Monthly competition has ended", "Click to Claim Your Rewards", 6);

			}
			// STOP SERVICE once every timer has expired
			if ( monthlyTimeLeft < -1 && weaklyTimeLeft < -1 && dailyTimeLeft < -1 && healthTimeLeft < -1 && reminderTimeLeft < -1 && energyPushTimeLeft < -1000) {

				Log.e("", " Stopping Service ");
				stopSelf();

			} else
				mHandler.postDelayed(mUpdateTime, 1000);

		}

	}


	/**
	 * notifyId is used both as the notification id and as the PendingIntent request code. A
	 * repeated id replaces that id's earlier notification, and the six ids keep their
	 * PendingIntents apart.
	 */
	void showPush(CharSequence title,CharSequence subMainTitle,int notifyId) {

		Log.e("showPush", title.toString());
		int appIconRefId=0;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			// Uses the target package's launcher icon and falls back to a drawable named
			// "app_icon" looked up in that package.
			appIconRefId = getPackageManager().getApplicationInfo(PackageName, 0).icon;
		} catch (PackageManager.NameNotFoundException e) {

			appIconRefId = getResources().getIdentifier("app_icon", "drawable", PackageName);
			e.printStackTrace();

		}
		long when = System.currentTimeMillis();
		Notification notification = new Notification(appIconRefId, title, when);
		Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(PackageName);
		PendingIntent contentIntent = PendingIntent.getActivity(this,notifyId, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		notification.setLatestEventInfo(this, title, subMainTitle, contentIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		if (mNotificationManager != null) mNotificationManager.notify(notifyId, notification);

	}
	
	/**
	 * Cancels the queued tick without waiting for a tick already running.
	 */
	public void stopTimer() {
		try{
		mHandler.removeCallbacks(mUpdateTime);
		}catch(Exception e){}
	}




}
