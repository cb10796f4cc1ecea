/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome to the rest of the app through local broadcasts. Each status
 * change is also written to private SharedPreferences, so the static helpers can answer "is it
 * busy" from any context without binding to the service. A successful load or expand stores the
 * result in a static field that all instances and callers share. Expanding and saving work on that
 * stored playlist, so a load (or setCurrentPlaylist) must come first. A cancel request is picked
 * up in onStartCommand on the main thread, and the worker checks the flags it sets.
 */
package com.mivorio.dev800077.app987176;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597287614_a026abd672_PlaylistManager extends IntentService
{
	/**
	 * Action strings start with the prefix returned by getActionPrefix.
	 */
	private static final String ACTION_LOAD = 
	    "com.mivorio.dev800077.app987176.Audioplayer_1597287614_a026abd672.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = 
		"com.mivorio.dev800077.app987176.Audioplayer_1597287614_a026abd672.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = 
		"com.mivorio.dev800077.app987176.Audioplayer_1597287614_a026abd672.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = 
		"com.mivorio.dev800077.app987176.Audioplayer_1597287614_a026abd672.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions also start with getActionPrefix, so a receiver can filter on that prefix.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = 
		"com.mivorio.dev800077.app987176.Audioplayer_1597287614_a026abd672.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.mivorio.dev800077.app987176.Audioplayer_1597287614_a026abd672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
		"com.mivorio.dev800077.app987176.Audioplayer_1597287614_a026abd672.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
		"com.mivorio.dev800077.app987176.Audioplayer_1597287614_a026abd672.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = 
		"com.mivorio.dev800077.app987176.Audioplayer_1597287614_a026abd672.PlaylistManager.broadcast.ERROR";

	/**
	 * Shared by every service instance and by callers through getCurrentPlaylist and
	 * setCurrentPlaylist. It is replaced when a load or expand succeeds and is not cleared on
	 * failure.
	 */
	private static Playlist currentPlaylist = null;
	private static final String PREFS = 
		"com.mivorio.dev800077.app987176.Audioplayer_1597287614_a026abd672.PlaylistManager";
	/**
	 * Preference key under the PREFS file that holds the PlaylistStatus name.
	 */
	private static final String STATUS = "STATUS";
    
	// Intent data
	public static final String EXTRA_FILENAME = 
		"com.mivorio.dev800077.app987176.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.mivorio.dev800077.app987176.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = 
			"com.mivorio.dev800077.app987176.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
			"com.mivorio.dev800077.app987176.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.mivorio.dev800077.app987176.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.mivorio.dev800077.app987176.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.mivorio.dev800077.app987176.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = 
			"com.mivorio.dev800077.app987176.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = 
			"com.mivorio.dev800077.app987176.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Applies only when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;// 24 hours

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public Audioplayer_1597287614_a026abd672_PlaylistManager()
	{
		super("Audioplayer_1597287614_a026abd672_PlaylistManager");
	}
	
	/**
	 * Builds an intent that makes this service perform action ACTION_LOAD
	 * for the given file.
	 */
	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1597287614_a026abd672_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// No age limit
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// loaded.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Obtained before any intent is handled, because every broadcast method goes through it.
		broadcastManager = 
			LocalBroadcastManager.getInstance(this);
	}

	// From IntentService
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// A cancel must act right away, so it is handled here rather than waiting behind
			// queued work. The intent still goes to super afterwards, so it is also queued, and
			// onHandleIntent does nothing with it.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// From IntentService
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted first, so isLoadingOrExpanding reports busy while the file
				// is being read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A value of 0 turns off the staleness check; if the extra is missing, the one-day
				// default is used.
				long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMS);

					// Cancellation is checked before success, so a load that was cancelled reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						broadcastPlaylistLoaded(filename, playlist);
					}
					else
					{
						// Reached for STALE, NOT_FOUND, ERROR_LOADING or a loader that failed. The
						// broadcast carries the status name so that receivers can tell these
						// apart.
						broadcastPlaylistNotLoaded(filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Copied into a local so that a concurrent setCurrentPlaylist cannot swap the
				// playlist partway through expanding.
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					String playlistId = playlist.id;

					// Each resource id defaults to 0 and is passed to getStringArray as is, so
					// callers need to supply all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String saveTo = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when the flag is set and the filename is not the empty
					// string. savePlaylist separately rejects a null filename.
					final boolean saveAfterExpanding = (!"".equals(saveTo) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist = null;
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null)
							{
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The folder, extensions and base URLs are carried over, so the
								// expanded playlist keeps the source playlist's settings.
								playlistExpander.folder = playlist.folder;
								playlistExpander.allowedExtensions = playlist.allowedExtensions;
								playlistExpander.baseUrl = playlist.baseUrl;
								playlistExpander.baseDescriptionUrl = playlist.baseDescriptionUrl;
								expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked first, so an expansion cut short by a cancel request
					// is never reported as EXPANDED.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told before the broadcast goes out, and
						// broadcastPlaylistExpanded then makes the result the current playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);

						if (saveAfterExpanding)
						{
							// If the save fails, an ERROR_SAVING broadcast follows the EXPANDED
							// broadcast that was already sent.
							savePlaylist(expandedPlaylist, saveTo);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when the file opened and is fresh enough; every other outcome
	 * returns null and is reflected in the status. The new loader is kept in the field so a cancel
	 * or onDestroy can reach it while it runs.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS)
	{
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before opening the file. The age is measured against the
				// timestamp that the loader reads from the file.
				long now = System.currentTimeMillis();

				playlistLoader.open(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					long ageMS = (now - playlistLoader.timestamp);
					// For example, with maxAgeMS 86,400,000 and a file written 30 hours ago, ageMS
					// is 108,000,000 and the file is STALE. A timestamp in the future gives a
					// negative age, which also counts as stale.
					if (maxAgeMS > 0 && (ageMS < 0 || ageMS > maxAgeMS))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService gets the playlist here, but currentPlaylist is only set
						// later in broadcastPlaylistLoaded, and only if no cancellation was seen.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before IOException, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Any path that does not return early ends in ERROR_SAVING. That covers a null playlist, a
	 * null or empty filename, and an IOException during the save.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// This replaces the load-time loader. onDestroy leaves it alone while the status is
			// SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader == null)
			{
				return;
			}
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every change is written through with commit, so readStatus in another component sees it
	 * right away. The value stays until the next change, even after the service stops.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus(STATUS, status);
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Set current playlist to newly loaded playlist
			currentPlaylist = playlist;
			
			// Provide data that is accessible in OnReceive
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Provide data that is accessible in OnReceive
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Set current playlist to newly expanded playlist
			currentPlaylist = playlist;
			
			// Provide data that is accessible in OnReceive
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Provide data that is accessible in OnReceive
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * The current status name tells receivers which failure occurred. The filename and playlist id
	 * are added only when known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Provide data that is accessible in OnReceive
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(STATUS))
			{
				String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}

		return status;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audioplayer_1597287614_a026abd672_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * These checks read the persisted status, not the instance field, so they work from any
	 * context even when no service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean isBusy = false;

		final PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
		{
			isBusy = true;
		}

		return isBusy;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		boolean isBusy = false;

		final PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING)
		{
			isBusy = true;
		}

		return isBusy;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean isBusy = false;

		final PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
		{
			isBusy = true;
		}

		return isBusy;
	}

	/**
	 * The loader is not cancelled while SAVING, so a save in progress can finish. Any pending or
	 * running expansion is cancelled.
	 */
	@Override
	public void onDestroy()
	{
		// Stop unfinished loading (unless saving) and expanding
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Common prefix of the action and broadcast strings, which lets receivers match every message
	 * from this service.
	 */
	static public String getActionPrefix()
	{
		return "com.mivorio.dev800077.app987176.Audioplayer_1597287614_a026abd672.PlaylistManager.";
	}
}
