/*
 * Lists one screen's tracks and shows each track's info. onCreate registers a local receiver and
 * asks the playlist manager service to load the saved list; when none comes back, the receiver
 * sets an empty playlist, asks for the track arrays to be expanded and then saves the result, and
 * each list that arrives goes into the adapter. A track's context menu stores the item and shows
 * dialog 3, whose onPrepareDialog starts the lookup that suits that item. The helper listeners and
 * runnables then fill the info fields and open dialog 2, whose onPrepareDialog copies the fields
 * into its view.
 */
package com.dev.app.hamada.hilal;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * An audio screen: its track list, which its playlist manager expands from the track arrays, saves
 * and loads back on the next start, and each track's info from the context menu.
 */
public class Audio469731 extends AndromoActivity implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static final String TAG = "Audio469731";

    /**
     * These are the ids passed to showDialog; the helper runnables and listeners use the literals
     * 2 and 3, so these values must stay in step with them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_TRACK_INFO = 3;

    /**
     * Passed with this class's name to the playlist builder when the arrays must be expanded
     * again.
     */
    private static final String PLAYLIST_ID = "Audio469731/playlist_898468_532887_469731";
    /**
     * managerIntent adds this name to every request, so load, expand and save all name the same
     * file.
     */
    private static final String PLAYLIST_FILE = "Audio469731_playlist.json";
    /**
     * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
     * broadcast.PLAYLIST_LOADED.
     */
    private static final String MANAGER_PREFIX = Audio469731_PlaylistManager.getActionPrefix();
    private static final String EXTRA_PREFIX = "com.dev.app.hamada.hilal.PlaylistManager.extra.";

    /** The live stream whose server gave no status (set by Audio469731_StreamInfoListener); it is not asked again. */
    volatile String lastBadHtml;
    /**
     * These are the texts for dialog 2; whatever ends a lookup sets all six before showDialog(2),
     * and onPrepareDialog copies them into the view.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /** Dialog 2 is up. */
    boolean showingTrackInfo;

    /**
     * Runs the fallback and error runnables on the main thread after onPrepareDialog has returned.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlaylistAdapter adapter;
    /**
     * Replaced from the manager on each LOADED or EXPANDED broadcast; its folder prefixes the
     * asset paths in a lookup.
     */
    private Playlist playlist;
    /** The track whose info is being looked up, and the running lookup. */
    private AudioItem trackInfoItem;
    /**
     * Kept so that onDestroy can cancel a running lookup; whatever ends the lookup sets it back to
     * null.
     */
    private TrackInfoTask infoTask;
    /**
     * This is dialog 2's content view, inflated in onCreateDialog; it is null until dialog 2 is
     * first created.
     */
    private View trackInfoView;

    /**
     * Handles the manager's three broadcasts: NOT_LOADED starts an expansion, LOADED and EXPANDED
     * both refresh the list, and EXPANDED also has it saved.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved list, or one older than a day: expand the arrays again.
                Audio469731_PlaylistManager.setCurrentPlaylist(
                        new Playlist.PlaylistBuilder(PLAYLIST_ID, Audio469731.class.getName()).build());
                // The four arrays travel as resource ids, and managerIntent adds the file name.
                startService(managerIntent("action.EXPAND")
                        .putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio469731_track_files)
                        .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio469731_track_titles)
                        .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio469731_track_descriptions)
                        .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio469731_track_types));
                // Returns before the adapter is touched, so the list on screen stays as it is
                // until a later broadcast.
                return;
            }
            // Both LOADED and EXPANDED reach this point: the manager's current playlist replaces
            // the adapter's.
            playlist = Audio469731_PlaylistManager.getCurrentPlaylist();
            adapter.setPlaylist(playlist);
            if ((MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // Only a freshly expanded list is saved; a loaded one came from the file already.
                startService(managerIntent("action.SAVE"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate calls setContentView(), so the recycler view exists by the next line.
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // This screen acts as the adapter's click listener and context-menu listener.
        adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio469731);
        recyclerView.setAdapter(adapter);

        IntentFilter filter = new IntentFilter(MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the LOAD request is sent.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Without a max age the manager loads a list saved less than a day ago.
        startService(managerIntent("action.LOAD"));
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered and any lookup still running is cancelled before the screen
        // goes.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (infoTask != null) {
            infoTask.cancel(true);
        }
        super.onDestroy();
    }

    private Intent managerIntent(String action) {
        // Builds an explicit intent to the manager service; the action is MANAGER_PREFIX plus the
        // suffix, e.g. MANAGER_PREFIX + "action.SAVE", and the file name is always added.
        return new Intent(MANAGER_PREFIX + action, null, this, Audio469731_PlaylistManager.class)
                .putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
    }

    /** A tap does nothing: this screen lists its tracks and gives their info, it plays none. */
    @Override
    public void onItemClick(int position) {
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The row's position doubles as the menu item id, and onContextItemSelected turns it back
        // into the track.
        menu.add(Menu.NONE, position, Menu.NONE, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onPrepareDialog reads this item when dialog 3 is prepared.
        trackInfoItem = adapter.getItem(item.getItemId());
        // onPrepareDialog for dialog 3 starts the lookup.
        showDialog(DIALOG_WAIT_TRACK_INFO);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // A managed dialog is built once per id and reused until removeDialog; dialog 2's view is
        // kept so that each showing can refill it.
        if (id == DIALOG_WAIT_TRACK_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        if (id == DIALOG_TRACK_INFO) {
            trackInfoView = getLayoutInflater().inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // This runs on any dismissal, so the flag is false once dialog 2 is
                            // gone.
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog, so showing dialog 3 and starting a lookup are
        // one step, and dialog 2 always gets the current fields.
        if (id == DIALOG_TRACK_INFO) {
            ((TextView)trackInfoView.findViewById(R.id.title_text)).setText(infoTitle);
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, infoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription);
            return;
        }
        if (id != DIALOG_WAIT_TRACK_INFO) {
            return;
        }
        // Every outcome closes dialog 3; what would close it while it is being prepared is posted.
        final AudioItem item = trackInfoItem;
        // With no chosen track there is nothing to look up, so the error runnable closes dialog 3
        // with a toast.
        if (item == null) {
            handler.post(new Audio469731_TrackInfoErrorRunnable(this));
        } else if (item.type.isLiveStream() && item.uri.equals(lastBadHtml)) {
            // Its server gave no status before: the item's own title and description.
            handler.post(new Audio469731_ItemInfoRunnable(this, item));
        } else if (item.type.isLiveStream()) {
            // A live stream asks its server for status; a result goes through deliverStreamInfo.
            HtmlFetchTask task = new HtmlFetchTask(new Audio469731_StreamInfoListener(this, item));
            infoTask = task;
            task.execute(item.uri);
        } else if (item.isAsset()) {
            try {
                AssetInfoTask task = new AssetInfoTask(new Audio469731_TrackInfoListener(this, item));
                // The asset path is the playlist folder, a slash and the item's uri; e.g. folder
                // "audio" and uri "a.mp3" open "audio/a.mp3".
                task.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
                infoTask = task;
            } catch (IOException e) {
                // An asset that cannot be opened falls back to the item's own title and
                // description.
                handler.post(new Audio469731_ItemInfoRunnable(this, item));
            }
        } else {
            // Any other track is read from its uri and reports through the same listener as an
            // asset.
            StreamInfoTask task = new StreamInfoTask(new Audio469731_TrackInfoListener(this, item));
            infoTask = task;
            task.execute(item.uri);
        }
    }

    /** Shows a section of dialog 2, with its heading and line, only when it has a text. */
    private void showSection(int headingId, int lineId, int textId, String text) {
        // TextUtils.isEmpty treats null and "" alike, so a null field hides its section too.
        int visibility = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView)trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /** A live stream's status, as Audio469731_StreamInfoListener receives it; StreamInfo.empty() shows the title only. */
    private void showTrackInfo(AudioItem item, StreamInfo info) {
        // These are the same closing steps as the listeners: dialog 3 goes, and the lookup and the
        // chosen track are cleared.
        removeDialog(DIALOG_WAIT_TRACK_INFO);
        infoTask = null;
        trackInfoItem = null;
        String nl = "\n";
        // A non-empty stream description goes under the title after a blank line; e.g. "Radio" and
        // "Live talk" give "Radio\n\nLive talk".
        infoTitle = info.getDescription().length() > 0 ? item.title + nl + nl + info.getDescription() : item.title;
        // The empty marker, compared by reference, leaves the status section hidden. Otherwise a
        // nonzero status reads online and zero reads offline, followed by one line each for the
        // listeners, the peak, the maximum and the bitrate.
        infoShoutcast = info == StreamInfo.empty() ? "" : getString(info.status != 0
                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                + nl + getString(R.string.metadata_peak_listeners, info.peakListeners)
                + nl + getString(R.string.metadata_max_listeners, info.maxListeners)
                + nl + getString(R.string.metadata_bitrate, info.bitrate);
        // A stream has no artist, album or year, so those sections are hidden.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
        resetTrackInfoScroll(this);
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
    }

    /**
     * The steps the track-info listeners take when a lookup ends.
     */
    static void deliverStreamInfo(Audio469731 activity, AudioItem item, StreamInfo info) {
        // This is static so that the listener, a separate class, can reach the private
        // showTrackInfo.
        activity.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Audio469731 activity) {
        // Gives the helper classes, which sit outside this class, access to the private lookup
        // field.
        activity.infoTask = null;
    }

    static void clearTrackInfoItem(Audio469731 activity) {
        activity.trackInfoItem = null;
    }

    static void resetTrackInfoScroll(Audio469731 activity) {
        // Dialog 2's view does not exist before the dialog is first created, so the scroll is
        // reset only once it does.
        if (activity.trackInfoView != null) {
            activity.trackInfoView.scrollTo(0, 0);
        }
    }

    @Override
    protected void setContentView() {
        // This layout must hold R.id.recycler, which onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up is shown only when one of the parent class names is an activity of this app.
        return new ParentChecker().isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // findParent tries these names in their array order.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio469731_activity_title);
    }

    /** Nothing on this screen takes the toolbar's colour. */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }
}
