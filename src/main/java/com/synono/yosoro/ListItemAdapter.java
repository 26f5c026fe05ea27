package com.synono.yosoro;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.synono.you.R;

import java.util.ArrayList;
import java.util.List;

public class ListItemAdapter extends ArrayAdapter<ListItem> {
	private LayoutInflater inflater;

	public ListItemAdapter(Context context, List<ListItem> items) {
		super(context, 0, items);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item, parent, false);
		}
		final ListItem item = getItem(position);
		((ImageView) convertView.findViewById(R.id.listItem_icon)).setImageDrawable(item.icon);
		((TextView) convertView.findViewById(R.id.listItem_name)).setText(item.aName);

		// チェックの変更をアイテムに反映
		CheckBox check = (CheckBox) convertView.findViewById(R.id.listItem_check);
		check.setChecked(item.isChecked);
		check.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				item.isChecked = ((CheckBox) v).isChecked();
			}
		});
		return convertView;
	}

	// チェックを外したアプリのパッケージ名を '#' でつないで返す
	public String getUnchecked() {
		return TextUtils.join("#", getUncheckedArray());
	}

	// チェックを外したアプリのパッケージ名の配列
	public String[] getUncheckedArray() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < getCount(); i++) {
			if (!getItem(i).isChecked) {
				names.add(getItem(i).pName);
			}
		}
		return names.toArray(new String[names.size()]);
	}
}
