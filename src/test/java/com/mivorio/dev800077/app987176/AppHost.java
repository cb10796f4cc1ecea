/*
 * Lets app code that starts and binds services run end to end under Robolectric. The constructor
 * first clears static state left by earlier tests, then creates the two services, registers their
 * binders for bindService and records which intents are only binds. Tests then call settle or
 * settleUntil. These repeatedly deliver started intents, wait for intent-service loopers and the
 * AsyncTask serial executor to drain, and idle the main looper until several rounds in a row find
 * nothing to do. All service instances live in one map keyed by class, so each service exists once
 * per host.
 */
package com.mivorio.dev800077.app987176;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host under Robolectric: creates each service once, as the system would, hands its
 * binder to the app's bindService calls and runs the intents that the app starts on their services.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class; service() fills it lazily, and runStarted reuses the same
     * instance for every intent.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    /** Robolectric records every bindService as a started service too: these intents only bind. */
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();

    AppHost() {
        // Runs first, so that the services created below never see the static
        // LocalBroadcastManager or cache maps of the previous test.
        resetStatics();
        // The cast passes an array holding one null action instead of a null array, so a bind
        // intent that names only the class is answered.
        bind(AudioCacheService.class, (String) null);
        // AudioService is answered for an intent with no action and for the START and PLAY
        // actions, with one registration per action.
        bind(AudioService.class, null, "com.mivorio.dev800077.app987176.audio.action.START",
                "com.mivorio.dev800077.app987176.audio.action.PLAY");
        // These two bind intents also turn up in the started queue; runStarted skips them so that
        // a bind never becomes a start command.
        bindOnly.add(new Intent.FilterComparison(new Intent(app, AudioCacheService.class)));
        bindOnly.add(new Intent.FilterComparison(new Intent(
                "com.mivorio.dev800077.app987176.audio.action.START", null, app, AudioService.class)));
    }

    /** The running instance of a service, created on first use. */
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            // create() runs onCreate, once per class for the life of this host.
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return type.cast(controller.get());
    }

    private void bind(Class<? extends Service> type, String... actions) {
        // The binder is taken once and shared by every action registered below.
        IBinder binder = service(type).onBind(new Intent(app, type));
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, type), new ComponentName(app, type), binder);
        }
    }

    /** Delivers every intent the app has started to its service; returns how many it delivered. */
    int runStarted() throws ClassNotFoundException {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Bind-only intents are removed from the queue but not counted, so binds alone still
            // let the app count as quiet.
            if (bindOnly.contains(new Intent.FilterComparison(intent)))
                continue;
            service(type);
            // ++count gives each start a rising start id, beginning again at 1 on each call.
            services.get(type).withIntent(intent).startCommand(0, ++count);
            // Idling here lets main-thread work posted by onStartCommand run before the next
            // intent is delivered.
            ShadowLooper.idleMainLooper();
        }
        return count;
    }

    /**
     * Static state outlives a test's application: a new test starts with its own LocalBroadcastManager,
     * so services and screens left by an earlier test hear nothing of it, and with no cache maps.
     */
    private static void resetStatics() {
        // Writes null into private static fields through reflection; a field that cannot be found
        // fails the test at once with an AssertionError.
        try {
            for (java.lang.reflect.Field field : new java.lang.reflect.Field[] {
                    LocalBroadcastManager.class.getDeclaredField("mInstance"),
                    AudioCacheService.class.getDeclaredField("audioCaches")}) {
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether each intent service has handled what it was given, and the serial AsyncTasks ran. */
    private boolean workersDone() throws Exception {
        boolean done = true;
        for (ServiceController<? extends Service> controller : services.values()) {
            // IntentService keeps its worker looper private, so reflection reaches it. When the
            // marker posted to that looper runs, every intent queued before it has been handled.
            if (controller.get() instanceof IntentService) {
                java.lang.reflect.Field field = IntentService.class.getDeclaredField("mServiceLooper");
                field.setAccessible(true);
                CountDownLatch handled = new CountDownLatch(1);
                new Handler((Looper) field.get(controller.get())).post(handled::countDown);
                // The 500 ms timeout reports a busy worker instead of blocking the test; &= joins
                // the results of all services.
                done &= handled.await(500, TimeUnit.MILLISECONDS);
            }
        }
        CountDownLatch serial = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this marker completes only after the
        // AsyncTasks queued before it. Tasks sent to other executors are not covered.
        AsyncTask.SERIAL_EXECUTOR.execute(serial::countDown);
        // The non-short-circuit & always waits for the serial marker, even when an intent service
        // was busy.
        return done & serial.await(500, TimeUnit.MILLISECONDS);
    }

    /** Settles the app again and again until done holds, for ten seconds at the most; returns done. */
    boolean settleUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // settle runs at least once before done is checked; the ten seconds are checked only
        // between settles, so the last settle can run past them.
        do settle(); while (!done.getAsBoolean() && System.currentTimeMillis() < end);
        // done is read once more so the result reflects the state after the final settle.
        return done.getAsBoolean();
    }

    /** Runs the app until it is quiet: started intents delivered, background work and messages done. */
    void settle() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Four quiet rounds in a row are required, because work that ends in one round can start
        // more in the next. After five seconds the loop gives up without any signal.
        for (int quiet = 0; quiet < 4 && System.currentTimeMillis() < end; ) {
            boolean busy = runStarted() > 0;
            busy |= !workersDone();
            // The sleep gives background threads time to post their results before the main looper
            // is checked.
            Thread.sleep(20);
            // Checked before idling, so pending main-thread messages count as activity for this
            // round.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            ShadowLooper.idleMainLooper();
            quiet = busy ? 0 : quiet + 1;
        }
    }
}
