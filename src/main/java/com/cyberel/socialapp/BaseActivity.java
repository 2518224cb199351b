/*
 * Binds the voice service when the screen is created and unbinds it when the screen is destroyed.
 * The binder is kept, cast to the service interface, in a field that is set on connect and cleared
 * on disconnect. Subclasses react through the no-argument hooks. Because binding is asynchronous,
 * getSinchServiceInterface() returns null until onServiceConnected has run.
 */
package com.cyberel.socialapp;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import com.cyberel.socialapp.services.VoiceService;

/**
 * Base of the screens that place or show calls: binds VoiceService for as long as the screen
 * lives and hands its interface to the subclass once connected.
 */
public abstract class BaseActivity extends AppCompatActivity implements ServiceConnection {
    private VoiceService.SinchServiceInterface mSinchServiceInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BIND_AUTO_CREATE starts the service if needed; the connection callback comes later, so
        // the field is still null when onCreate returns.
        bindService(new Intent(this, VoiceService.class), this, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Unbinding here pairs with the bind in onCreate; skipping it leaks the connection.
        unbindService(this);
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        mSinchServiceInterface = (VoiceService.SinchServiceInterface) iBinder;
        onServiceConnected();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        mSinchServiceInterface = null;
        onServiceDisconnected();
    }

    protected void onServiceConnected() {
    }

    protected void onServiceDisconnected() {
    }

    protected VoiceService.SinchServiceInterface getSinchServiceInterface() {
        return mSinchServiceInterface;
    }
}
