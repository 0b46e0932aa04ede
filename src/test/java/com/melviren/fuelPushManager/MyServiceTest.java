/*
 * Drives MyService under Robolectric as the game would. It seeds six countdowns in the
 * TimeToNotify preferences, creates the service, then advances the main looper one second at a
 * time and reads back the saved counts and the posted notifications. Each tick lowers the
 * milliseconds entry by 1000 and every other entry by 1. A timer that runs out posts one
 * notification whose id is its KEYS index plus one. Preferences and any game package must be in
 * place before the service is created, because creation starts the countdown.
 */
package com.melviren.fuelPushManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;

// Plays the game's part: writes the timers, installs the game package, starts the service.
@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

	/**
	 * Order matters: index i is the timer behind notification id i + 1, and writeTimers and
	 * assertTimers walk their values in this same order.
	 */
	static final String[] KEYS = {"TimeInMilis", "ReminderCallDuration", "healthTimer",
			"dailyLeaderBoardTimer", "weaklyLeaderBoardTimer", "MonthlyLeaderBoardTimer"};

	Context context;
	SharedPreferences prefs;
	NotificationManager manager;
	ShadowNotificationManager notifications;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		prefs = context.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications = shadowOf(manager);
	}

	void writeTimers(int... values) {
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < KEYS.length; i++) editor.putInt(KEYS[i], values[i]);
		editor.commit();
	}

	void assertTimers(int... values) {
		// The default of 99 makes a missing key fail instead of passing as zero.
		for (int i = 0; i < KEYS.length; i++) assertEquals(KEYS[i], values[i], prefs.getInt(KEYS[i], 99));
	}

	MyService start() {
		// Only onCreate runs here; ticking works without onStartCommand, which the first test
		// calls just to check its START_STICKY result.
		return Robolectric.buildService(MyService.class).create().get();
	}

	void tick() {
		// Advancing the main looper by one second runs one countdown step of the service.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	void installGame(String pkg, int icon) {
		ApplicationInfo app = new ApplicationInfo();
		app.packageName = pkg;
		app.icon = icon;
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = app;
		shadowOf(context.getPackageManager()).installPackage(info);
		// A launcher activity with a MAIN/LAUNCHER filter lets the service resolve the game's
		// launch intent for the push tap.
		ComponentName launcher = new ComponentName(pkg, pkg + ".Launcher");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
	}

	@Test
	public void countsDownEachTickAndResumesFromSavedCounts() {
		writeTimers(9000, 20, 30, 40, 50, 60);
		MyService first = start();
		assertEquals(Service.START_STICKY, first.onStartCommand(null, 0, 1));
		tick();
		assertTimers(8000, 19, 29, 39, 49, 59);
		tick();
		assertTimers(7000, 18, 28, 38, 48, 58);

		// After stopTimer, a fresh instance continues from the counts already saved, so the next
		// tick goes from 7000 to 6000.
		first.stopTimer();
		start();
		tick();
		assertTimers(6000, 17, 27, 37, 47, 57);
		assertEquals(0, notifications.size());
	}

	@Test
	public void eachTimerPushesOnceOnItsOwnTickThenServiceStops() {
		writeTimers(1500, 0, 1, 2, 3, 4);
		MyService service = start();
		String[][] pushes = {
				{"Energy is Full", "Your Energy is now Full!!\nCome back and take on the enemy tanks."},
				{"Come Back!", "Come Back! Take on the enemy tanks."},
				{"Your health is full", "Come Back! Take on the enemy tanks."},
				{"Daily competition has ended", "Click to Claim Your Reward."},
				{"Weekly competition has ended", "Click to Claim Your Rewards"},
				{"Monthly competition has ended", "Click to Claim Your Rewards"}};
		// Worked trace: reminder 0 pushes on tick 1; health 1 and energy 1500 (to 500, then -500)
		// push on tick 2; daily 2, weekly 3 and monthly 4 push on ticks 3 to 5; tick 6 pushes
		// nothing, and the service then stops itself.
		int[][] idsByTick = {{2}, {1, 3}, {4}, {5}, {6}, {}};
		for (int[] ids : idsByTick) {
			assertFalse(shadowOf(service).isStoppedBySelf());
			tick();
			assertEquals(ids.length, notifications.size());
			for (int id : ids) {
				Notification n = notifications.getNotification(id);
				String[] expected = pushes[id - 1];
				assertEquals(expected[0], n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
				assertEquals(expected[1], n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
				assertEquals(expected[0], n.tickerText.toString());
			}
			// Clearing after each tick makes the next size check count only that tick's pushes.
			manager.cancelAll();
		}
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Once the service has stopped, further ticks post nothing.
		tick();
		assertEquals(0, notifications.size());
	}

	@Test
	public void pushCarriesGameIconFlagsAndLaunchIntent() {
		ServiceController<MyService> controller = Robolectric.buildService(MyService.class);
		// Reading the package name before create lets the game be installed first.
		String game = controller.get().PackageName;
		installGame(game, 0x7f020001);
		writeTimers(5000, 0, 5, 5, 5, 5);
		controller.create();
		tick();

		Notification n = notifications.getNotification(2);
		assertEquals(0x7f020001, n.icon);
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);
		assertTrue((n.defaults & Notification.DEFAULT_VIBRATE) != 0);
		ShadowPendingIntent tap = shadowOf(n.contentIntent);
		assertTrue(tap.isActivity());
		// The tap intent's request code matches notification id 2.
		assertEquals(2, tap.getRequestCode());
		assertEquals(new ComponentName(game, game + ".Launcher"), tap.getSavedIntent().getComponent());
	}

	@Test
	public void pushStillPostsWhenGameIsMissing() {
		writeTimers(5000, 0, 5, 5, 5, 5);
		MyService service = start();
		tick();
		assertNotNull(notifications.getNotification(2));
		tick();
		assertFalse(shadowOf(service).isStoppedBySelf());
		// The reminder keeps counting below zero after its push (0 to -2), and a missing game
		// neither blocks the push nor stops the service.
		assertTimers(3000, -2, 3, 3, 3, 3);
	}

	@Test
	public void pauseZeroesTimersAndNextStartPushesAll() {
		writeTimers(9000, 20, 30, 40, 50, 60);
		MyService paused = start();
		// Setting the static pause flag makes the next tick zero every timer and stop the service
		// without pushing.
		MyService.StopService = true;
		tick();
		assertTrue(shadowOf(paused).isStoppedBySelf());
		assertTimers(0, 0, 0, 0, 0, 0);
		assertEquals(0, notifications.size());

		start();
		// With all timers at zero, the first tick of a new instance pushes all six.
		tick();
		assertEquals(6, notifications.size());
	}

	@Test
	public void failingTickStopsServiceWithoutPush() {
		// A string under TimeInMilis makes reading it as an int fail. Reminder 0 would otherwise
		// push on this tick, so the empty notification list shows the failure ends the tick before
		// any push.
		prefs.edit().putString("TimeInMilis", "soon").putInt("ReminderCallDuration", 0).commit();
		MyService service = start();
		tick();
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(0, notifications.size());
	}
}
