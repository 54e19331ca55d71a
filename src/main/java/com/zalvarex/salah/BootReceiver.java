package com.zalvarex.salah;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Reboot: AlarmManager alarms are cleared, so re-arm the schedule. */
public class BootReceiver extends BroadcastReceiver {
    /**
     * The action is not checked, so any broadcast routed here re-arms the schedule.
     */
    @Override public void onReceive(Context c, Intent i) { Scheduler.arm(c); }
}
