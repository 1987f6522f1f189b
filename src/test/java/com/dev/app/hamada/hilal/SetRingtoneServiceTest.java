/*
 * Checks the ringtone service in-process: each test sends one intent to the service, drains the
 * main looper, and then checks the local broadcasts it sent, the rows added to a recording media
 * provider, the copied file on external storage and the default sound stored for the type. setUp
 * resets the recorded rows and registers both the provider and a receiver for the service's two
 * result actions before any test runs, so each test sees only its own effects.
 */
package com.dev.app.hamada.hilal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.dev.app.hamada.hilal.SetRingtoneService.";
    // A short track the app ships in its assets.
    private static final String FOLDER = "Audio469727/playlist_898468_532887_469727";
    private static final String TRACK = "tone_a.ogg";

    /**
     * Stand-in for the device's media provider as an app targeting API 28 sees it (legacy storage:
     * a row names its file by _data). Robolectric's own fake acts as for scoped storage.
     */
    public static class LegacyMediaProvider extends ContentProvider {
        /**
         * Static so the test can read it without holding the provider instance Robolectric
         * creates. It grows by one entry per insert and is cleared in setUp, so counts and ids
         * restart at 1 in every test.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // No cursor is returned for any query; the tests only look at what gets inserted.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri reports the same type, whatever row it names.
            return "audio/ogg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The new row's id is the list size after the add, so the first insert returns id 1
            // and the third returns id 3.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Reports no rows deleted and changes nothing in rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Context context;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        LegacyMediaProvider.rows.clear();
        // Binds this provider to the media store authority, so the service's resolver calls on
        // MediaStore uris reach it.
        Robolectric.setupContentProvider(LegacyMediaProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // A filter's categories must include every category an intent carries, so this lets
        // broadcasts that carry the default category match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Records only the action, in delivery order, so a test can assert the exact
                // sequence of results.
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * Runs one request through the service and waits until its broadcasts have arrived; uri is a
     * bare file name and the folder is sent as a separate extra.
     */
    private void setSound(String uri, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Tone", "", AudioItem.TrackType.ASSET));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work on the test thread before this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers through the main looper, so without this idle the
        // broadcasts list would still be empty at the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTrackBecomesTheDefaultOfEachType() throws Exception {
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM };
        // Length of the shipped asset, used to check that each copy is byte-complete.
        long assetLength = context.getAssets().open(FOLDER + "/" + TRACK).readAllBytes().length;

        for (int i = 0; i < types.length; i++) {
            // Cleared for each type, so every pass checks only its own single result.
            broadcasts.clear();
            setSound(TRACK, types[i]);

            assertEquals(List.of(PREFIX + "RINGTONE_SET"), broadcasts);
            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), TRACK);
            assertEquals(assetLength, copy.length());

            // Each pass inserts one row, so the size is also the id the provider returned for it:
            // 1 for ringtone, 2 for notification, 3 for alarm.
            int row = LegacyMediaProvider.rows.size();
            ContentValues values = LegacyMediaProvider.rows.get(row - 1);
            assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            for (int j = 0; j < flags.length; j++) {
                // Only the flag of the current type may be true; for the alarm pass (i = 2),
                // IS_RINGTONE and IS_NOTIFICATION must be false and IS_ALARM true. A missing flag
                // reads as null and fails.
                assertEquals(flags[j], i == j, values.getAsBoolean(flags[j]));
            }
            // The stored default must be the external audio uri with that row's id, e.g. id 2 for
            // the notification pass.
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row),
                    RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
        }
    }

    @Test
    public void missingAssetBroadcastsErrorAndSetsNothing() {
        setSound("no_such_tone.ogg", RingtoneManager.TYPE_ALARM);

        assertEquals(List.of(PREFIX + "ERROR"), broadcasts);
        // Null means no default for the type was ever stored.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        assertTrue(LegacyMediaProvider.rows.isEmpty());
        // No partial copy may be left in the alarms folder.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                "no_such_tone.ogg").exists());
    }
}
