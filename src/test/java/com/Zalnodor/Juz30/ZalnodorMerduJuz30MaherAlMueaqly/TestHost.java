package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does for a test what the system does for the app's services: Robolectric starts none by itself.
 * bind(cls, action) creates a real service and makes bindService hand out its binder;
 * runStartedServices() delivers every intent the app passed to startService to the onStartCommand
 * of its service (the bound instance, or one created then), as the system would. One per test.
 */
final class TestHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(this.app);
    private final Map<ComponentName, Service> services = new HashMap<ComponentName, Service>();
    /** The intents the app binds with; Robolectric records them among the started ones too. */
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<Intent.FilterComparison>();
    private int startId;

    TestHost() {
        newProcess();
    }

    /**
     * Statics outlive a test, as they would not outlive the app's process: the support library's
     * LocalBroadcastManager would still hand broadcasts to the services and screens of earlier tests,
     * and AudioCacheService's registry would still hold the cache maps it loaded.
     */
    static void newProcess() {
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio616179_cache.dat", null);
        try {
            java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Creates the service and hands its binder to bindService calls with this action. The first
     * service bound also answers binds with any other intent (e.g. a bind with a PLAY intent).
     * Returns the instance.
     */
    <T extends Service> T bind(Class<T> cls, String bindAction) {
        Intent intent = new Intent(bindAction, null, this.app, cls);
        T service = Robolectric.buildService(cls, intent).create().get();
        IBinder binder = service.onBind(intent);
        if (this.services.isEmpty()) {
            this.shadowApp.setComponentNameAndServiceForBindService(intent.getComponent(), binder);
        }
        this.shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        this.bindIntents.add(new Intent.FilterComparison(intent));
        this.services.put(intent.getComponent(), service);
        return service;
    }

    /**
     * Idles the main looper, then hands each started intent to its service and idles again, until
     * no started intent is left. Returns how many intents were delivered (bind records are not).
     */
    int runStartedServices() {
        int delivered = 0;
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = this.shadowApp.getNextStartedService()) != null; ) {
            if (!this.bindIntents.contains(new Intent.FilterComparison(intent))) {
                this.serviceFor(intent).onStartCommand(intent, 0, ++this.startId);
                delivered++;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return delivered;
    }

    /**
     * Runs the started services, as runStartedServices does, until done holds (downloads, loads and
     * tasks finish on other threads); fails with what after 15 s.
     */
    void runUntil(String what, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(what, System.currentTimeMillis() < end);
            runStartedServices();
        }
    }

    private Service serviceFor(Intent intent) {
        ComponentName component = intent.getComponent();
        Service service = this.services.get(component);
        if (service == null) {
            try {
                Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
                service = Robolectric.buildService(cls, intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError("started an unknown service " + component, e);
            }
            this.services.put(component, service);
        }
        return service;
    }
}
