/*
 * Feeds a list view of reminders, one row per RemindNotesData, in two modes chosen by
 * showDelButton. In normal mode each row shows an on/off toggle. In delete mode it shows a delete
 * button and an arrow instead. getView reuses row views through a Holder kept in the view tag. It
 * fills each row with a type icon, a zero-padded time, weekday names decoded from a
 * seven-character flag string and the toggle state. Clicks go to listeners passed in by the
 * caller, which find the clicked reminder through the tag on the view.
 */
package cn.selnorex.pedometer.service;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.selnorex.pedometer.model.RemindNotesData;
import cn.l11.selnorex.pedometer.activity.R;

import java.util.ArrayList;
import java.util.List;

public class RemindNotesAdapter extends BaseAdapter {
	private static final String TAG = "RemindNotesAdapter";
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Attached to every row. The listener reads the row's RemindNotesData from the clicked view's
	 * tag.
	 */
	private OnClickListener delItemClicked, itemToggleButtonClicked;
	private List<RemindNotesData> mRemindNotesDataList = new ArrayList<RemindNotesData>();
	/**
	 * Reassigned on each getView call for the row being bound.
	 */
	private Holder holder = null;
	private boolean showDelButton = false;

	public RemindNotesAdapter(Context context, List<RemindNotesData> mRemindNotesDataList, OnClickListener delItemClicked,
			OnClickListener itemToggleButtonClicked, boolean isDelButton) {
		this.context = context;
		this.mRemindNotesDataList = mRemindNotesDataList;
		this.inflater = LayoutInflater.from(context);
		this.showDelButton = isDelButton;
		this.delItemClicked = delItemClicked;
		this.itemToggleButtonClicked = itemToggleButtonClicked;
	}

	/**
	 * Takes effect on rows bound after this call; rows already on screen keep their mode until
	 * they are redrawn.
	 */
	public void setRemindNotesAdapterDelButton(boolean isDelButton) {
		this.showDelButton = isDelButton;
	}

	/**
	 * Swaps the list reference only. A null list makes getCount return 0.
	 */
	public void setRemindNotesDataList(List<RemindNotesData> mRemindNotesDataList) {
		this.mRemindNotesDataList = mRemindNotesDataList;
	}

