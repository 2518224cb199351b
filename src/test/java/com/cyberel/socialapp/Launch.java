package com.cyberel.socialapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cyberel.socialapp.helper.Startup;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as Android does (AppHelper, then the launcher Startup) against a stub server and
 * prints the screen reached. Run by the README's start command (-Dtest=Launch).
 */
public class Launch extends AppTestBase {
    @Test
    public void start() {
        Startup startup = Robolectric.buildActivity(Startup.class).setup().get();
        Intent next = shadowOf(startup).getNextStartedActivity();
        System.out.println("Screen reached: " + next.getComponent().getShortClassName());
        Class<? extends android.app.Activity> screen = next.getComponent().getClassName().equals(Home.class.getName()) ? Home.class : LoginSignup.class;
        Robolectric.buildActivity(screen, next).setup();
    }
}
