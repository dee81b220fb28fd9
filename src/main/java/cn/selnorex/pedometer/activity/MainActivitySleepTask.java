/*
 * Timer task that computes elapsed sleep time off the main thread and posts the label update to
 * the activity's mHandler, which sets the text.
 */
package cn.selnorex.pedometer.activity;

import java.util.Date;
import java.util.TimerTask;

class MainActivitySleepTask extends TimerTask {

    final MainActivityHandler handler;

    MainActivitySleepTask(MainActivityHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.activity.pastTime = System.currentTimeMillis() - handler.activity.beginTime;
        handler.activity.mHandler.post(new Runnable() {

            // E.g. a pastTime of 3,723,000 ms gives 1 hr and (3,723,000 − 3,600,000) / 60,000 = 2
            // min by integer division; the seconds come from secondFormat.
            @Override
            public void run() {
                // elapsed sleep time shown as hours, minutes and seconds
                handler.activity.tv_sleeptime.setText((handler.activity.pastTime / 60 / 60 / 1000) + "hr " + ((handler.activity.pastTime - handler.activity.pastTime / 3600 / 1000 * 3600 * 1000) / 60000) + "min " + handler.activity.secondFormat.format(new Date(handler.activity.pastTime)) + "s ");
            }
        });
    }
}
