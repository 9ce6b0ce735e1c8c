package com.welbelix.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/** A titled list of items with icons; a tap reports the item's index. */
public class MMAlert {
	public static class ItemType {
		public String item;
		public int iconId;
	}

	public enum ActionSheetStyle {
		ACTIONSHEET_STYLE_ICON
	}

	public interface OnAlertSelectId {
		void onClick(int whichButton);
	}

	public static ItemType newItemType() {
		return new ItemType();
	}

	public static Dialog showAlert(Context context, String title, final ActionSheetStyle style, ItemType[] items,
			DialogInterface.OnCancelListener cancelListener, final OnAlertSelectId alertDo) {
		final int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		ArrayAdapter<ItemType> adapter = new ArrayAdapter<ItemType>(context, android.R.layout.select_dialog_item, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = (TextView) super.getView(position, convertView, parent);
				ItemType it = getItem(position);
				tv.setText(it.item);
				int icon = style == ActionSheetStyle.ACTIONSHEET_STYLE_ICON ? it.iconId : 0;
				tv.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
				tv.setCompoundDrawablePadding(padding);
				return tv;
			}
		};
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (alertDo != null) alertDo.onClick(which);
					}
				})
				.create();
		if (cancelListener != null) dialog.setOnCancelListener(cancelListener);
		dialog.show();
		return dialog;
	}
}
