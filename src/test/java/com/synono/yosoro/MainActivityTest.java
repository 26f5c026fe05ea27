package com.synono.yosoro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import com.synono.you.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String SELF = "com.synono.you";
	static final String OTHER = "com.example.other";

	// アプリ自身のほかに起動できるアプリをもう1つ入れる
	@Before
	public void addOtherApp() {
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.applicationInfo = new ApplicationInfo();
		ri.activityInfo.applicationInfo.packageName = OTHER;
		ri.nonLocalizedLabel = "Other";
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(context().getPackageManager()).addResolveInfoForIntent(launcher, ri);
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	// マニフェストのランチャーとして起動
	static ActivityController<MainActivity> open() {
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(SELF);
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, launch).setup();
	}

	static ListItem item(MainActivity activity, String pName) {
		for (int i = 0; i < activity.adapter.getCount(); i++) {
			if (activity.adapter.getItem(i).pName.equals(pName)) {
				return activity.adapter.getItem(i);
			}
		}
		throw new AssertionError(pName);
	}

	// アプリ一覧の行のビュー
	static View row(MainActivity activity, String pName) {
		return activity.adapter.getView(activity.adapter.getPosition(item(activity, pName)), null, activity.listView);
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void openShowsDescriptionAndApps() {
		context().getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("except", OTHER).commit();
		MainActivity activity = open().get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.startDescription), shadowOf(dialog).getMessage());
		assertEquals(activity.getString(R.string.config), shadowOf(dialog).getTitle());
		assertFalse(shadowOf(dialog).isCancelable());

		assertEquals(2, activity.adapter.getCount());
		assertTrue(item(activity, SELF).isChecked);
		assertFalse(item(activity, OTHER).isChecked);
		assertEquals("Other", ((TextView) row(activity, OTHER).findViewById(R.id.listItem_name)).getText().toString());
	}

	@Test
	public void registerSetsAlarmForService() {
		MainActivity activity = open().get();
		activity.bar2.setProgress(30);
		row(activity, OTHER).findViewById(R.id.listItem_check).performClick();
		activity.btnSetAlarm.performClick();

		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		assertEquals(0, alarm.triggerAtTime);
		assertEquals(0x455aba, shadowOf(alarm.operation).getRequestCode());
		Intent sent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("com.synono.you.SERVICE", sent.getAction());
		assertEquals(60, sent.getIntExtra("minSec", 0));
		assertArrayEquals(new String[] { OTHER }, sent.getStringArrayExtra("except"));
		assertEquals(30, sent.getIntExtra("seekType2", 0));
		assertEquals("60" + activity.getString(R.string.setRange01) + "3600" + activity.getString(R.string.setRange02),
				ShadowToast.getTextOfLatestToast());
	}

	private void register(MainActivity activity, String min, String max, int message) {
		activity.txtMinSecond.setText(min);
		activity.txtMaxSecond.setText(max);
		activity.btnSetAlarm.performClick();
		assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void registerChecksInput() {
		MainActivity activity = open().get();
		activity.box1.setChecked(false);
		activity.box2.setChecked(false);
		activity.box3.setChecked(false);
		activity.btnSetAlarm.performClick();
		assertNull(ShadowToast.getLatestToast());

		activity.box3.setChecked(true);
		activity.bar1.setProgress(5);
		register(activity, "x", "10", R.string.needConfirmRange);
		assertEquals(MainActivity.WINDOW_MINSIZE, activity.bar1.getProgress());
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.setUnderMinSize)));
		register(activity, "11", "10", R.string.minCannotBiggerThanMax);
		register(activity, "0", "10", R.string.minRangeIs);
		assertEquals("1", activity.txtMinSecond.getText().toString());
		register(activity, "1", "90000", R.string.maxRangeIs);
		assertEquals("86400", activity.txtMaxSecond.getText().toString());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void releaseCancelsAlarm() {
		MainActivity activity = open().get();
		activity.btnSetAlarm.performClick();
		PendingIntent pIntent = alarms().peekNextScheduledAlarm().operation;
		activity.btnReleaseAlarm.performClick();

		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertTrue(shadowOf(pIntent).isCanceled());
		assertEquals(activity.getString(R.string.releaseAlarm), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsKeptAfterLeaving() {
		ActivityController<MainActivity> controller = open();
		MainActivity activity = controller.get();
		activity.box2.setChecked(false);
		activity.bar3.setProgress(42);
		row(activity, OTHER).findViewById(R.id.listItem_check).performClick();
		controller.pause().stop();

		MainActivity again = open().get();
		assertTrue(again.box1.isChecked());
		assertFalse(again.box2.isChecked());
		assertEquals(42, again.bar3.getProgress());
		assertTrue(item(again, SELF).isChecked);
		assertFalse(item(again, OTHER).isChecked);
	}
}
