/*
 * Tests drive services through one Host per simulated process: bindCache comes first, then
 * runStartedServices after each step that starts an intent, looping idle, start and finish until
 * no started intent is left. running maps each service class to its controller, so repeated
 * intents reach the same instance until finish ends an IntentService. record registers with the
 * LocalBroadcastManager of this Host, so a recorder made for an earlier Host stops receiving once
 * a new Host resets that instance.
 */
package com.pelsavik.mp3.myapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part that Robolectric leaves out. Robolectric records the services that the app
 * starts or binds and starts none of them: this builds the service an intent names (one instance
 * while it runs, as Android does), hands it the intent, lets its worker finish and idles the main
 * looper. AudioCacheService is made ready for bindService. A new Host is a new app process: the
 * process-wide state of the app and of LocalBroadcastManager starts empty.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric records this intent of bindService among the started services: it starts nothing.
     */
    final Intent bindIntent = new Intent(app, AudioCacheService.class);
    /**
     * Insertion ordered, so finish ends IntentServices in the order they were first built.
     */
    final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    /**
     * Counts start ids across all services of this Host, so each startCommand gets a new id: 1, 2,
     * 3 and so on.
     */
    private int startId;

    Host() {
        // Clearing these static fields gives the next getInstance call and the next service build
        // fresh state, so receivers and cache maps of an earlier Host do not carry over.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // The current playlist is static too and is cleared the same way.
        PlaylistManager.setCurrentPlaylist(null);
    }

    AudioCacheService bindCache() {
        // create runs onCreate with no start command, as for a service that is only bound.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // Tells Robolectric which binder to hand a client binding to this component, so the
        // activity's bindService connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(bindIntent.getComponent(), controller.get().onBind(bindIntent));
        running.put(AudioCacheService.class, controller);
        return controller.get();
    }

    <T extends Service> T service(Class<T> type) {
        // Throws NullPointerException when no service of that type is running.
        return type.cast(running.get(type).get());
    }

    /**
     * Hands each intent started so far to its service. The workers of IntentServices go on in the
     * background.
     */
    void start() throws ClassNotFoundException {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // The recorded bindService intent is skipped, since the bound service is already
            // built.
            if (intent.filterEquals(bindIntent))
                continue;
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = running.get(type);
            // Built with the first intent that names its class and kept for later intents.
            if (controller == null)
                running.put(type, controller = Robolectric.buildService(type, intent).create());
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Lets the worker of each IntentService finish, ends those services and idles the main looper.
     */
    void finish() {
        for (Iterator<ServiceController<? extends Service>> i = running.values().iterator(); i.hasNext(); ) {
            ServiceController<? extends Service> controller = i.next();
            // Other services stay in running until the Host is replaced.
            if (controller.get() instanceof IntentService) {
                // mServiceLooper is the framework IntentService's private looper; idling it runs
                // the queued intents on the worker.
                shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
                controller.destroy();
                // Removed so that a later intent builds a new instance, as Android creates a
                // service anew after it stops.
                i.remove();
            }
        }
        // Idles the main looper afterwards so that results the workers posted there are delivered.
        idle();
    }

    /**
     * Runs the services started so far, and those that they start, until none is left.
     */
    void runStartedServices() throws ClassNotFoundException {
        do {
            idle();
            start();
            finish();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /**
     * Records the local broadcasts of the given actions.
     */
    List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // An intent matches only if the filter holds every category it carries, so broadcasts with
        // CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // LocalBroadcastManager delivers on the main looper, so the list fills only when
                // that looper idles.
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents)
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return actions;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
