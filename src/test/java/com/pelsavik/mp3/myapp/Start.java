/*
 * A runnable demonstration rather than a check: it asserts nothing and writes to standard output
 * what the launcher screen shows. Each pass of the loop builds a fresh Host and activity.
 */
package com.pelsavik.mp3.myapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in its host, Robolectric, which stands in for a device: launches the manifest's
 * launcher activity, does the host's part for the services it starts, and prints the track
 * titles of the grid. Twice, as a first start and a later one. Run with mvn test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Both passes share one application and its files, so the second pass starts from whatever
        // the first one left behind.
        for (int run = 1; run <= 2; ++run) {
            Host host = new Host();
            host.bindCache();
            // The launcher activity is found through the package manager, and its class is loaded
            // by name from the intent's component.
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
            // Services that the activity started during setup run only here, after the activity is
            // already up.
            host.runStartedServices();
            // Assumes the content view's first child is the RecyclerView and its children are
            // TextViews; any other layout throws ClassCastException.
            RecyclerView grid = (RecyclerView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
            System.out.println("Start " + run + " (playlist " + PlaylistManager.getStatus(controller.get()) + "):");
            for (int i = 0; i < grid.getChildCount(); ++i)
                System.out.println("  " + ((TextView) grid.getChildAt(i)).getText());
            // Tears the activity down fully before the next pass starts.
            controller.pause().stop().destroy();
        }
    }
}
