/*
 * Lets the user choose a seconds range, three on/off types with a seek bar value each, and apps to
 * exclude, then schedules a service through AlarmManager with those values as intent extras. The
 * settings are kept in SharedPreferences: onCreate and onResume load them, and onStop and a
 * successful setAlarm save them. The app list is built from the package manager, and items the
 * user unchecks become the excluded packages. setAlarm, releaseAlarm and onStop all refer to the
 * same PendingIntent, matched by action and request code.
 */
package com.synono.yosoro;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.synono.you.R;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
	private final static String TAG = "KotoriMain";

	/**
	 * Bounds of the seconds range that setAlarm accepts; 86400 seconds is one day.
	 */
	public static final int LIMIT_MIN_SECOND = 1;
	public static final int LIMIT_MAX_SECOND = 86400;
	public static final int DEFAULT_MIN_SECOND = 60;
	public static final int DEFAULT_MAX_SECOND = 3600;
	/**
	 * Seek bar progress values: 80 is used when nothing is saved, and setAlarm raises any bar
	 * below 10 up to 10 before sending it.
	 */
	public static final int WINDOW_DEFSIZE = 80;
	public static final int WINDOW_MINSIZE = 10;
	
	Button btnSetAlarm;
	Button btnReleaseAlarm;
	EditText txtMinSecond;
	EditText txtMaxSecond;
	CheckBox box1;
	CheckBox box2;
	CheckBox box3;
	SeekBar bar1;
	SeekBar bar2;
	SeekBar bar3;
	ListView listView;
	ListItemAdapter adapter;

	SharedPreferences pref;
	/**
	 * Excluded package names from the last loadPreferences call, split on '#';
	 * getLaunchableAppList reads it, so it must be loaded first.
	 */
	String[] savedPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// 起動時に説明ダイアログを表示
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				getResources().getString(R.string.startDescription))
				.setCancelable(false)
				.setTitle(getResources().getString(R.string.config))
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
		
		pref = getSharedPreferences("pref", MODE_PRIVATE);

		// 登録ボタン
		btnSetAlarm = (Button) findViewById(R.id.btn_register);
		btnSetAlarm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setAlarm(MainActivity.this);
			}
		});

		// 解除ボタン
		btnReleaseAlarm = (Button) findViewById(R.id.btn_unregister);
		btnReleaseAlarm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				releaseAlarm(MainActivity.this);
			}
		});

		// テキスト(最小秒)
		txtMinSecond = (EditText) findViewById(R.id.edit_minSec);

		// テキスト(最大秒)
		txtMaxSecond = (EditText) findViewById(R.id.edit_maxSec);

		// チェックボックス(1,2,3)
		box1 = (CheckBox) findViewById(R.id.checkBox1);
		box2 = (CheckBox) findViewById(R.id.checkBox2);
		box3 = (CheckBox) findViewById(R.id.checkBox3);

		// シークバー(1,2,3)
		bar1 = (SeekBar) findViewById(R.id.seekBar1);
		bar2 = (SeekBar) findViewById(R.id.seekBar2);
		bar3 = (SeekBar) findViewById(R.id.seekBar3);
		
		// Must come before getLaunchableAppList below, which iterates savedPref; with the order
		// reversed that array would still be null.
		loadPreferences();
		
		listView = (ListView)findViewById(R.id.list);
		adapter = new ListItemAdapter(
				this, getLaunchableAppList());

		listView.setAdapter(adapter);
	}
	
	@Override
	protected void onStop() {
        super.onStop();
        savePreferences();

        Intent serviceIntent = new Intent("com.synono.you.SERVICE");
		// With FLAG_NO_CREATE, getService returns null instead of creating an intent, so the log
		// prints true when no PendingIntent with this action and request code is live.
		PendingIntent pIntent = PendingIntent.getService(this, 0x455aba,
				serviceIntent, PendingIntent.FLAG_NO_CREATE);
		Log.d(TAG, String.valueOf(pIntent == null));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reapplies the saved checkboxes and seek bars each time the activity returns; the list
		// adapter built in onCreate is not rebuilt here.
		loadPreferences();
	}

	// アラーム登録
	private void setAlarm(Context context) {
		Log.i(TAG, "Set alarm");
		// With all three boxes unchecked the method does nothing: no alarm and no message.
		if (box1.isChecked() || box2.isChecked() || box3.isChecked()){
			
			 //シークバーのサイズが小さすぎる場合
			if (bar1.getProgress() < WINDOW_MINSIZE) {
				bar1.setProgress(WINDOW_MINSIZE);
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.setUnderMinSize), Toast.LENGTH_SHORT).show();
			}
			 //シークバーのサイズが小さすぎる場合
			if (bar2.getProgress() < WINDOW_MINSIZE) {
				bar2.setProgress(WINDOW_MINSIZE);
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.setUnderMinSize), Toast.LENGTH_SHORT).show();
			}
			 //シークバーのサイズが小さすぎる場合
			if (bar3.getProgress() < WINDOW_MINSIZE) {
				bar3.setProgress(WINDOW_MINSIZE);
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.setUnderMinSize), Toast.LENGTH_SHORT).show();
			}
			
			int min = 0;
			int max = 0;
			
			// 入力された秒数範囲が数値に変換できなかった場合
			try {
				// Empty or non-numeric text, or a value outside int range, throws and aborts
				// before anything is saved.
				min = Integer.parseInt(txtMinSecond.getText().toString());
				max = Integer.parseInt(txtMaxSecond.getText().toString());
			} catch (NumberFormatException e) {
				Toast.makeText(getApplicationContext(), 
						getResources().getString(R.string.needConfirmRange),
						Toast.LENGTH_LONG).show();
				return;
			}
			
			// 入力された秒数範囲が不正
			if (min > max) {
				Toast.makeText(getApplicationContext(), 
						getResources().getString(R.string.minCannotBiggerThanMax),
						Toast.LENGTH_LONG).show();
			} else if (min < LIMIT_MIN_SECOND) {
				txtMinSecond.setText(String.valueOf(LIMIT_MIN_SECOND));
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.minRangeIs),
						Toast.LENGTH_LONG).show();
			} else if(max > LIMIT_MAX_SECOND) {
				txtMaxSecond.setText(String.valueOf(LIMIT_MAX_SECOND));
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.maxRangeIs),
						Toast.LENGTH_LONG).show();
			}
			// 問題なければ登録
			else {
				
				savePreferences(); // 全設定を保存

				AlarmManager alarmManager = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);

				// The same action and request code 0x455aba are used in releaseAlarm and onStop,
				// so all three address one PendingIntent; FLAG_UPDATE_CURRENT replaces its extras
				// with these values.
				Intent intent = new Intent("com.synono.you.SERVICE");
				intent.putExtra("minSec", min);
				intent.putExtra("maxSec", max);
				// Unchecked list items are the packages to exclude.
				intent.putExtra("except", adapter.getUncheckedArray());
				intent.putExtra("checkType1", box1.isChecked());
				intent.putExtra("checkType2", box2.isChecked());
				intent.putExtra("checkType3", box3.isChecked());
				intent.putExtra("seekType1", bar1.getProgress());
				intent.putExtra("seekType2", bar2.getProgress());
				intent.putExtra("seekType3", bar3.getProgress());
				
				Log.d(TAG, "START " + box1.isChecked() + " " + box2.isChecked() + " " + box3.isChecked());

				PendingIntent pIntent = PendingIntent.getService(context, 0x455aba,
						intent, PendingIntent.FLAG_UPDATE_CURRENT);

				// Trigger time 0 on RTC lies in the past, so the alarm fires at once and starts
				// the service with the extras above.
				alarmManager.set(AlarmManager.RTC, 0, pIntent);
				
				String toastString;
				// For example, 30 and 30 gives the single-value message, while 30 and 90 gives the
				// range message.
				if(min == max){
					toastString = String.valueOf(min) + getResources().getString(R.string.minEqualMax);
				} else {
					toastString = String.valueOf(min) + getResources().getString(R.string.setRange01) + String.valueOf(max) + getResources().getString(R.string.setRange02);
				}
				
				Toast.makeText(getApplicationContext(), toastString, Toast.LENGTH_LONG).show();
			}
		}
	}

	// アラーム解除
	private void releaseAlarm(Context context) {
		Log.i(TAG, "Release alarm");

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent("com.synono.you.SERVICE");
		// Flags 0 returns the existing PendingIntent or creates a new one, so both cancels run
		// even when no alarm was set.
		PendingIntent pIntent = PendingIntent.getService(context, 0x455aba,
				intent, 0);
		alarmManager.cancel(pIntent);
		pIntent.cancel(); // Canselしてもオブジェクトが有効なのでpにcancel

		String toastString = getResources().getString(R.string.releaseAlarm);
		Toast.makeText(getApplicationContext(), toastString,
				Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Builds one ListItem per launcher activity, so an app with two launcher activities appears
	 * twice; an item starts checked unless its package name is in savedPref.
	 */
	private List<ListItem> getLaunchableAppList(){
		
		// インテントフィルタを作成
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		PackageManager pm = this.getPackageManager();

		// インテントフィルタにマッチするアプリの一覧取得 
		List<ResolveInfo> appList = pm.queryIntentActivities(intent, 0);
		
		List<ListItem> items = new ArrayList<ListItem>();
		for (ResolveInfo ri : appList) {
			String pName = ri.activityInfo.applicationInfo.packageName;
			String aName = String.valueOf ( ri.loadLabel(pm));
			Drawable icon = ri.loadIcon(pm);
			
			boolean isChecked = true;
			for (String s : savedPref){
				if(s.equals(pName)) {
					isChecked = false;
				}
			}
			items.add(new ListItem(icon, pName, aName, isChecked));
		}
		return items;
	}
	
	/**
	 * Same item rule as getLaunchableAppList, but over every installed application, including ones
	 * without a launcher entry.
	 */
	private List<ListItem> getAppList(){
		PackageManager pm = this.getPackageManager();
		List<ApplicationInfo> appList = pm.getInstalledApplications(0);
		List<ListItem> items = new ArrayList<ListItem>();
		for (ApplicationInfo ai : appList) {
			String aName = String.valueOf ( ai.loadLabel(pm));
			String pName = ai.packageName;
			Drawable icon = ai.loadIcon(pm);
			
			boolean isChecked = true;
			for (String s : savedPref){
				if(s.equals(pName)) {
					isChecked = false;
				}
			}
			items.add(new ListItem(icon, pName, aName, isChecked));
			
		}
		return items;
	}
	
	private void savePreferences(){
		SharedPreferences.Editor e =  pref.edit();
		// The adapter's unchecked packages are stored as one string, which loadPreferences splits
		// on '#'.
		e.putString("except", adapter.getUnchecked());
		e.putBoolean("checkType1", box1.isChecked());
		e.putBoolean("checkType2", box2.isChecked());
		e.putBoolean("checkType3", box3.isChecked());
		e.putInt("seekType1", bar1.getProgress());
		e.putInt("seekType2", bar2.getProgress());
		e.putInt("seekType3", bar3.getProgress());
		// commit writes synchronously, so the values are stored before setAlarm goes on to build
		// the intent.
		e.commit();
	}
	
	private void loadPreferences(){
		// With no saved value the default "none" gives a one-element array, so the loops over
		// savedPref still have an array to iterate.
		savedPref = pref.getString("except", "none").split("#");
		box1.setChecked(pref.getBoolean("checkType1", true));
		box2.setChecked(pref.getBoolean("checkType2", true));
		box3.setChecked(pref.getBoolean("checkType3", true));
		bar1.setProgress(pref.getInt("seekType1", WINDOW_DEFSIZE));
		bar2.setProgress(pref.getInt("seekType2", WINDOW_DEFSIZE));
		bar3.setProgress(pref.getInt("seekType3", WINDOW_DEFSIZE));
	}
}
