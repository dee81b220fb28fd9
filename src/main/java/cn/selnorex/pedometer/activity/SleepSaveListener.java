/*
 * Dialog button handler that saves the AdvancedActivity checkbox state under AUTOSLEEP_KEY in the
 * "setting" preferences, then sends the same value to the device through setAutoSleepToDevice.
 */
package cn.selnorex.pedometer.activity;

import android.content.DialogInterface;

import apps.utils.ConfigHelper;

class SleepSaveListener implements android.content.DialogInterface.OnClickListener {

	final AdvancedActivity activity;

	SleepSaveListener(AdvancedActivity activity) {
        super();
        this.activity = activity;
    }

	@Override
	public void onClick(DialogInterface dialog, int id) {
		ConfigHelper.setSharePref(activity,
				"setting", "AUTOSLEEP_KEY",
				activity.cbxSleepSW.isChecked());
		activity.setAutoSleepToDevice(activity.cbxSleepSW.isChecked());
	}
}
