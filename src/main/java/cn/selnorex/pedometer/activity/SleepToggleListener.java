package cn.selnorex.pedometer.activity;

import android.content.DialogInterface;

/**
 * Sets the auto sleep switch to the opposite of the checkbox's current state.
 */
class SleepToggleListener implements android.content.DialogInterface.OnClickListener {

	final AdvancedActivity$4 listener;

    SleepToggleListener(AdvancedActivity$4 listener) {
        super();
        this.listener = listener;
    }

	@Override
	public void onClick(DialogInterface dialog, int id) {
		listener.activity.setAutoSleepSw(!listener.activity.cbxSleepSW.isChecked());
	}
}
