package com.pelsavik.mp3.myapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part that Robolectric leaves out: builds each service the app starts, hands it the
 * intent, lets its worker finish and idles the main looper. AudioCacheService is made ready for
 * bindService.
 */
final class Host {
    final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    final Map<Class<?>, Service> running = new HashMap<>();

    /**
     * Robolectric records this intent of bindService among the started services: it starts nothing.
     */
    final Intent bindIntent = new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class);

    AudioCacheService bindCache() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        application.setComponentNameAndServiceForBindService(bindIntent.getComponent(), service.onBind(null));
        running.put(AudioCacheService.class, service);
        return service;
    }

    /**
     * Runs every service started so far, and those that they start, until none is left.
     */
    void runStartedServices() throws Exception {
        for (Intent intent; (intent = next()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (intent.filterEquals(bindIntent)) {
                continue;
            } else if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            } else if (running.containsKey(type)) {
                running.get(type).onStartCommand(intent, 0, 1);
            } else {
                running.put(type, Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1).get());
            }
        }
        idle();
    }

    private Intent next() {
        idle();
        return application.getNextStartedService();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
