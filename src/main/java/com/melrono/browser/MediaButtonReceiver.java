/*
 * Receives media button broadcasts and, when a key is released, passes that key's hardware scan
 * code to the running activity's eventDisplay.
 */
package com.melrono.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

public class MediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event==null) return;
       	Log.d("kvt", " "+event.getAction()+" "+ event.getScanCode() +" "+event.getFlags());
       	// Key-down events are ignored, so each button press leads to one call.
       	if (event.getAction() == KeyEvent.ACTION_UP) {
       		MainActivity a = MainActivity.getActivity();
       		if (a!=null)
       			a.eventDisplay( event.getScanCode() );
       	}
    }
}
