/*
 * Dispatches messages posted to the main screen's handler into updates of that activity's views,
 * its fields and the "setting" shared preferences; each message is keyed by a MainActivity
 * constant. The sleep flow runs as a chain. SYN_DEVICE_OK reads the stored auto-sleep switch,
 * saves or clears BEGIN_SLEEP_TIME_STAMP and queues SLEEP_MODE_ON or SLEEP_MODE_OFF. SLEEP_MODE_ON
 * then starts a one-second Timer whose MainActivitySleepTask refreshes the elapsed-time label. The
 * handler keeps no state of its own and works only through the activity it is built with.
 */
package cn.selnorex.pedometer.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import apps.utils.ConfigHelper;
import apps.utils.Logger;

import cn.selnorex.pedometer.service.SynBlueToothDataService;

class MainActivityHandler extends Handler {
    /**
     * Owning screen: every case reads or writes its fields directly, and MainActivitySleepTask
     * reaches the activity through this reference.
     */
    final MainActivity activity;

    MainActivityHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case MainActivity.REDRAW_BOUNDSTAUTS:
                activity.showBoundStatus(msg.arg1);
                break;
            case MainActivity.HIDDEN_DIALOG:
                // HIDDEN_DIALOG does nothing while no sync dialog has been created.
                if (activity.sync_prog_dialog != null) {
                    activity.sync_prog_dialog.dismiss();
                    break;
                }
				break;

            case MainActivity.GETSERVER_SPORTDATAOK:
            case MainActivity.GETSERVER_SLEEPDATAOK:
                Logger.i("MainActivity", "--->mHandler(): what = GETSERVER_SLEEPDATAOK");
                Logger.i("test-main", "getserver_sleepdataok refreshviewvalues");
                activity.reFreshViewValus();
                break;
            case MainActivity.SYN_DEVICE_FAIL:
            case MainActivity.SYN_DEVICE_TIMEOUT:
                // Stores the inverse of the toggle's current checked state under
                // AUTOSLEEP_SW_ITEM_KEY and clears needResponse, which SYN_SLEEPSW_OK also clears
                // on success.
                ConfigHelper.setSharePref(activity, "setting", "AUTOSLEEP_SW_ITEM_KEY", !activity.tgbt_sleep.isChecked());
                activity.getSleepSWStatus();
                activity.needResponse = false;
                break;
            case MainActivity.SLEEP_MODE_OFF:
                // Turns the switch off, stores that, hides the timer label and writes 0 as the
                // start time, so the next SLEEP_MODE_ON begins a fresh count.
                activity.tgbt_sleep.setChecked(false);
                ConfigHelper.setSharePref(activity, "setting", "AUTOSLEEP_SW_ITEM_KEY", activity.tgbt_sleep.isChecked());
                activity.tv_sleeptime.setVisibility(View.GONE);
                ConfigHelper.setSharePref(activity, "setting", "BEGIN_SLEEP_TIME_STAMP", 0L);
                break;
            case MainActivity.SLEEP_MODE_ON:
                activity.tgbt_sleep.setChecked(true);
                ConfigHelper.setSharePref(activity, "setting", "AUTOSLEEP_SW_ITEM_KEY", activity.tgbt_sleep.isChecked());
                activity.tv_sleeptime.setVisibility(View.VISIBLE);
                activity.beginTime = (Long) ConfigHelper.getSharePref(activity, "setting", "BEGIN_SLEEP_TIME_STAMP", ConfigHelper.DATA_LONG);
                Logger.i("MainActivity", "==>>beginTime: " + activity.beginTime);
                // Cases SLEEP_MODE_OFF and SYN_DEVICE_OK write 0 to clear the start. An existing start is kept, so
                // repeated messages do not restart the count.
                if (activity.beginTime == 0) {
                    activity.beginTime = System.currentTimeMillis();
                }
                ConfigHelper.setSharePref(activity, "setting", "BEGIN_SLEEP_TIME_STAMP", activity.beginTime);
                // Cancels any earlier Timer first; without this, each SLEEP_MODE_ON would add
                // another task ticking every second against the same label.
                if (activity.sleepTimer != null) {
                    activity.sleepTimer.cancel();
                    activity.sleepTimer = null;
                }
                activity.sleepTimer = new java.util.Timer();
                // The first tick runs at once (delay 0), then every 1000 ms on the Timer's own
                // thread.
                activity.sleepTimer.schedule(new MainActivitySleepTask(this), 0, 1000);
                break;
            case MainActivity.SYN_SLEEPSW_OK:
                activity.needResponse = false;
                ConfigHelper.setSharePref(activity, "setting", "AUTOSLEEP_SW_ITEM_KEY", activity.tgbt_sleep.isChecked());
                break;
            case MainActivity.SYN_DEVICE_OK:
                // The stored switch decides what follows: true keeps the current beginTime and
                // ends in SLEEP_MODE_ON, while false writes 0 and ends in SLEEP_MODE_OFF.
                boolean is_sleepON = (Boolean) ConfigHelper.getSharePref(activity, "setting", "AUTOSLEEP_SW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
                if (is_sleepON) {
                    ConfigHelper.setSharePref(activity, "setting", "BEGIN_SLEEP_TIME_STAMP", activity.beginTime);
                } else {
                    ConfigHelper.setSharePref(activity, "setting", "BEGIN_SLEEP_TIME_STAMP", 0L);
                }
                // Goes through the activity's mHandler rather than being handled inline, so the
                // switch update runs as a separate message after this one returns.
                activity.mHandler.sendEmptyMessage(is_sleepON ? MainActivity.SLEEP_MODE_ON : MainActivity.SLEEP_MODE_OFF);
                break;
            case MainActivity.SYN_NOW:
                // startService starts the sync service, or delivers this intent to it if it is
                // already running.
                Intent intent = new Intent(activity.getApplicationContext(), SynBlueToothDataService.class);
                Logger.d("MainActivity", "Start  SynBlueData Service");
                activity.startService(intent);
                break;
            default:
                break;
        }
    }
}
