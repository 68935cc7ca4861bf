/*
 * Tests call start to deliver an intent straight to a service, and await to play the system's part
 * between checks. await starts the services the app queued with startService, destroys those that
 * have stopped themselves for their latest request, and idles the main looper, which hands local
 * broadcasts to the receivers registered by listen. One controller is kept per service class, so
 * repeated starts reach the same instance until await or stop ends it. Start ids come from one
 * counter shared by all classes.
 */
package com.velvevia.lagurepvblik.fulloffline;

import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Robolectric leaves to the caller: runs each service that the app
 * starts, one instance per class until it stops itself after its last request, and delivers the
 * main thread's messages. Also records the local broadcasts that the app sends.
 */
final class ServiceHost {
    /**
     * A class is absent before its first start and after it is destroyed.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The id of each class's latest start, which its stopSelf id must match before await ends it.
     */
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private int startId;
    /**
     * Kept in order of delivery; tests may clear it between steps.
     */
    final List<Intent> broadcasts = new ArrayList<>();

    /**
     * A new host per test: the support library's LocalBroadcastManager keeps its instance, and
     * with it the receivers of earlier tests, in a static field that Robolectric does not reset.
     */
    ServiceHost() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Records every local broadcast of the given actions.
     */
    ServiceHost listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        // Adds the default category so that a broadcast carrying it still matches the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return this;
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps only the part after the last dot, so "...broadcast.PLAYLIST_SAVED" becomes
            // "PLAYLIST_SAVED".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    /**
     * Matches by suffix, latest first, so a short suffix can match several actions: "LOADED"
     * matches both PLAYLIST_LOADED and PLAYLIST_NOT_LOADED. Returns null when nothing matches.
     */
    Intent last(String actionEnd) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith(actionEnd)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        Class<T> cls;
        try {
            // The intent must name its service class explicitly, because the component supplies
            // the class to run.
            cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ServiceController<T> controller = (ServiceController<T>) running.get(cls);
        if (controller == null) {
            // Created once per class; later starts reach only onStartCommand, as on a device.
            controller = Robolectric.buildService(cls, intent).create();
            running.put(cls, controller);
        }
        // Recorded before the start, so await compares any stopSelf against this newest id.
        lastStartIds.put(cls, ++startId);
        controller.withIntent(intent).startCommand(0, startId);
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> cls) {
        ServiceController<? extends Service> controller = running.get(cls);
        // Null when the class was never started or has since been destroyed.
        return controller != null ? (T) controller.get() : null;
    }

    /**
     * Ends the running service of that class, as the system does when its process goes.
     */
    void stop(Class<? extends Service> cls) {
        // The class must be running.
        running.remove(cls).destroy();
    }

    /**
     * Starts what the app has asked to start, ends what has stopped itself, and runs the main
     * thread's messages, until the condition holds.
     */
    void await(BooleanSupplier condition) {
        // Gives up after ten seconds.
        long end = System.currentTimeMillis() + 10000L;
        while (true) {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                start(intent);
            }
            for (Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it = running.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Class<?>, ServiceController<? extends Service>> entry = it.next();
                ShadowService shadow = shadowOf(entry.getValue().get());
                // Destroyed only when the stopSelf id equals the class's latest start id: a
                // service started with ids 3 and 4 that stops with 3 keeps running.
                if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == lastStartIds.get(entry.getKey())) {
                    entry.getValue().destroy();
                    it.remove();
                }
            }
            // Runs the main thread's messages, including local broadcast delivery, so the
            // condition sees the latest records.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out; broadcasts: " + actions());
            }
            try {
                // Leaves time between rounds for the server and the services' worker threads to
                // make progress.
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
