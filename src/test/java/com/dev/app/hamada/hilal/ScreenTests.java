package com.dev.app.hamada.hilal;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the screen tests share besides the host: the stub server the track arrays point at, waiting for the app,
 * the texts a screen shows, its tracks' context menus, and the device's parts that setting a sound needs.
 */
final class ScreenTests {
    private ScreenTests() {
    }

    /** Starts the stub server on port 8765, which the track arrays name; while another run holds it, it is waited for. */
    static StubServer startStub() throws Exception {
        for (int i = 0; ; i++) {
            try {
                return StubServer.start(new File("stubs/www"), 8765);
            } catch (BindException e) {
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /** Runs the app until the condition holds, for at most 30 s; tells whether it holds. */
    static boolean runUntil(Host host, BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            host.run(100);
        }
        return condition.getAsBoolean();
    }

    /** Runs the app until the condition holds, which it must within 30 s. */
    static void waitFor(Host host, BooleanSupplier done) {
        assertTrue(runUntil(host, done));
    }

    /** Taps a track and waits until the player plays it. */
    static <S extends Activity & PlaylistAdapter.ItemClickListener> void play(Host host, S screen, int track, String title) {
        AudioService player = host.service("com.dev.app.hamada.hilal.AudioService");
        screen.onItemClick(track);
        waitFor(host, () -> player.isPlaying() && title.equals(player.getCurrentItem().title));
        host.run(200);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /** A text of the dialog shown last. */
    static String dialogText(int id) {
        return text(ShadowDialog.getLatestDialog(), id);
    }

    /** The context menu of a track, as the screen fills it. */
    static <S extends Activity & PlaylistAdapter.ContextMenuListener> Menu contextMenu(S screen, int track) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, track);
        return menu;
    }

    /** The context menu a long press on a row of the list opens: the list's adapter has the screen fill it. */
    static Menu contextMenu(View row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
        row.createContextMenu(menu);
        return menu;
    }

    /** The menu's entry of the group; null when none is offered. */
    static MenuItem entry(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Picks the context menu's entry of the group on the screen, which must be offered; the screen's answer. */
    static boolean pick(Activity screen, Menu menu, int group) {
        MenuItem chosen = entry(menu, group);
        assertNotNull("group " + group + " offered", chosen);
        return screen.onContextItemSelected(chosen);
    }

    /** Long-presses a track (the screen fills its context menu) and picks the entry of that group. */
    static <S extends Activity & PlaylistAdapter.ContextMenuListener> boolean pick(S screen, int track, int group) {
        return pick(screen, contextMenu(screen, track), group);
    }

    /** The status extras of the local broadcasts of the action, as they come. */
    static List<String> statuses(String action) {
        List<String> statuses = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        return statuses;
    }

    /** Saves a list of one track, Saved Tone, as a screen's manager saves its list, stamped ageMillis ago. */
    static void savePlaylist(String playlistId, String fileName, long ageMillis) throws Exception {
        Playlist saved = new Playlist.PlaylistBuilder(playlistId, null).addTracks(new String[] {"tone_a.ogg"},
                new String[] {"Saved Tone"}, new String[] {""}, new String[] {"asset"}).build();
        new Playlist.PlaylistLoader(saved).save(app(), fileName);
        File file = app().getFileStreamPath(fileName);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - ageMillis);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The device's media store (as an app on legacy storage sees it) on mounted external storage. */
    static void mountMediaStore() {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.LegacyMediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The user's answer on the system's write-settings screen. */
    static void allowWriteSettings(boolean allowed) {
        shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                app().getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
