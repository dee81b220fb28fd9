/*
 * Dialog button handler that passes the inverse of the activity's current sleep checkbox state to
 * setAutoSleepSw.
 */
package cn.selnorex.pedometer.activity;

import android.content.DialogInterface;

class SleepToggleListener implements android.content.DialogInterface.OnClickListener {

	final AdvancedActivity activity;

    SleepToggleListener(AdvancedActivity activity) {
        super();
        this.activity = activity;
    }

	@Override
	public void onClick(DialogInterface dialog, int id) {
		activity.setAutoSleepSw(!activity.cbxSleepSW.isChecked());
	}
}
