package com.synono.yosoro;

import android.graphics.drawable.Drawable;

// アプリ一覧の1行分(起動できるアプリ1つ)
public class ListItem {
	Drawable icon;
	String pName;
	String aName;
	boolean isChecked;

	public ListItem(Drawable icon, String pName, String aName, boolean isChecked) {
		this.icon = icon;
		this.pName = pName;
		this.aName = aName;
		this.isChecked = isChecked;
	}
}
