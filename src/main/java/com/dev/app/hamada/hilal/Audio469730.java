/*
 * Shows one fixed audio playlist as a scrolling list with playback controls, and drives playback
 * through a bound playback service and a bound cache service. The playlist is either built
 * straight from resource arrays, or loaded or expanded by a playlist manager service. The
 * manager's result comes back as a local broadcast, and the playlist itself is handed over through
 * the manager's static setLoadedPlaylist and getLoadedPlaylist. onStart binds both services and
 * registers four local broadcast receivers, and onStop undoes all of that, so service-dependent
 * code checks for null and runs again from the connection callbacks. A per-row context menu sets a
 * track as ringtone, notification or alarm sound after permission prompts, shares it, shows a
 * track info dialog, or runs cache and player actions. Shuffle and repeat modes are stored by name
 * in a shared preferences file, and list scroll position is kept in this activity's own
 * preferences.
 */
package com.dev.app.hamada.hilal;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Rows of the list call back into onItemClick and onCreateItemContextMenu through the adapter
 * listener interfaces, and every control button in the inflated controls layout is routed to
 * onClick.
 */
public class Audio469730 extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * One checker is shared by all instances; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker =
		new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set only in playbackConnection.onServiceConnected and cleared only in onDestroy, so it stays
	 * non-null between onStop and the next connection; binding is asynchronous, which is why
	 * almost every use is null-checked.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	
	/**
	 * serviceBinding is raised before bindService so a second onStart does not bind twice while
	 * the first bind is pending; onStop clears both flags, while onServiceDisconnected clears only
	 * serviceBound.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Holds bindService's return value from onStart and is set again on connect; onStop unbinds
	 * only when it is true.
	 */
	private boolean cacheBound;
	
	private TextView currentTimeView;
	private TextView trackTitleView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private Playlist playlist;
	private SeekBar seekBar;

	/**
	 * Mirror of the title text, kept even when the view is missing. Several branches compare it
	 * with the no_track string to decide whether to overwrite the title, and it survives
	 * recreation through the "StatusText" key.
	 */
	private String statusText;
	/**
	 * -1 means not yet resolved; onCreate resolves it once through AppNameHelper and the share
	 * fallbacks use it.
	 */
	int appNameResId = -1;
	private int toolbarColor;
	/**
	 * These flags gate the context menu entries and the share toolbar item. onContextItemSelected
	 * checks the matching flag again and, when it is off, consumes the selection without acting.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareItem = true;
	private boolean retainingConfig;
	/**
	 * Holds the visibility the next blink tick applies, so ticks alternate VISIBLE and INVISIBLE
	 * on the current time text while paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Started by startBlinking when playback pauses. stopBlinking stops it and forces the time
	 * text back to VISIBLE, so a stop never leaves the text hidden mid-blink.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
		new Runnable()
		{
            @Override
            public void run()
            {
                if (currentTimeView != null)
                {
	                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
	                blinkVisible = !blinkVisible;
                }
            }
		}
	);

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private PlaylistLoader playlistLoader;

	/**
	 * Saved and restored with the instance state; decides on restart and in onStop whether the
	 * manager service is asked to load, re-expand or save the playlist file.
	 */
	private boolean playlistExpandable;
	private boolean pendingAutoPlay;
	/**
	 * A save-as-sound request survives the settings screen, the permission dialog and the
	 * permission result through this pair; -1 in either field means nothing is pending, and every
	 * exit path resets both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is consumed either
	 * when the service connects or when the playlist arrives, whichever path reaches it first.
	 */
	private int pendingAutoPlayTrack = -1;

	/**
	 * Created with the constructing thread's looper, so callbacks from the info fetch tasks post
	 * through it to update dialogs on that thread.
	 */
	private final Handler handler = new Handler();
    private int displayRotation = -1;

    private PlayerType playerType = PlayerType.STREAM;

	private PlaylistCacheTask cacheTask;

	/**
	 * One Toast is reused, so a new shuffle or repeat message replaces the previous text instead
	 * of queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * True when the refresh spinner was requested before the options menu existed;
	 * onCreateOptionsMenu replays it once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; set only for an expandable playlist and
	 * restored across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Null until the menu is created, or when the refresh item was removed; the spinner methods
	 * check it.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * These keep their initial value only when applyToolbarTheme is given -1 and no toolbar theme
	 * attribute resolves; otherwise they are overwritten before any icon is tinted.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
	 * reads its scroll offset while the dialog is up.
	 */
	private View trackInfoView;

	/**
	 * True from the moment showTrackInfo opens dialog 2 until OK or cancel. onCreate uses it to
	 * load the playlist with a zero max age instead of one day.
	 */
	boolean showingTrackInfo;

	/**
	 * Vertical scroll of the info dialog, captured on save and reapplied after the description
	 * text is laid out.
	 */
	int trackInfoScrollY;

	/**
	 * Text shown in the info dialog's title section; for a stream with a description, the title
	 * and description are joined by two line separators.
	 */
	String trackTitle;

	String trackAlbum;

	String trackArtist;

	String trackYear;

	/**
	 * Multi-line stream status text built in showTrackInfo; empty for a non-stream item, which
	 * hides its section.
	 */
	String trackShoutcast;

	String trackDescription;

	/**
	 * Item whose info is being fetched. It is parcelled under "GettingTrackInfo" so a fetch
	 * interrupted by recreation counts as pending, and showTrackInfo clears it once a result
	 * arrives.
	 */
	AudioItem trackInfoItem;

	/**
	 * The running info fetch. Cancelling the progress dialog and onDestroy both cancel it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * URL of the last stream whose fetch reported no info or no page. isNewTrackHtml compares
	 * against it so that stream shows its item fields without fetching again; it survives
	 * recreation under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	
	/**
	 * baseColor -1 means no swatch, so the primary text color of the toolbar theme is used.
	 * inactiveColor starts equal to activeColor and becomes the theme's secondary text color
	 * derived from it when a toolbar theme resolves. Called from onCreate with -1 and from
	 * onToolbarSwatchReady with the top swatch color.
	 */
	private void applyToolbarTheme(int baseColor)
	{
		if (baseColor == -1)
		{
			int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarStyle != 0)
			{
				baseColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarStyle));
				activeColor = baseColor;
			}
		}

		else
			activeColor = baseColor;

		// With no toolbar theme attribute, inactive indicators are tinted exactly like active
		// controls.
		inactiveColor = activeColor;

		int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (toolbarStyle != 0)
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarStyle), activeColor);

		ImageView imageView = (ImageView) findViewById(R.id.play);
		
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		imageView = (ImageView) findViewById(R.id.pause);
			
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);
		
		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null)
			textView.setTextColor(activeColor);
		
		imageView = (ImageView) findViewById(R.id.prev);

		if (imageView != null) 
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			
		imageView = (ImageView) findViewById(R.id.next);
			
		if (imageView != null) 
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Shuffle and repeat indicators start in the inactive color; updateShuffleIcon and
		// updateRepeatIcon recolor them from the current mode afterwards.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);

		if (textView != null)
			textView.setTextColor(activeColor);
	}

	/**
	 * Builds the share text. Example: title "Song", album "A" and artist "B" give "Song (A, B)". A
	 * year alone gives "Song (Y)" with no comma. A shareable item adds a space and its URI.
	 * Without a title the URI alone is used. A non-empty result is wrapped in the listening_to
	 * string; an empty one is returned as is.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String musicString = "";
		
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				StringBuilder sb;
				
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				
				if (haveAlbum || haveArtist || haveYear)
				{
					// Details follow the order album, artist, year, each after the first joined by
					// ", "; for example artist "B" and year "Y" with no album give "Song (B, Y)".
					String details = title + " (";
					if (haveAlbum)
					{
						details += album;
						if (haveArtist)
							details += ", " + artist;
						if (haveYear)
						{
							sb = new StringBuilder();
							sb.append(details);
							sb.append(", ");
							sb.append(year);
							details = sb.toString();
						}
					}
					else if (haveArtist)
					{
						details += artist;
						if (haveYear)
						{
							sb = new StringBuilder();
							sb.append(details);
							sb.append(", ");
							sb.append(year);
							details = sb.toString();
						}
					}
					else if (haveYear)
					{
						sb = new StringBuilder();
						sb.append(details);
						sb.append(year);
						details = sb.toString();
					}
					title = details + ")";
				}
				
				// Shareable items get their address appended to the text
				if (audioItem.hasShareableUri())
					musicString = (title.length() > 0 ? title + " " : title) + audioItem.uri;
				else
					musicString = title;
			}
			else
			{
				String audioSource = audioItem.uri;
				if (audioSource != null && audioSource.length() > 0)
					musicString = audioItem.uri;
			}
		}
		
		return musicString.length() > 0 ? getString(R.string.listening_to, musicString) : "";
	}

	/**
	 * From API 23 the system must have granted WRITE_SETTINGS to this app through its settings
	 * screen; on earlier levels the method returns true without a check.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);

		else
			return true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only a reported PHONE_TYPE_NONE hides
	 * the ringtone entry and refuses a ringtone save.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Asks the manager service to read the saved playlist JSON. The reply arrives as
	 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR in PlaylistManagerReceiver; maxAgeMillis
	 * travels as an extra, one day from onCreate and onRestart, or 0 while the info dialog is
	 * showing or pending.
	 */
	private void loadPlaylistFile(long maxAgeMillis)
	{
		Intent intent = new Intent(
			"com.dev.app.hamada.hilal.Audio469730.PlaylistManager.action.LOAD",
			null,
			this,
			Audio469730_PlaylistManager.class);
		
		intent.putExtra(
			"com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME",
			"Audio469730_playlist.json");

		intent.putExtra(
			"com.dev.app.hamada.hilal.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		
		startService(intent);
	}

	/**
	 * position is an adapter position; the item is looked up through the adapter, so the call does
	 * nothing without an adapter, a valid item or a connected service. The service gets this
	 * playlist, startIndex 0 and autoplay off, and is then started with its play action and
	 * TRACK_INDEX.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent serviceIntent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass());

			serviceIntent.putExtra("com.dev.app.hamada.hilal.extra.TRACK_INDEX", position);
			startService(serviceIntent);
			
			// Clearing the cached title view makes refreshPlaybackUi take its title branch, which
			// rewrites the title whenever trackTitleView is null.
			trackTitleView = null;
			
			// audioService must already be set here, so the bind branch runs only after
			// serviceBound was cleared by onStop or onServiceDisconnected; the UI refresh then
			// happens in onServiceConnected.
			if (serviceBound)
				refreshPlaybackUi();
			else
			{
				serviceBinding = true;
				bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * The seek bar is looked up again on every call because onStop drops it. When the service
	 * holds this activity's playlist, the bar, times and title follow the service; otherwise
	 * everything resets to the idle "no track" state.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar == null)
			return;

		if (audioService != null && isPlaylistPlaying())
		{
			seekBar.setEnabled(true);
			
			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
				
		        // The title is rewritten only when no view is cached, nothing was shown yet, or
		        // the placeholder is shown, so a title or error text already displayed is kept.
		        if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitleText(audioService.getNowPlayingText());
		        
				final String timeNull = "0:00";
				int pos = audioService.getPosition();
				
				// getPosition returns -1 when there is no position, which shows as progress 0 and
				// "0:00"; a position is formatted by TimeFormatter.
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText(timeNull);
				}
				
				int dur = audioService.getDuration();
				setTotalTimeText(dur != -1 ? TimeFormatter.format(dur) : timeNull);
				// Starts the one-second polling of progressUpdater, which reschedules itself only
				// while the service reports playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			
			else
				seekBar.setProgress(0);
			
			seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// setProgress calls from the updater and receivers arrive with fromUser
						// false, so only a drag by the user seeks.
						if (!fromUser || audioService == null)
							return;
						
						// When the service plays another list, a drag only moves the label and the
						// service position stays unchanged.
						if (isPlaylistPlaying())
							audioService.seekTo(progress);
						
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				}
			);
		
			updatePlayPauseButtons(audioService.isPlaying());
		}
		
		else
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));
			stopBlinking();
			
			// Rows are redrawn so they reflect the idle state.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The first call creates the adapter with this activity as click and context listener; later
	 * calls only swap its playlist. Then it restores the saved scroll row, starts a cache sync and
	 * handles any pending auto-play.
	 */
	private void refreshRecyclerView()
	{
		if (recyclerView == null)
			return;
		
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
                R.layout.audio_list_row_audio469730);

			recyclerView.setAdapter(adapter);
		}
		
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            	adapter.setPlaylist(playlist);
		}
		
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			// "listIndex" is written by savePlaybackState, the topmost fully visible row; it
			// defaults to 0 on first run.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		
		startCacheSync();

		if (playlist != null && audioService != null)
		{
			// pendingAutoPlayTrack from the launch intent wins over pendingAutoPlay. Both flags are
			// cleared after one try even if the service was busy, so a later refresh does not
			// replay them.
			if (pendingAutoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				
				// Auto-play starts only when the service is stopped, or paused on another
				// playlist; a pause on this same list, or anything playing, is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(pendingAutoPlayTrack);
				
				pendingAutoPlayTrack = -1;
				pendingAutoPlay = false;
			}
			
			else if (pendingAutoPlay)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
				
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * A fixed, named preferences file, unlike getPreferences used by savePlaybackState, so the
	 * shuffle and repeat modes stored here are shared by any code opening the same file.
	 */
	private SharedPreferences getAudioPreferences()
	{
		SharedPreferences localPreferences =
			getSharedPreferences(
				"com.dev.app.hamada.hilal.AudioActivity",
				Context.MODE_PRIVATE);
		return localPreferences;
	}

	/**
	 * The stored constant name is read back with valueOf, so "ONE_TRACK" gives ONE_TRACK and a
	 * missing key gives OFF; an unknown name makes valueOf throw. The playlist and service
	 * fallbacks run only when no preferences object is returned.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
        SharedPreferences localPreferences = getAudioPreferences();

        if (localPreferences != null)
        	repeatMode = Playlist.RepeatMode.valueOf(
        		localPreferences.getString(
        			"REPEAT_MODE",
        			Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null)
        {
	        if (playlist != null)
	        	repeatMode = playlist.repeatMode;
	        else
	        {
	        	if (audioService != null)
	        		repeatMode = audioService.getRepeatMode();
	        	else
	        		repeatMode = Playlist.RepeatMode.OFF;
	        }
        }
		
		return repeatMode;
	}

	/**
	 * Same scheme as loadRepeatMode under the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL; the
	 * result is the stored toggle, not read back from the playlist.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences localPreferences = getAudioPreferences();

        if (localPreferences != null)
        	shuffleMode = Playlist.ShuffleMode.valueOf(
        		localPreferences.getString(
        			"PLAYLIST_MODE",
        			Playlist.ShuffleMode.SEQUENTIAL.name()));
	    
	    if (shuffleMode == null)
	    {
	        if (playlist != null)
	        	shuffleMode = playlist.shuffleMode;
	        else
	        {
	        	if (audioService != null)
	        		shuffleMode = audioService.getShuffleMode();
	        	else
	        		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	        }
        }

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * player state name and current index. commit writes synchronously, so the values are on disk
	 * before onPause returns or the refresh expansion starts.
	 */
	private void savePlaybackState()
	{
		if (layoutManager == null)
			return;

        int topVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (topVisibleItem == RecyclerView.NO_POSITION)
			topVisibleItem = 0;
        
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        
    	if (preferences != null)
    	{
	        SharedPreferences.Editor editor = preferences.edit();
	        if (editor != null)
	        {
	        	editor.putInt("listIndex", topVisibleItem);
	        	if (playlist != null)
				{
	        		editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
		        editor.commit();
	        }
    	}
	}

	/**
	 * False for a null URL or for the URL whose fetch last failed with no info or no page;
	 * onPrepareDialog then shows the item fields without fetching.
	 */
	private boolean isNewTrackHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * True only when a service is connected and its playlist isSameAs this one; it does not check
	 * whether audio is actually playing.
	 */
	private boolean isPlaylistPlaying()
	{
		return audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Stores the request, then asks whether to open the system screen for this package's
	 * write-settings permission. onActivityResult resumes under request code 50; Cancel, back or
	 * any other button drops the pending request.
	 */
	private void requestWriteSettingsAndSave(int ringtoneType, int trackIndex)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.dev.app.hamada.hilal"));
							// 50 is the request code onActivityResult matches to resume the
							// pending save.
							startActivityForResult(intent, 50);
							break;
				
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * The intent carries only the file name; the playlist itself goes through the manager's static
	 * setLoadedPlaylist, which is set before the service is started.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.dev.app.hamada.hilal.Audio469730.PlaylistManager.action.SAVE",
			null,
			this,
			Audio469730_PlaylistManager.class);
		
		intent.putExtra(
			"com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME",
			"Audio469730_playlist.json");
		Audio469730_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The pending pair is stored first because a permission request answers asynchronously. The
	 * request code is the save type, so onRequestPermissionsResult maps 1, 2 and 3 back to
	 * ringtone, notification and alarm. With the permission already held, the save runs at once;
	 * for example saveType 2 becomes setTrackAsSound(trackIndex, TYPE_NOTIFICATION).
	 */
	private void saveTrackWithPermission(int saveType, int trackIndex)
	{
		pendingRingtoneType = saveType;
		pendingTrackIndex = trackIndex;
			
		if (ContextCompat.checkSelfPermission(
			this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
					                ActivityCompat.requestPermissions(
					                	Audio469730.this,
					                	new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					                	pendingRingtoneType);
					                		
					                break;
					                	
					            case DialogInterface.BUTTON_NEGATIVE:
				    			default:
					                pendingRingtoneType = -1;
					                pendingTrackIndex = -1;
					                break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			
			else
			{
                ActivityCompat.requestPermissions(
                	this,
                	new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                	saveType);
			}
		}
		
		else
		{
			// Save types: 1 = ringtone, 2 = notification sound, 3 = alarm sound
			switch (saveType)
			{					
				case 1:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case 2:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case 3:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
					
				default:
					break;
			}
			
			// Cleared here only on the granted path; the asynchronous paths clear the pair when
			// their answer arrives.
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The view is looked up once and cached; if the layout lacks it, the call does nothing.
	 */
	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	/**
	 * Sets the mode on the local playlist and shuffles it for SHUFFLE, applies the mode to the
	 * service's playlist, updates the icon, stores the mode name and shows msg if it is non-empty.
	 * Switching to SEQUENTIAL only sets the field; no reorder call is made here.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				this.playlist.shuffle();
		}

		Playlist servicePlaylist = null; 
		if (this.audioService != null)
			servicePlaylist = this.audioService.getPlaylist();
		
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// If the service holds a list already in the same order as the just-shuffled local
				// one, such as this same object, a second shuffle would make the two orders
				// differ, so it is skipped.
				boolean shouldShuffle = this.playlist == null
					|| !servicePlaylist.hasSameOrder(this.playlist);
				
				if (shouldShuffle)
					servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIcon(shuffleMode);
		
		SharedPreferences localPreferences = getAudioPreferences();
	    if (localPreferences != null)
	    {
			SharedPreferences.Editor localEditor = localPreferences.edit();
			if (localEditor != null)
			{
				localEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				localEditor.commit();
			}
	    }
	    
	    if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Applies the mode to the service, then to the local playlist, so both follow it even when
	 * they are separate objects; the mode name is stored so loadRepeatMode returns it later.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
	{
		if (this.audioService != null)
			this.audioService.setRepeatMode(repeatMode);
		if (this.playlist != null)
			this.playlist.repeatMode = repeatMode;
		
		updateRepeatIcon(repeatMode);

        SharedPreferences localPreferences = getAudioPreferences();
        if (localPreferences != null)
        {
			SharedPreferences.Editor localEditor = localPreferences.edit();
			if (localEditor != null)
			{
				localEditor.putString("REPEAT_MODE", repeatMode.name());
				localEditor.commit();
			}
        }
		
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	/**
	 * Checks in order: mounted external storage, a valid index, not a live stream, and phone
	 * hardware for ringtones only. Each failure shows a toast; success starts SetRingtoneService
	 * with the item, the playlist folder and the RingtoneManager type.
	 */
	private void setTrackAsSound(int trackIndex, int soundType)
	{
		String stat = Environment.getExternalStorageState();
		
		if (!Environment.MEDIA_MOUNTED.equals(stat))
		{
			String message = 
				getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType));
				
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				
			return;
		}
		
		if (playlist != null)
		{
			AudioItem audioItem =
				playlist.isValidIndex(trackIndex) ?
					playlist.getItem(trackIndex) :
					null;

			if (audioItem != null)
			{
				if (!audioItem.type.isLiveStream())
				{
					// Notification and alarm sounds are accepted on any device; only the ringtone
					// needs phone service.
					if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE)
					{
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.dev.app.hamada.hilal.SetRingtoneService.AUDIO_ITEM", audioItem);
						serviceIntent.putExtra("com.dev.app.hamada.hilal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.dev.app.hamada.hilal.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(serviceIntent);
					}
				
					else
					{
						String message =
							getString(R.string.unable_to_set_ringtone_on_wifi);
							
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				}
				
				else
				{
					String message = 
						getString(
							R.string.unable_to_set_live_stream,
							getSoundTypeName(soundType));
						
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}
			}
			
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * statusText is updated even when the view is missing, so the text is still saved with the
	 * instance state and reapplied in onCreate.
	 */
	private void setTrackTitleText(String text)
	{
        statusText = text;
        
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(statusText);
	}

	/**
	 * One listener serves OK and Cancel; it tells them apart by the which argument, and dismissing
	 * the dialog goes to the cancel listener.
	 */
	private void showPermissionDialog(
		String message,
		DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
		.show();
	}

	/**
	 * Empty or null text shows nothing; otherwise the single cached Toast gets the new text and is
	 * shown again.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Called from the fetch callbacks. The task and item are cleared first, so a recreation after
	 * this point does not treat the fetch as pending. The rest runs through the handler: it closes
	 * progress dialog 3, fills the track fields and opens dialog 2, which onPrepareDialog then
	 * fills.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo, final TrackInfo trackInfo)
	{
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler == null)
			return;

		handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					String shoutcast;

					// Compared by reference with StreamInfo.empty(), so the value onPrepareDialog
					// passes for a known-bad URL gives the plain title and an empty stream
					// section.
					if (streamInfo != null && streamInfo != StreamInfo.empty())
					{
						String nl = System.getProperty("line.separator");
						trackTitle = streamInfo.getDescription().length() > 0 ?
							item.title + nl + nl + streamInfo.getDescription() :
							item.title;
						StringBuilder sb = new StringBuilder();
					
						sb.append(
							getString(
								streamInfo.status != 0 ?
									R.string.metadata_status_online :
									R.string.metadata_status_offline));
						sb.append(nl);
						sb.append(getString(
							R.string.metadata_current_listeners,
							Integer.valueOf(streamInfo.currentListeners),
							Integer.valueOf(streamInfo.uniqueListeners)));
						sb.append(nl);
						sb.append(getString(
							R.string.metadata_peak_listeners,
							Integer.valueOf(streamInfo.peakListeners)));
						sb.append(nl);
						sb.append(getString(
							R.string.metadata_max_listeners,
							Integer.valueOf(streamInfo.maxListeners)));
						sb.append(nl);
						sb.append(getString(
							R.string.metadata_bitrate,
							Integer.valueOf(streamInfo.bitrate)));
						shoutcast = sb.toString();
					}

					else
					{
						trackTitle = item.title;
						shoutcast = "";
					}

					trackShoutcast = shoutcast;
					// Artist, album and year come from a file's tags. Without tags they are cleared so
					// onPrepareDialog hides those sections.
					trackArtist = trackInfo != null ? trackInfo.artist : "";
					trackAlbum = trackInfo != null ? trackInfo.album : "";
					trackYear = trackInfo != null ? trackInfo.year : "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					isNewTrackHtml(item.uri);
				}
			}
		);
	}

	/**
	 * Seeds the manager with a playlist built from the path, the stored modes and the owner class,
	 * without withResources, and passes the ids of the four track resource arrays. The manager
	 * reports back with PLAYLIST_EXPANDED or an expanding error, and SAVE_AFTER_EXPANDING asks it
	 * to write the JSON file afterwards. The spinner started here stops in either reply.
	 */
	private void startPlaylistExpand()
	{
		Intent intent = new Intent(
			"com.dev.app.hamada.hilal.Audio469730.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio469730_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.path = "Audio469730/playlist_898468_532887_469730";
		playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistBuilder.shuffleMode = loadShuffleMode();
		playlistBuilder.repeatMode = loadRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		
		Audio469730_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
		
		intent.putExtra(
			"com.dev.app.hamada.hilal.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio469730_track_files);
		
		intent.putExtra(
			"com.dev.app.hamada.hilal.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio469730_track_titles);
			
		intent.putExtra(
			"com.dev.app.hamada.hilal.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio469730_track_descriptions);
	
		intent.putExtra(
			"com.dev.app.hamada.hilal.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio469730_track_types);
		
		intent.putExtra(
			"com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME",
			"Audio469730_playlist.json");
			
		intent.putExtra(
			"com.dev.app.hamada.hilal.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
	
		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * Reconciles the cache records with the files once the list and the cache service are both
	 * there. A sync still running is cancelled first.
	 */
	private void startCacheSync()
	{
		// Reached from refreshRecyclerView, the cache connection and the cache LOADED broadcast,
		// so whichever of the list and the cache service arrives last starts the sync.
		if (playlist == null || audioCacheService == null)
			return;

		if (cacheTask != null)
			cacheTask.cancel(true);

		cacheTask = new PlaylistCacheTask();
		// The task reads this activity's playlist and service fields from its background thread.
		cacheTask.activity = this;
		cacheTask.execute();
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * With no menu yet, only the flag is set, and onCreateOptionsMenu calls this again once the
	 * refresh item exists.
	 */
	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		// Cleared even when no menu exists, so a spinner cancelled before the menu was built is
		// not replayed.
		startProgressWhenReady = false;
	}

	/**
	 * When the service already holds the same logical playlist, the new copy takes over the
	 * service's current track and player state, and then replaces it in the service with
	 * startIndex reset to 0.
	 */
	private void syncServicePlaylist(Playlist playlist)
	{
		if (audioService == null || playlist == null)
			return;

		Playlist oldPlaylist = audioService.getPlaylist();
		if (oldPlaylist != null)
		{
			Playlist.validate();
			if (!oldPlaylist.matches(this.playlist))
			{
				// A service holding some other playlist is left alone; the early return also skips
				// the setPlaylist below.
				if (!oldPlaylist.isSameAs(playlist))
					return;

				int index = oldPlaylist.getCurrentIndex();
				
				// Keep the track the service is playing selected in the new playlist
				if (index == -1 || !playlist.isValidIndex(index)
					|| !AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem audioItem = audioService.getCurrentItem();
					
					if (audioItem != null)
					{
						index = playlist.indexOf(audioItem);
						if (index == -1)
							index = playlist.indexOfUri(audioItem.uri);
					}
					else
						index = -1;
				}
				
				if (playlist.isValidIndex(index))
					playlist.setCurrentIndex(index);
			}
			
			playlist.playerState = audioService.getState();
		}
		
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
	}

	/**
	 * Pause is shown only when playing and the service holds this activity's playlist; otherwise
	 * play is shown, so one of the two buttons is always visible.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean operational = playing && isPlaylistPlaying();
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if (playButton != null)
			playButton.setVisibility(operational ? View.GONE : View.VISIBLE);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (pauseButton != null)
			pauseButton.setVisibility(operational ? View.VISIBLE : View.GONE);
	}

	/**
	 * ONE_TRACK gets the repeat-one drawable and the other modes the plain repeat drawable; OFF
	 * uses the inactive color and the repeating modes the active color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
        	int newColor;
        	
	    	switch (repeatMode)
	    	{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					newColor = inactiveColor;
					break;
					
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
					newColor = activeColor;
					break;
					
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(
						ThemeUtils.resolveColor(
							this,
							R.attr.colorPrimary));
					newColor = activeColor;
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
	    	}

			imageView.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
        ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
        	int newColor;
        	
        	switch (shuffleMode)
        	{
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					newColor = inactiveColor;
					break;
					
				// SHUFFLE keeps the drawable already on the view and only switches it to the
				// active color.
				case SHUFFLE:
					newColor = activeColor;
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(
						inactiveColor,
						PorterDuff.Mode.SRC_IN);
					return;
        	}

			imageView.setColorFilter(
				newColor,
				PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Unlike refreshPlaybackUi, this leaves the bar's enabled state and maximum unchanged and only
	 * zeroes the progress and the time text.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Receives the HTML fetch started for a live stream in onPrepareDialog. The weak reference
	 * lets a result arriving after the activity is gone be dropped.
	 */
	class AudioItemCallback implements HtmlFetchTask.ResultListener
	{
		private WeakReference<Audio469730> activityRef;
		private AudioItem audioItem;

		AudioItemCallback(Audio469730 activity, AudioItem audioItem)
		{
			activityRef = new WeakReference<Audio469730>(activity);
			this.audioItem = audioItem;
		}

		@Override
		public void onResult(StreamInfo streamInfo)
		{
			Audio469730 activity = activityRef != null ? activityRef.get() : null;

			if (activity == null)
				return;

			activity.showTrackInfo(audioItem, streamInfo, null);
		}

		/**
		 * Only ERROR_NO_INFO and ERROR_NO_PAGE keep the stream's URL in lastBadHtml, so the next
		 * lookup of that stream skips the fetch. All other codes are ignored.
		 */
		@Override
		public void onError(String url, int errorCode)
		{
			Audio469730 activity = activityRef != null ? activityRef.get() : null;

			if (activity != null && (errorCode == HtmlFetchTask.ERROR_NO_INFO || errorCode == HtmlFetchTask.ERROR_NO_PAGE))
				activity.lastBadHtml = url;
		}
	}

	/**
	 * Holds the activity weakly like AudioItemCallback. The dialog opens with the item's own fields
	 * and the file's tags; null track info leaves artist, album and year blank.
	 */
	class AudioItemReadyCallback implements InfoCallback
	{
		private WeakReference<Audio469730> activityRef;
		private AudioItem audioItem;

		AudioItemReadyCallback(Audio469730 activity, AudioItem audioItem)
		{
			activityRef = new WeakReference<Audio469730>(activity);
			this.audioItem = audioItem;
		}

		@Override
		public void onTrackInfo(TrackInfo trackInfo)
		{
			Audio469730 activity = activityRef != null ? activityRef.get() : null;

			if (activity == null)
				return;

			activity.showTrackInfo(audioItem, null, trackInfo);
		}
	}

	/**
	 * Posted when an asset cannot be opened, so the dialog still opens and shows only the item's
	 * own fields.
	 */
	class AudioItemErrorRunnable implements Runnable
	{
		private WeakReference<Audio469730> activityRef;
		private AudioItem audioItem;

		AudioItemErrorRunnable(Audio469730 activity, AudioItem audioItem)
		{
			activityRef = new WeakReference<Audio469730>(activity);
			this.audioItem = audioItem;
		}

		@Override
		public void run()
		{
			Audio469730 activity = activityRef != null ? activityRef.get() : null;

			if (activity == null)
				return;

			activity.showTrackInfo(audioItem, null, null);
		}	
	}

	/**
	 * Every broadcast is ignored unless the service holds this activity's playlist, so UI changes
	 * from another list's playback never reach this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!isPlaylistPlaying())
				return;

			if ("com.dev.app.hamada.hilal.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.dev.app.hamada.hilal.extra.STATE");
				intent.getIntExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must name a PlaybackState constant, because valueOf throws for
				// anything else.
				switch (AudioService.PlaybackState.valueOf(stateString))
				{						
					// Preparing already shows the pause button and zeroes the progress before the
					// track can report a position.
					case Preparing:
						if (audioService != null)
							setTrackTitleText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// A real title is blanked on stop, while the no_track placeholder stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitleText("");
						break;

					case Playing:
						// Playing does a full refresh, which also restarts the once-per-second
						// progress polling.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
					    updatePlayPauseButtons(false);
						// Paused makes the time text blink until the next Preparing, Playing or
						// Stopped state.
						startBlinking();
						break;
								
					default:
						break;
				}

				// Rows are redrawn after any state change so their per-track state follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}

			else if ("com.dev.app.hamada.hilal.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The seek bar takes the service's position directly, and the time label is
					// formatted from the same value.
					int seekPosition = intent.getIntExtra("com.dev.app.hamada.hilal.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}

			else if ("com.dev.app.hamada.hilal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.dev.app.hamada.hilal.extra.NOW_PLAYING_TEXT");
			
				// Empty text becomes the no_track placeholder. While the service is stopped, new
				// text clears a real title instead, which matches the Stopped branch.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}
				
				setTrackTitleText(text);
			}

			else if ("com.dev.app.hamada.hilal.broadcast.TRACK_CHANGED".equals(action))
			{		
			}

			else if ("com.dev.app.hamada.hilal.broadcast.ERROR".equals(action))
			{
				String errorMsg = intent.getStringExtra("com.dev.app.hamada.hilal.extra.ERROR_MESSAGE");
				// The error message replaces the title until the next title or state update; a
				// missing message changes nothing.
				if (errorMsg != null)
					setTrackTitleText(errorMsg);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Once the cache file is read, its records are reconciled with the list.
			if ("com.dev.app.hamada.hilal.AudioCache.broadcast.LOADED".equals(intent.getAction()))
				startCacheSync();
		}	
	}

	/**
	 * Handles the manager's replies. A loaded or expanded playlist replaces the current one, gets
	 * the stored shuffle and repeat modes, is reconciled with the service and is shown; NOT_LOADED
	 * falls back to expanding, and an expanding error or cancel stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.dev.app.hamada.hilal.Audio469730.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before this.playlist is replaced, so it compares the service's list
				// with the previous copy; it is true when the service has no list or was playing
				// the old copy of this one.
				boolean updateService = audioService != null
					&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(Audio469730.this.playlist));
				
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist playlist = Audio469730_PlaylistManager.getLoadedPlaylist();
				
				if (playlist != null)
				{
					Audio469730.this.playlist = playlist;
					// The stored modes override whatever the loaded file carried.
					Audio469730.this.playlist.repeatMode = repeatMode;
					Audio469730.this.playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(Audio469730.this.playlist);
					refreshRecyclerView();
					
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					
					// Writes the loaded list back through the manager with the stored modes
					// applied.
					savePlaylist();
					
					if (updateService)
					{
						audioService.setPlaylist(Audio469730.this.playlist);
						audioService.startIndex = 0;
					}

			        refreshPlaybackUi();
			        
			        // A pause of this list restarts the blink, because refreshPlaybackUi does not
			        // start it.
			        if (audioService != null && isPlaylistPlaying()
			        	&& audioService.getState() == AudioService.PlaybackState.Paused)
			        {
						startBlinking();
			        }
				}
			}
	
			else if ("com.dev.app.hamada.hilal.Audio469730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no usable saved file, the playlist is rebuilt from the resource arrays
				// instead.
				startPlaylistExpand();
			}

			else if ("com.dev.app.hamada.hilal.Audio469730.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as PLAYLIST_LOADED except the save, which SAVE_AFTER_EXPANDING
				// already asked the manager to do; the spinner stops even when no playlist came
				// back.
				boolean updateService = audioService != null
					&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(Audio469730.this.playlist));
				
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist playlist = Audio469730_PlaylistManager.getLoadedPlaylist();
				
				if (playlist != null)
				{
					Audio469730.this.playlist = playlist;
					Audio469730.this.playlist.repeatMode = repeatMode;
					Audio469730.this.playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(Audio469730.this.playlist);
					refreshRecyclerView();
					
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					
					if (updateService)
					{
						audioService.setPlaylist(Audio469730.this.playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshSpinner();
			}

			else if ("com.dev.app.hamada.hilal.Audio469730.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}

			else if ("com.dev.app.hamada.hilal.Audio469730.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String playlistStatusString = intent.getStringExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.STATUS");
				if (playlistStatusString != null)
				{
					switch (PlaylistStatus.valueOf(playlistStatusString))
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
							
						// Only an expand that failed or was cancelled needs UI cleanup, since only
						// expanding starts the spinner.
						case CANCELLED_EXPANDING:
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
	
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.dev.app.hamada.hilal.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}

			else if ("com.dev.app.hamada.hilal.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Holds the playback service between onStart and onStop; the service instance is taken from
	 * the binder's weak reference.
	 */
	private ServiceConnection playbackConnection =
		new ServiceConnection()
	{ 
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) 
        { 
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // Restarts the blink on reconnect while this list is paused, since onStop stopped it.
            if (audioService != null && isPlaylistPlaying()
            	&& audioService.getState() == AudioService.PlaybackState.Paused)
            {
				startBlinking();
		    }
		    
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service list that isSameAs this one is adopted as is. A null or
				// empty service list receives this playlist. A different non-empty list is left
				// playing untouched.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					boolean samePlaylist = playlist.isSameAs(servicePlaylist);
					
					if (samePlaylist)
					{
						// Adopting the service's object lets index and state changes made by the
						// service show in this activity and its adapter.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				
				// Unlike the pending auto-play in refreshRecyclerView, this path starts the track
				// without checking whether the service is stopped or paused.
				if (pendingAutoPlayTrack >= 0)
				{
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

        	updateShuffleIcon(loadShuffleMode());
        	updateRepeatIcon(loadRepeatMode());
        } 

        @Override
        public void onServiceDisconnected(ComponentName name) 
        { 
            // audioService is kept after a disconnect, so playTrack can later bind again with it.
            serviceBound = false; 
        }
	}; 

	/**
	 * On connect, the shared "audio_cache.dat" file is selected first, and then this activity's
	 * own "Audio469730_cache.dat" is merged into it before the sync runs.
	 */
	private ServiceConnection cacheConnection =
		new ServiceConnection()
	{ 
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) 
        { 
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true; 
			audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio469730_cache.dat");
            startCacheSync();
        } 

        @Override
        public void onServiceDisconnected(ComponentName name) 
        { 
            cacheBound = false; 
            playlistLoader = null;
        }
	}; 

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the row position and its group id the action (1-3 sounds, 4 share, 6
	 * info, the adapter's 11-19), which onContextItemSelected reads back. Player entries are
	 * marked current only when the service holds this list and the row is its current index.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (showRingtoneMenu && hasPhoneService())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

		if (showNotificationMenu)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

		if (showAlarmMenu)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

		if (showShareMenu)
			menu.add(4, position, 0, R.string.audio_context_menu_share);

		PlaylistAdapter.addPlayerAndCacheEntries(menu, position, isPlaylistPlaying() && playlist.isCurrentIndex(position),
				audioService, audioCacheService, audioItem);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio469730_activity_title);
	}

	/**
	 * Returns "audio_event", the type name lower-cased with a suffix.
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Maps a RingtoneManager type to its label for error toasts; any other value throws
	 * IllegalArgumentException, and the callers here pass only the three types.
	 */
	private String getSoundTypeName(int soundType)
	{
		int stringTag;
		
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringTag = R.string.ringtone;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				stringTag = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_ALARM:
				stringTag = R.string.alarm_sound;
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		
		return getString(stringTag);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

    /**
     * Keeps the share item pinned as an action with its icon, or removes it. The refresh item is
     * kept only when the playlist is expandable, and a spinner requested before the menu existed
     * is replayed here.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (showShareItem)
        {
    	    MenuItem shareItem = menu.findItem(R.id.share);
        	if (shareItem != null)
        	{
        		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		
        		if (shareItem != null)
    	    	{
    	    		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    				shareItem.setIcon(R.drawable.ic_share_black_24dp);
    	    	}
        	}
        }
        else
        	menu.removeItem(R.id.share);
        
        if (needRefreshAction)
        {
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        if (startProgressWhenReady)
	        	startRefreshSpinner();
        }
        else
        {
        	refreshMenuItem = null;
	        menu.removeItem(R.id.refresh);
        }

    	return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * 50 is the write-settings screen started by requestWriteSettingsAndSave. If the permission is
	 * now held and a save is pending, it goes on to the storage permission step; otherwise the
	 * pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
				{
					saveTrackWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			
			else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		
	    super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play plays the current index and pause and stop send service actions. Prev and next go to
	 * the service when it holds this list and otherwise only move the local selection. Shuffle
	 * toggles the mode and repeat cycles through its three modes.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		
		int id = view.getId();

        if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				
				Intent serviceIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
	
				// Without a playlist, index 0 is sent, and setPlaylist above was handed null.
				serviceIntent.putExtra("com.dev.app.hamada.hilal.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
	
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		
        else if (id == R.id.pause)
		{
        	if (audioService != null)
        	{
				Intent serviceIntent = new Intent(
					audioService.getPauseAction(),
					null,
					this,
					audioService.getClass());
				startService(serviceIntent);
			}	
		}
		
        else if (id == R.id.stop)
		{
        	if (audioService != null)
        	{
				Intent serviceIntent = new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass());
					
				startService(serviceIntent);
        	}
		}
		
        else if (id == R.id.prev)
		{
			if (isPlaylistPlaying())
			{
				Intent btnIntent = new Intent(
					audioService.getPrevAction(),
					null,
					this,
					audioService.getClass());

				startService(btnIntent);
			}
			
			else
			{
				// The service is not told of this local move; a later play starts from the new
				// current index.
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
	   				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		
        else if (id == R.id.next)
		{
			if (isPlaylistPlaying())
			{
				Intent btnIntent = new Intent(
					audioService.getNextAction(),
					null,
					this,
					audioService.getClass());
				
				startService(btnIntent);
			}
			
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
	   				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		
        else if (id == R.id.indicator_shuffle)
		{
			// Toggles from the stored mode, not from the playlist field, so the icon, the menu
			// check and this toggle all follow the same preference.
			Playlist.ShuffleMode shuffleMode = loadShuffleMode(); 
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(
					Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(
					Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
		}				
		
        else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = loadRepeatMode();

			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}		
	}

	/**
	 * The item id is the row position, and -1 means the entry did not come from a row menu. An
	 * action whose menu flag is off breaks to the final return true, so the selection is consumed
	 * without effect.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(item);
		
		// Group ids: 1-3 save as sound, 4 share, 6 track info, 11-19 playback and cache actions
		switch (item.getGroupId())
		{
			case 6:
			{
	            if (playlist != null)
	            {
	                AudioItem audioItem = playlist.getItem(trackIndex);
	                if (audioItem != null)
	                {
	                	audioItem.type.isLiveStream();
	                	trackInfoItem = audioItem;
	                	// Only the item is recorded here; onPrepareDialog for the progress dialog
	                	// starts the actual fetch.
	                	showDialog(3);
	                }
				}

				return true;
			}

			case 1:
			{
				if (!showRingtoneMenu)
					break;

				// When WRITE_SETTINGS is already held, the flow goes straight to the storage
				// check; otherwise the settings screen comes first and onActivityResult continues
				// it.
				if (canWriteSettings())
					saveTrackWithPermission(1, trackIndex);
				else
					requestWriteSettingsAndSave(1, trackIndex);
				
				return true;
			}
			
			case 2:
			{
				if (!showNotificationMenu)
					break;
				
				if (canWriteSettings())
					saveTrackWithPermission(2, trackIndex);
				else
					requestWriteSettingsAndSave(2, trackIndex);
				
				return true;
			}
			
			case 3:
			{
				if (!showAlarmMenu)
					break;
				
				if (canWriteSettings())
					saveTrackWithPermission(3, trackIndex);
				else
					requestWriteSettingsAndSave(3, trackIndex);
				
				return true;
			}
			
			case 4:
			{
				if (!showShareMenu)
					break;

				Intent shareIntent = null;
				
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						String musicString = buildNowPlayingText(audioItem);
						// An item with neither title nor URI gives empty text, so the share falls
						// back to the app name.
						if (musicString.length() == 0)
							musicString = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, musicString);
					}
					
					else
	   					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				
				else
	   				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				
				if (shareIntent != null)
					startActivity(shareIntent);

				return true;
			}

			// Download and then play. The download carries a PendingIntent that later starts
			// AudioService with this track, playlist id, manager prefix, title and a nested
			// PendingIntent to reload the saved playlist file; fresh request codes from
			// IdGenerator keep each PendingIntent distinct rather than matched to an earlier one.
			case 11:
			{
	            if (playlist != null)
	            {
	                AudioItem audioItem = playlist.getItem(trackIndex);
	                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
	                {
						int requestCode = IdGenerator.next();
						String title = audioItem.title;

						Intent playIntent = new Intent(
							"com.dev.app.hamada.hilal.audio.action.PLAY",
							null,
							this,
							AudioService.class);

						playIntent.putExtra("com.dev.app.hamada.hilal.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);
						if (playlist != null)
							playIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra(
							"com.dev.app.hamada.hilal.extra.PLAYLIST_MANAGER_PREFIX",
							Audio469730_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.dev.app.hamada.hilal.extra.TITLE", title);

						Intent loadIntent = Audio469730_PlaylistManager.createLoadIntent(this, "Audio469730_playlist.json");
						playIntent.putExtra(
							"com.dev.app.hamada.hilal.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (autoplayIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

	                	// A bound cache service is called directly; otherwise the same download is
	                	// sent as a DOWNLOAD intent with the autoplay PendingIntent.
	                	if (audioCacheService != null)
	                		audioCacheService.download(audioItem.uri, false, true, autoplayIntent);

	                	else
	                	{
							Intent intent = new Intent(
								"com.dev.app.hamada.hilal.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);

							intent.putExtra("com.dev.app.hamada.hilal.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dev.app.hamada.hilal.extra.AUTOPLAY", true);
							intent.putExtra("com.dev.app.hamada.hilal.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
	                	}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
	                }
	            }

	    		return true;
			}
			
			case 12:
			{
	            if (playlist != null)
	            {
	                AudioItem audioItem = playlist.getItem(trackIndex);
	                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
	                {
	                	// Queues the download with no autoplay; the intent fallback sends AUTOPLAY
	                	// false for the same effect.
	                	if (audioCacheService != null)
	                		audioCacheService.queueDownload(audioItem.uri);

	                	else
	                	{
							Intent intent = new Intent(
								"com.dev.app.hamada.hilal.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);

							intent.putExtra("com.dev.app.hamada.hilal.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dev.app.hamada.hilal.extra.AUTOPLAY", false);
							
							startService(intent);
	                	}
	                }
	            }
	            
    			return true;
			}

			case 13:
			{
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}

				return true;
			}

			case 14:
			case 15:
			{
				playTrack(trackIndex);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				
				return true;
			}

			case 16:
			{
				// Pause and stop act only when the row is the current track of the service's
				// playlist; selecting them for any other row just consumes the selection.
				if (audioService != null
					&& playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(trackIndex))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
		
					startService(intent);
				}

				return true;
			}
				
			case 17:
			{
				if (audioService != null
					&& playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(trackIndex))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
		
					startService(intent);
				}

				return true;
			}

			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean positionReset = false;
					
					// For the playing track, the service seeks to 0 and the cache progress is
					// zeroed. For any other track, only the stored cache progress is zeroed, which
					// needs the cache service.
					if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
						positionReset = true;
					}
					
	                else if (audioCacheService != null)
	                {
						audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
						positionReset = true;
	                }
					
					if (positionReset)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}

				return true;
			}
				
			case 19:
			{
	            // Deletes the cached file through the bound cache service, or through a DELETE
	            // intent when it is not bound.
	            if (playlist != null)
	            {
	                AudioItem audioItem = playlist.getItem(trackIndex);
	                if (audioItem != null)
	                {
				        if (audioCacheService != null)
							audioCacheService.deleteCache(audioItem.uri);

				        else
				        {
							Intent intent = new Intent(
								"com.dev.app.hamada.hilal.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);

							intent.putExtra("com.dev.app.hamada.hilal.extra.FROM_URI", audioItem.uri);
							
							startService(intent);
				        }
	            	}
	            }

	            return true;
			}

			default:
				return super.onContextItemSelected(item);
		}
		
		return true;
	}

	/**
	 * Order: inflate the control bar, wire buttons and list, restore saved state, read the launch
	 * extras, then obtain the playlist, set the volume stream, show the ad and tint the toolbar
	 * controls. Playlist results from the manager arrive only after onStart registers the
	 * receivers.
	 */
	@Override
	public void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
        setToolbarTitle(R.string.Audio469730_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
        	stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
        		stub.setVisibility(View.GONE);
        }
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appNameResId == -1)
			appNameResId = AppNameHelper.getAppNameResId(this);
		
		boolean trackInfoPending;

		if (savedInstance != null)
		{
			// Pending means the dialog was showing, or a fetch was in flight when the state was
			// saved.
			trackInfoPending = savedInstance.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;

			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstance.getString("LastBad7Html");

			trackInfoItem = savedInstance.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				trackInfoPending = true;

			trackTitle = savedInstance.getString("TrackInfoTitle");

			trackAlbum = savedInstance.getString("TrackInfoAlbum");

			trackArtist = savedInstance.getString("TrackInfoArtist");

			trackYear = savedInstance.getString("TrackInfoYear");

			trackShoutcast = savedInstance.getString("TrackInfoShoutcast");

			trackDescription = savedInstance.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstance.getInt("TrackInfoScrollY", 0);
	        
			statusText = savedInstance.getString("StatusText");
			if (statusText != null)
				setTrackTitleText(statusText);
		
			startProgressWhenReady = savedInstance.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstance.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstance.getBoolean("PlaylistIsExpandable");
		}

		else
		{
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// The extras are read only on a fresh launch, so a recreated activity does not replay
		// auto-play.
		if (intent != null && savedInstance == null)
		{
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// While the manager is loading or expanding, no new request is sent; its broadcast
		// delivers the list, and a running expansion only restarts the spinner.
		if (!Audio469730_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio469730_track_types,
				R.array.Audio469730_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The max age is one day, or 0 while the track info dialog is shown
				// or pending.
				loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			
			else
			{
				// A list that cannot be expanded is built synchronously from the resource arrays
				// and shown at once, without the manager.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.path = "Audio469730/playlist_898468_532887_469730";
				
				Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.withResources(
					this,
					R.array.Audio469730_track_files,
					R.array.Audio469730_track_titles,
					R.array.Audio469730_track_descriptions,
					R.array.Audio469730_track_types);

				tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode = loadShuffleMode();
				tracksBuilder.repeatMode = loadRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				
				playlist = tracksBuilder.build();
				
				refreshRecyclerView();
			}
		}
		
		else
		{
			if (savedInstance == null)
			{
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio469730_track_types,
					R.array.Audio469730_track_files);

				// Restored state already carries these flags, so they are recomputed only on a
				// fresh launch.
				needRefreshAction = playlistExpandable;
			}

			if (Audio469730_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();

		applyToolbarTheme(-1);
	}

	/**
	 * Managed dialogs: showDialog creates each id once and calls onPrepareDialog on every show.
	 * removeDialog(3) in the cancel path discards the progress dialog, so a later request starts
	 * from a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		ProgressDialog dialog;

		switch (id)
		{
			case 2:
				trackInfoView =
					LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(
						android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}
					)
				.create();

			case 3:
				dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancelling with no task running leaves the dialog cached.
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(3);
							}
						}
					}
				);
				return dialog;
		}

		return super.onCreateDialog(id);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info fetch so its callback finds no dialog to update, and drops the
	 * service reference.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;
		
		super.onDestroy();
	}

	/**
	 * The shuffle items mark themselves unhandled, so the superclass also receives them after the
	 * mode is set. Repeat items act only with a playlist. Share builds the text from the service's
	 * now-playing text and shareable URI, or from the current local item, falling back to the app
	 * name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		int itemId = item.getItemId();

        switch (itemId)
        {
        	case R.id.shuffle_mode_on:
        		setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        		handled = false;
        		break;
	    		
        	case R.id.shuffle_mode_off:
        		setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        		handled = false;
        		break;
	   		
        	case R.id.repeat_mode_all:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;
			}
        			
        	case R.id.repeat_mode_single:
        	{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;
			}
        			
        	case R.id.repeat_mode_off:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;
			}
        			
	   		case R.id.refresh:
	   		{
	   			// The scroll position and player state are stored before the list is rebuilt by
	   			// the expansion.
	   			savePlaybackState();
	   			startPlaylistExpand();
	   			getAnalyticsEventName();
	   			getActivityTitleForAnalytics();
				break;
	   		}
			
	   		case R.id.goto_current_track:
	   		{
	   			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
	   		}
			
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());

					startService(serviceIntent);
				}
				
				break;
			}
			
			case R.id.share:
			{
				String musicString = "";
				
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
		            if (title != null && title.length() > 0
		            	&& !title.equals(getString(R.string.no_track)))
		            {
			            musicString = getString(R.string.listening_to, title);
		            }

		            AudioItem streamItem = audioService.getCurrentItem();
		            
		            if (streamItem != null && streamItem.hasShareableUri())
		            {
		            	// The URI is joined with one space only when the text before it is
		            	// non-empty, so a share with no title is just the URI.
		            	if (musicString.length() > 0)
		            		musicString += " ";
			            musicString += streamItem.uri;
		            }
				}
				
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
	                musicString = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (musicString.length() == 0)
		            musicString = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, musicString);
				startActivity(intent);
	   			
				break;
			}
			
        	default:
				handled = false;
				break;
        }
		
		if (!handled)
		{
    		if (super.onOptionsItemSelected(item))
				return true;

			return false;
		}

		return true;
	}

	/**
	 * Saves the scroll row and player state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		savePlaybackState();

		retainingConfig = false;
	}

	/**
	 * Dialog 2 fills five sections, each heading, divider and text hidden when its value is empty.
	 * Dialog 3 starts the fetch that fits the item: an HTML fetch for a live stream, AssetInfoTask
	 * for a bundled asset, StreamInfoTask for any other URI.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				// Nothing is filled once the dialog was dismissed or no view was inflated.
				if (!showingTrackInfo || trackInfoView == null)
					break;

				TextView text;
				View heading;

				text = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (text != null)
					text.setText(
						trackTitle != null && trackTitle.length() > 0 ?
							trackTitle :
							getString(R.string.track_has_no_title));

				heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (text != null)
					{
						text.setText(trackArtist);
						text.setVisibility(View.VISIBLE);
					}
				}

				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (text != null)
					{
						text.setText(trackAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}

				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackYear != null && trackYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (text != null)
					{
						text.setText(trackYear);
						text.setVisibility(View.VISIBLE);
					}
				}

				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (text != null)
					{
						text.setText(trackShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}

				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (text != null)
					{
						text.setText(trackDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							scrollView.post(
								new Runnable()
								{
									@Override
									public void run()
									{
										// Posted so the saved offset is applied after the new text
										// is laid out.
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
							);
						}
					}
				}

				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (text != null)
						text.setVisibility(View.GONE);
				}

				break;
			}

			case 3:
			{	
				AudioItem audioItem = trackInfoItem;

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						// A stream whose last fetch found no info or page skips the fetch and
						// opens the dialog with StreamInfo.empty().
						if (isNewTrackHtml(audioItem.uri))
						{
							trackInfoItem = audioItem;

							AudioItemCallback callback = new AudioItemCallback(
								this,
								audioItem);

							HtmlFetchTask task = new HtmlFetchTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{audioItem.uri});
						}

						else
						{
							showTrackInfo(audioItem, StreamInfo.empty(), null);
						}

						break;
					}

					trackInfoItem = audioItem;

					AudioItemReadyCallback callback = new AudioItemReadyCallback(
						this,
						audioItem);
					
					if (audioItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);

						trackInfoTask = task;

						String assetPath;
						
						try
						{
							String filename = audioItem.uri;
							String folder = playlist.folder;

							// A folder "music" and file "a.mp3" give "music/a.mp3"; a null or
							// empty folder uses the file name alone.
							assetPath =
								folder != null && !"".equals(folder) ?
									folder + "/" + filename :
									filename;
								
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						}

						catch (IOException ex)
						{
							ex.printStackTrace();

							// The failed fetch is forgotten before the error runnable opens the
							// dialog with the item's own fields.
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null)
								handler.post(new AudioItemErrorRunnable(this, audioItem));
						}
					}
					
					else
					{
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					}
				}

				else
				{
					// With no item recorded, an error runnable is posted instead of a fetch.
					if (handler != null)
						handler.post(new TrackInfoErrorRunnable(this));
				}

				break;
			}
		}
	}

	/**
	 * Checks the radio items that match the stored modes each time the menu opens, so the menu
	 * follows changes made by the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
        	SubMenu submenu = shuffleMenuItem.getSubMenu();
        	if (submenu != null)
        	{
        		MenuItem item = submenu.findItem(
        				loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
        					R.id.shuffle_mode_off :
        					R.id.shuffle_mode_on);
        		
        		if (item != null)
        			item.setChecked(true);
        	}
        }
        
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
        	SubMenu submenu = repeatMenuItem.getSubMenu();
        	if (submenu != null)
        	{
        		Playlist.RepeatMode repeatMode = loadRepeatMode();
        		
        		int itemId = R.id.repeat_mode_off;
        		
        		switch (repeatMode)
        		{
	        		case ONE_TRACK:
	        			itemId = R.id.repeat_mode_single;
	        			break;
	        			
	        		case ALL_TRACKS:
	        			itemId = R.id.repeat_mode_all;
	        			break;

	        		default:
	        			break;
        		}
        		
        		MenuItem item = submenu.findItem(itemId);
        		
        		if (item != null)
        			item.setChecked(true);
        	}
        }
        
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A grant runs the save for the stored pendingTrackIndex, while a denial does nothing. The
	 * pending pair is cleared in every case, including codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String[] permissions,
		int[] grantResults)
	{
		// Request codes are the save types: 1 = ringtone, 2 = notification sound, 3 = alarm sound
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			
				break;
			
			case 2:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			
				break;
			
			case 3:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			
				break;
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// After a stop, an expanded playlist is expanded again and a saved one is reloaded if
		// under a day old; other statuses wait for broadcasts.
		if (playlistExpandable)
		{
			AdManager.resume();
			
			PlaylistStatus status = Audio469730_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				startPlaylistExpand();
			}

			else if (status == PlaylistStatus.SAVED)
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstance)
	{
		super.onRestoreInstanceState(savedInstance);
	}

	@Override 
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read from the live view only while it is shown; otherwise no
	 * offset is written and onCreate restores 0. The other fields are saved unconditionally so
	 * onCreate can rebuild the dialog text.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo",
				trackInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service with its START action unless bound or binding, and binds the
	 * cache service. Each receiver is registered only if its field is null, which onStop resets,
	 * so repeated starts never register twice. The final refresh shows the idle state until
	 * onServiceConnected refreshes again.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
	
		playerType = PodcastPreferences.getPlayerType(this);
		
        if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent serviceIntent = new Intent(
				"com.dev.app.hamada.hilal.audio.action.START",
				null,
				this,
				AudioService.class);

			// Player type 0 is sent on every bind.
			serviceIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
		}

		// The cache service is bound beside the playback service.
		if (!cacheBound)
			cacheBound = bindService(
				new Intent("com.dev.app.hamada.hilal.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection,
				BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
			IntentFilter filter = new IntentFilter("com.dev.app.hamada.hilal.broadcast.STATE_CHANGED");
			
			filter.addAction("com.dev.app.hamada.hilal.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dev.app.hamada.hilal.broadcast.POSITION_CHANGED");
			filter.addAction("com.dev.app.hamada.hilal.broadcast.TRACK_CHANGED");
			filter.addAction("com.dev.app.hamada.hilal.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.dev.app.hamada.hilal.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dev.app.hamada.hilal.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.dev.app.hamada.hilal.Audio469730.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dev.app.hamada.hilal.Audio469730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dev.app.hamada.hilal.Audio469730.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dev.app.hamada.hilal.Audio469730.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dev.app.hamada.hilal.Audio469730.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.dev.app.hamada.hilal.AudioCache.broadcast.LOADED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }
        
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, then unbinds and unregisters what onStart set up. The cached title view and seek
	 * bar are dropped so the next refresh looks them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipping while the manager is busy avoids starting a second save over a running save or
		// expansion.
		if (playlistExpandable && !Audio469730_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
        // Mirrors onStart: unbinds and unregisters everything registered there, a pending bind too.
        if (serviceBound || serviceBinding)
        {
			unbindService(playbackConnection);
	        serviceBound = false;
	        serviceBinding = false;
        }
	
        if (audioServiceReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
	        audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
	        setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
	        playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
	        audioCacheServiceReceiver = null;
        }

        if (cacheBound)
        {
			unbindService(cacheConnection);
	        cacheBound = false;
        }

        trackTitleView = null;
        seekBar = null;
        
		stopRefreshSpinner();

		// The blink starts again from onServiceConnected when onStart binds while paused.
		stopBlinking();
		blinkTimer.stop();
	}

    /**
     * A bottom swatch of -1 leaves the control bar background as it was; the top swatch goes to
     * applyToolbarTheme, where -1 falls back to the theme-derived text color.
     */
    @Override
	protected void onToolbarSwatchReady(int bottomSwatchColor, int topSwatchColor)
	{
		if (bottomSwatchColor != -1)
		{
			toolbarColor = bottomSwatchColor;
	
			LinearLayout llayout = (LinearLayout) findViewById(R.id.music_controls);
			if (llayout != null)
		   		llayout.setBackgroundColor(toolbarColor);
		}

		applyToolbarTheme(topSwatchColor);
	}

    @Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reconciles the cache records of every track with the files on disk and with the service.
	 * Each downloaded track has its cached flag cleared when its file is gone, or set when a
	 * DOWNLOADED record has its file. Without a connected service, the queue, stop and
	 * playing-state steps are skipped.
	 */
	final class PlaylistCacheTask extends AsyncTask
	{
		Audio469730 activity;
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean changed = false;

			if (playlist != null && activity.audioCacheService != null)
			{
				boolean useCaching = CacheSettings.isEnabled();
				boolean useQueuing = CacheSettings.isAutoDownload();
				
				if (audioService != null)
				{
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another list, isPlayingTrack is only used together
					// with samePlaylist, so no track here is treated as playing.
					AudioItem playingTrack = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					
					for (int i = 0; i < trackCount; i++)
					{
						if (isCancelled())
							break;
						
						AudioItem track = playlist.getItem(i);
						
						if (track == null)
							continue;
						
						String audioUri = track.uri;
						boolean isPlayingTrack = track.isSameAs(playingTrack);
						
						if (activity.audioCacheService.isDownloaded(audioUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
							
							if (cacheItem.cached)
							{
								// fileExists is also false when caching is disabled, so turning
								// caching off clears every cached flag on the next sync.
								boolean fileExists = 
									useCaching
									&& activity.audioCacheService != null
									&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
									&& (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
								
								if (!fileExists)
								{
									activity.audioCacheService.setCachedFlag(audioUri, false);
									changed = true;
								}
							}
							
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean fileExists = 
									useCaching
									&& activity.audioCacheService != null
									&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
									&& (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
								if (fileExists)
									activity.audioCacheService.setCachedFlag(audioUri, true);
								else
									activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
								changed = true;
							}
							
							CacheItem.CacheState cacheState = cacheItem.state;
							
							// With auto-download on, a queued record is queued again in the
							// service, except for tracks that cannot be cached or are live
							// streams.
							if (useQueuing && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (track.isCacheable() && !track.type.isLiveStream())
									activity.audioCacheService.queueDownload(track.uri);
							}
							
							else if ((cacheState == CacheItem.CacheState.PLAYING
								|| cacheState == CacheItem.CacheState.STREAMING)
								&& (!samePlaylist || !isPlayingTrack))
							{
								activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						
						if (samePlaylist && isPlayingTrack)
						{
							CacheItem.CacheState newState;
							
							// The service's current track records STREAMING, PLAYING or PAUSED
							// from the service; when the service is stopped, the record is left as
							// it is.
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
									newState = CacheItem.CacheState.STREAMING;
								else
									newState = CacheItem.CacheState.PLAYING;
							}
							
							else if (audioService.isPaused())
								newState = CacheItem.CacheState.PAUSED;

							else
								continue;

							activity.audioCacheService.setStatus(audioUri, newState);
							changed = true;
						}
					}
				}
				
				else
				{
					int trackCount = playlist.size();
					
					for (int i = 0; i < trackCount; i++)
					{
						if (isCancelled())
							break;
					
						AudioItem track = playlist.getItem(i);
						if (track == null)
							continue;
						
						String audioUri = track.uri;
						if (activity.audioCacheService.isDownloaded(audioUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
							
							if (cacheItem.cached)
							{
								boolean fileExists = 
									useCaching
									&& activity.audioCacheService != null
									&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
									&& (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
								if (!fileExists)
								{
									activity.audioCacheService.setCachedFlag(audioUri, false);
									changed = true;
								}
							}
							
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean fileExists = 
									useCaching
									&& activity.audioCacheService != null
									&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
									&& (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
								if (fileExists)
									activity.audioCacheService.setCachedFlag(audioUri, true);
								else
									activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
								changed = true;
							}
						}
					}
				}
			}
			
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			
			// A sync cancelled by a newer one or by onStop does not redraw, and one that changed
			// nothing skips the redraw.
			if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Polls the service position once a second and stops rescheduling once playback is no longer
	 * playing or the seek bar was dropped by onStop.
	 */
	private Runnable progressUpdater =
		new Runnable()
		{
	        @Override
	        public void run()
	        {
				if (audioService == null)
					return;
				
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					
					else
					{
						// With no position (-1), the bar is given -1 and the label reads "0:00".
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
	        }
		}
	;
}
