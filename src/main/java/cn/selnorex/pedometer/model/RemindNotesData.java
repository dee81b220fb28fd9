/*
 * Serializable reminder row with public fields. The six-argument constructor leaves remind_id at
 * -1, which marks an unsaved reminder. The seven-argument constructor sets the stored id after all
 * the other fields.
 */
package cn.selnorex.pedometer.model;

import java.io.Serializable;

/**
 * 一条提醒 (tb_remind_notes)。remind_id 为 -1 表示尚未保存。
 */
public class RemindNotesData implements Serializable {
	private static final long serialVersionUID = 1L;

	public int remind_id = -1;
	public int remind_type;
	public String remind_text;
	public int remind_time_hours;
	public int remind_time_minutes;
	/** 7 个 '0'/'1' 字符 */
	public String remind_week;
	public int remind_set_ok;

	public RemindNotesData(int remind_type, String remind_text, int remind_time_hours, int remind_time_minutes,
			String remind_week, int remind_set_ok) {
		this.remind_type = remind_type;
		this.remind_text = remind_text;
		this.remind_time_hours = remind_time_hours;
		this.remind_time_minutes = remind_time_minutes;
		this.remind_week = remind_week;
		this.remind_set_ok = remind_set_ok;
	}

	public RemindNotesData(int remind_id, int remind_type, String remind_text, int remind_time_hours,
			int remind_time_minutes, String remind_week, int remind_set_ok) {
		// Delegating first keeps every field assignment in one place, and the id set afterwards
		// replaces the -1 default.
		this(remind_type, remind_text, remind_time_hours, remind_time_minutes, remind_week, remind_set_ok);
		this.remind_id = remind_id;
	}
}