	@Override
	public int getCount() {
		return this.mRemindNotesDataList != null ? this.mRemindNotesDataList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null when the list is null or empty. Otherwise position must be inside the list.
		return (mRemindNotesDataList != null) && (mRemindNotesDataList.size() > 0) ? mRemindNotesDataList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Uses remind_id as the row id and falls back to 0 when there is no data.
		return ((mRemindNotesDataList != null) && (mRemindNotesDataList.size() != 0)) ? mRemindNotesDataList.get(position).remind_id : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RemindNotesData mData = (RemindNotesData) getItem(position);
		// A new row builds its Holder once and stores it in the tag; a recycled row reads the
		// Holder back, so every field below must be set again for each reminder.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.remind_notes_item_view, null);
			holder = new Holder();
			holder.imagebutton_del = (ImageButton) convertView.findViewById(R.id.imagebutton_del);
			holder.imageview_pic = (ImageView) convertView.findViewById(R.id.imageview_pic);
			holder.togglebutton = (ToggleButton) convertView.findViewById(R.id.togglebutton);
			holder.imageview_next = (ImageView) convertView.findViewById(R.id.imageview_next);
			holder.textview_remind_time = (TextView) convertView.findViewById(R.id.textview_remind_time);
			holder.textview_remind_week = (TextView) convertView.findViewById(R.id.textview_remind_week);
			holder.btn_del = (Button) convertView.findViewById(R.id.btn_del);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// btn_del is hidden in both modes. Delete mode swaps the toggle for the delete image and
		// the arrow.
		if (!this.showDelButton) {
			holder.btn_del.setVisibility(View.GONE);
			holder.imagebutton_del.setVisibility(View.GONE);
			holder.togglebutton.setVisibility(View.VISIBLE);
			holder.imageview_next.setVisibility(View.GONE);
		} else {
			holder.btn_del.setVisibility(View.GONE);
			holder.imagebutton_del.setImageResource(R.drawable.btn_del_on);
			holder.imagebutton_del.setVisibility(View.VISIBLE);
			holder.togglebutton.setVisibility(View.GONE);
			holder.imageview_next.setVisibility(View.VISIBLE);
		}
		if (mData != null) {
			// Tagging both clickable views with this row's data tells the shared listeners which
			// reminder was clicked.
			holder.imagebutton_del.setTag(mData);
			holder.imagebutton_del.setOnClickListener(delItemClicked);
			holder.togglebutton.setTag(mData);
			holder.togglebutton.setOnClickListener(itemToggleButtonClicked);

			// Types 1 to 5 have their own icons. Any other value, including 0, gets the custom
			// icon.
			if (mData.remind_type == 1) {
				holder.imageview_pic.setImageResource(R.drawable.remind_item_sport); // 运动
			} else if (mData.remind_type == 2) {
				holder.imageview_pic.setImageResource(R.drawable.remind_item_sleep); // 睡觉
			} else if (mData.remind_type == 3) {
				holder.imageview_pic.setImageResource(R.drawable.remind_item_eat); // 吃饭
			} else if (mData.remind_type == 4) {
				holder.imageview_pic.setImageResource(R.drawable.remind_item_medicine); // 吃药
			} else if (mData.remind_type == 5) {
				holder.imageview_pic.setImageResource(R.drawable.remind_item_wakeup); // 起床
			} else {
				holder.imageview_pic.setImageResource(R.drawable.remind_item_defined); // 自定义
			}
			String strTime = "";
			// Pads single digits only: 7 h 5 min becomes "07:05", 12 h 30 min becomes "12:30".
			if (mData.remind_time_hours >= 0 && mData.remind_time_hours < 10) {
				strTime = "0" + mData.remind_time_hours;
			} else {
				strTime = mData.remind_time_hours + "";
			}
			if (mData.remind_time_minutes >= 0 && mData.remind_time_minutes < 10) {
				strTime = strTime + ":0" + mData.remind_time_minutes;
			} else {
				strTime = strTime + ":" + mData.remind_time_minutes;
			}
			holder.textview_remind_time.setText(strTime);
			StringBuffer strWeek = new StringBuffer();
			// Only the first seven characters after trimming are read, in reverse: index 6 is
			// Monday and index 0 is Sunday. For example, "0000011" shows Monday and Tuesday. If
			// the string is shorter or null, the week text is left empty.
			if (mData.remind_week != null && mData.remind_week.trim().length() >= 7) {
				// Seven ones show the every-day text in place of the seven names.
				if (mData.remind_week.trim().equals("1111111")) { // 星期全选
					strWeek.append(this.context.getString(R.string.every_day));
				} else {
					if (mData.remind_week.trim().substring(6, 7).equals("1")) {
						strWeek.append(this.context.getString(R.string.monday));
					}
					if (mData.remind_week.trim().substring(5, 6).equals("1")) {
						// Each day after Monday is prefixed with a space, so a week without Monday
						// starts with a space.
						strWeek.append(" " + this.context.getString(R.string.tuesday));
					}
					if (mData.remind_week.trim().substring(4, 5).equals("1")) {
						strWeek.append(" " + this.context.getString(R.string.wednesday));
					}
					if (mData.remind_week.trim().substring(3, 4).equals("1")) {
						strWeek.append(" " + this.context.getString(R.string.thursday));
					}
					if (mData.remind_week.trim().substring(2, 3).equals("1")) {
						strWeek.append(" " + this.context.getString(R.string.friday));
					}
					if (mData.remind_week.trim().substring(1, 2).equals("1")) {
						strWeek.append(" " + this.context.getString(R.string.saturday));
					}
					if (mData.remind_week.trim().substring(0, 1).equals("1")) {
						strWeek.append(" " + this.context.getString(R.string.sunday));
					}
				}
			}
			// The trim removes that leading space, so "0000110" gives the Tuesday and Wednesday
			// names with no space in front.
			holder.textview_remind_week.setText(strWeek.toString().trim());
			// Only 1 counts as on; any other value shows the toggle off.
			if (mData.remind_set_ok == 1) {
				holder.togglebutton.setChecked(true);
			} else {
				holder.togglebutton.setChecked(false);
			}

		}
		return convertView;
	}

	static class Holder {
		ImageButton imagebutton_del;
		ImageView imageview_pic;
		TextView textview_remind_week, textview_remind_time;
		ToggleButton togglebutton;
		ImageView imageview_next;
		Button btn_del;
	}
}
