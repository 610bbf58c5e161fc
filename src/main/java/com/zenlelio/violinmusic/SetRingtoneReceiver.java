/*
 * Matches the two result actions that SetRingtoneService broadcasts under its PREFIX: RINGTONE_SET
 * once the default sound has been changed, and ERROR when no sound was stored. The sender adds the
 * default category to both.
 */
package com.zenlelio.violinmusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the result broadcasts of the ringtone service.
 */
public class SetRingtoneReceiver extends BroadcastReceiver {
    final Audio128564 activity;
    public SetRingtoneReceiver(Audio128564 activity) {
        this.activity = activity;
    }

    /**
     * Registered in onStart and unregistered in onStop. The action is read, but no branch acts on
     * it.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Neither result needs handling here.
        if ("com.zenlelio.violinmusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.zenlelio.violinmusic.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
