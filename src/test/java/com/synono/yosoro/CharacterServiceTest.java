package com.synono.yosoro;

import static com.synono.yosoro.MainActivityTest.OTHER;
import static com.synono.yosoro.MainActivityTest.alarms;
import static com.synono.yosoro.MainActivityTest.row;
import static com.synono.yosoro.MainActivityTest.context;
import static com.synono.yosoro.MainActivityTest.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.synono.you.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CharacterServiceTest {
	@Before
	public void addOtherApp() {
		new MainActivityTest().addOtherApp();
	}

	// 曜だけ、大きさ50、5〜10秒、OTHER を除外して登録した画面
	private MainActivity register() {
		MainActivity activity = open().get();
		activity.box2.setChecked(false);
		activity.box3.setChecked(false);
		activity.bar1.setProgress(50);
		activity.txtMinSecond.setText("5");
		activity.txtMaxSecond.setText("10");
		row(activity, OTHER).findViewById(R.id.listItem_check).performClick();
		activity.btnSetAlarm.performClick();
		return activity;
	}

	// アラームの PendingIntent が持つインテントでサービスを起動する(ホストの役)
	private void fireAlarm() {
		Intent intent = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(CharacterService.class.getName(),
				context().getPackageManager().resolveService(intent, 0).serviceInfo.name);
		Robolectric.buildService(CharacterService.class, intent).create().startCommand(0, 1);
	}

	// 画面とダイアログを除いた、キャラクターのウィンドウ
	private static List<ImageView> windows() {
		List<ImageView> views = new ArrayList<ImageView>();
		for (View view : ((ShadowWindowManagerImpl) shadowOf((WindowManager) context().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			if (view instanceof ImageView) {
				views.add((ImageView) view);
			}
		}
		return views;
	}

	// 起動の前後の時刻から5〜10秒後に同じ設定で登録し直されている
	private static void assertRearmed(long before) {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertTrue(alarm.triggerAtTime >= before + 5000
				&& alarm.triggerAtTime <= System.currentTimeMillis() + 10000);
		Intent next = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(5, next.getIntExtra("minSec", 0));
		assertArrayEquals(new String[] { OTHER }, next.getStringArrayExtra("except"));
	}

	@Test
	public void alarmStartShowsCharacter() {
		register();
		long now = System.currentTimeMillis();
		fireAlarm();
		assertRearmed(now);

		assertEquals(1, windows().size());
		ImageView view = windows().get(0);
		assertEquals(R.drawable.you_animation, shadowOf(view.getDrawable()).getCreatedFromResId());
		int side = context().getResources().getDisplayMetrics().widthPixels * 50 / 100;
		assertEquals(side, view.getLayoutParams().width);
		assertEquals(side, view.getLayoutParams().height);

		ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
		assertEquals(R.drawable.you_animation_reverse, shadowOf(view.getDrawable()).getCreatedFromResId());
		assertEquals(1, windows().size());
		ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
		assertTrue(windows().isEmpty());
	}

	@Test
	public void excludedAppShowsNothing() {
		register();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(OTHER, OTHER + ".Main");
		shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
		long now = System.currentTimeMillis();
		fireAlarm();

		assertTrue(windows().isEmpty());
		assertRearmed(now);
	}

	@Test
	public void releaseAfterStartLeavesNoAlarm() {
		MainActivity activity = register();
		fireAlarm();
		activity.btnReleaseAlarm.performClick();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}
}
