package com.dev.app.hamada.hilal;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, what Android itself does for the app: it creates the services the app
 * starts and hands them their intents, gives bound services' binders to their connections, lets the main
 * looper and the background work run, and registers media for the device's player.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    public Host() {
        // A fresh process: the local broadcast manager of an earlier test (and its receivers) is gone, and so are
        // the cache service's maps.
        try {
            java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            java.lang.reflect.Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
            cacheMaps.setAccessible(true);
            cacheMaps.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 0));
        bindable("com.dev.app.hamada.hilal.AudioCacheService", "com.dev.app.hamada.hilal.AudioCache.action.START");
        bindable("com.dev.app.hamada.hilal.AudioService", "com.dev.app.hamada.hilal.audio.action.START");
    }

    /**
     * Gives the service's binder to the binds of its START intent; the last one named (AudioService)
     * also takes every other bind intent.
     */
    private void bindable(String className, String startAction) {
        ComponentName name = new ComponentName(app, className);
        Intent intent = new Intent(startAction).setComponent(name);
        IBinder binder = service(className).onBind(intent);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
        shadowApp.setComponentNameAndServiceForBindService(name, binder);
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<T>) Class.forName(className)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return (T) service;
    }

    /** Opens a screen from its manifest entry, as the launcher does, and lets it settle. */
    public <T extends Activity> T open(Class<T> screen, Intent launch) {
        launch.setComponent(new ComponentName(app, screen)).setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<T> controller = Robolectric.buildActivity(screen, launch).setup();
        run(2000);
        return controller.get();
    }

    /** Runs the app for about the given time: started services, the main looper and background threads. */
    public void run(long millis) {
        for (long spent = 0; spent < millis; spent += 50) {
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
