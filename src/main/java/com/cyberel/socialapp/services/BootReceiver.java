/*
 * Starts the app's services through ServiceManager on any broadcast it receives, calling start and
 * then startSinch.
 */
package com.cyberel.socialapp.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ServiceManager.start(context);
        ServiceManager.startSinch(context);
    }
}
