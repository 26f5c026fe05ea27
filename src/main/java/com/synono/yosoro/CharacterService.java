package com.synono.yosoro;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.view.WindowManager;
import android.widget.ImageView;

import com.synono.you.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

// アラームで起動され、キャラクターを画面に表示して次のアラームを登録するサービス
public class CharacterService extends Service {
	private static final int[][] ANIMATIONS = {
			{ R.drawable.you_animation, R.drawable.you_animation_reverse },
			{ R.drawable.yohane_animation, R.drawable.yohane_animation_reverse },
			{ R.drawable.dia_animation, R.drawable.dia_animation_reverse } };

	private Random random = new Random();
	private Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// 設定を読む
		int min = intent.getIntExtra("minSec", MainActivity.DEFAULT_MIN_SECOND);
		int max = intent.getIntExtra("maxSec", MainActivity.DEFAULT_MAX_SECOND);
		String[] except = intent.getStringArrayExtra("except");

		// 次のアラームを同じ PendingIntent で登録
		Intent next = new Intent("com.synono.you.SERVICE");
		next.putExtras(intent);
		PendingIntent pIntent = PendingIntent.getService(this, 0x455aba,
				next, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis()
				+ (min + random.nextInt(max - min + 1)) * 1000L, pIntent);

		// 除外アプリが前面にあるときは表示しない
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
		if (except != null && !tasks.isEmpty()) {
			String top = tasks.get(0).topActivity.getPackageName();
			for (String s : except) {
				if (s.equals(top)) {
					stopSelf(startId);
					return START_NOT_STICKY;
				}
			}
		}

		// チェックされた種類から1つ選ぶ
		List<Integer> types = new ArrayList<Integer>();
		for (int i = 1; i <= ANIMATIONS.length; i++) {
			if (intent.getBooleanExtra("checkType" + i, true)) {
				types.add(i);
			}
		}
		int type = types.get(random.nextInt(types.size()));
		int size = getResources().getDisplayMetrics().widthPixels
				* intent.getIntExtra("seekType" + type, MainActivity.WINDOW_DEFSIZE) / 100;

		// 重ね合わせウィンドウでアニメーションを表示
		final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final ImageView view = new ImageView(this);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		windowManager.addView(view, params);
		final int reverse = ANIMATIONS[type - 1][1];
		handler.postDelayed(new Runnable() {
			public void run() {
				// 逆再生が終わったらウィンドウを消す
				handler.postDelayed(new Runnable() {
					public void run() {
						windowManager.removeView(view);
						stopSelf(startId);
					}
				}, play(view, reverse));
			}
		}, play(view, ANIMATIONS[type - 1][0]));
		return START_NOT_STICKY;
	}

	// アニメーションを再生し、その長さ(ミリ秒)を返す
	private long play(ImageView view, int resId) {
		view.setImageResource(resId);
		AnimationDrawable animation = (AnimationDrawable) view.getDrawable();
		animation.start();
		long duration = 0;
		for (int i = 0; i < animation.getNumberOfFrames(); i++) {
			duration += animation.getDuration(i);
		}
		return duration;
	}
}
