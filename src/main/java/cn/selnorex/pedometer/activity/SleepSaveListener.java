package cn.selnorex.pedometer.activity;

import android.content.DialogInterface;

import apps.utils.ConfigHelper;

/**
 * Stores the auto sleep checkbox state under "AUTOSLEEP_KEY" in "setting", then sends that same
 * state to the device.
 */
class SleepSaveListener implements android.content.DialogInterface.OnClickListener {

	final AdvancedActivity$4 listener;

	SleepSaveListener(AdvancedActivity$4 listener) {
        super();
        this.listener = listener;
    }

	@Override
	public void onClick(DialogInterface dialog, int id) {
		ConfigHelper.setSharePref(listener.activity,
				"setting", "AUTOSLEEP_KEY",
				listener.activity.cbxSleepSW.isChecked());
		listener.activity.setAutoSleepToDevice(listener.activity.cbxSleepSW.isChecked());
	}
}
