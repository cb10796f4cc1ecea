/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and a status name stored in private
 * SharedPreferences. onHandleIntent picks a branch by action. Load opens a file through a
 * PlaylistLoader and checks its age. Expand rebuilds the current playlist from four string-array
 * resources through a PlaylistExpander and may then save it. Save writes out the current playlist.
 * The static currentPlaylist is shared by every instance: the loaded and expanded broadcasts
 * replace it, and expand and save read it, so expand needs it set beforehand by a load or by
 * setCurrentPlaylist. Cancel requests are handled in onStartCommand on the main thread and set
 * flags that the worker checks.
 */
package com.mivorio.dev800077.app987176;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev800077.app987176.Playlist.PlaylistExpander;
import com.mivorio.dev800077.app987176.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597288746_386101ed0a_PlaylistManager extends IntentService
{
	/**
	 * Name of the SharedPreferences file; PREFS_STATUS is the key under which setStatus stores the
	 * PlaylistStatus name for readStatus to return in other components.
	 */
	public static final String           PREFS        = "com.mivorio.dev800077.app987176.Audioplayer_1597288746_386101ed0a.PlaylistManager";
	public static final String           PREFS_STATUS = "STATUS";
	private LocalBroadcastManager broadcastManager;
	// get and maintain reference to currently loaded Playlist
	private static     Playlist          currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent may be running on the worker.
	 */
	private volatile   PlaylistLoader    loader;
	private volatile   PlaylistExpander  expander;
	private volatile   PlaylistStatus    status       = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared in this class, so it stays true for the rest
	 * of this service instance's life.
	 */
	private volatile   boolean           cancelled;

	public Audioplayer_1597288746_386101ed0a_PlaylistManager()
	{
		super("Audioplayer_1597288746_386101ed0a_PlaylistManager");
	}

	// Playlist LOAD/EXPAND/SAVE/CANCEL actions
	private static final String ACTION_LOAD  = "com.mivorio.dev800077.app987176.Audioplayer_1597288746_386101ed0a.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE  = "com.mivorio.dev800077.app987176.Audioplayer_1597288746_386101ed0a.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL  = "com.mivorio.dev800077.app987176.Audioplayer_1597288746_386101ed0a.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev800077.app987176.Audioplayer_1597288746_386101ed0a.PlaylistManager.action.EXPAND";
	private static final String PREFIX = "com.mivorio.dev800077.app987176.PlaylistManager.";

	public static String getPrefix() { return PREFS + "."; }

	public static final String EXTRA_MAX_AGE_MILLISECS = PREFIX+"extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = PREFIX+"extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = PREFIX+"extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX+"extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = PREFIX+"extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = PREFIX +"extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PREFIX +"extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX +"extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX +"extra.TRACK_TYPES_RES_ID";
	private static       String BCAST_PREFIX         = "com.mivorio.dev800077.app987176.Audioplayer_1597288746_386101ed0a.PlaylistManager.broadcast.";
	public static final  String BCAST_PLAYLIST_LOADED = BCAST_PREFIX + "PLAYLIST_LOADED";
	public static final  String BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final  String BCAST_PLAYLIST_SAVED = BCAST_PREFIX + "PLAYLIST_SAVED";
	public static final  String BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final  String BCAST_ERROR  = BCAST_PREFIX + "ERROR";
	public static final  String BCAST_CATEGORY = Intent.CATEGORY_DEFAULT;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in int arithmetic without overflow;
	 * it is used when a load intent carries no max-age extra.
	 */
	public static final  long   DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * A max age of 0 makes loadPlaylistFile skip the age check, so the file is read however old
	 * its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String path) 
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597288746_386101ed0a_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, path);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads the persisted status rather than an instance, so any component can call it; EXPANDING
	 * counts as busy both here and in isBusySaving.
	 */
	static boolean isBusyLoading(ContextWrapper contextWrapper) 
	{		
		PlaylistStatus status = readStatus(contextWrapper);		
		
		return (status == PlaylistStatus.LOADING ||
			    status == PlaylistStatus.EXPANDING);
	}
	static boolean isBusySaving(ContextWrapper contextWrapper) 
	{		
		PlaylistStatus status = readStatus(contextWrapper);		
		
		return (status == PlaylistStatus.SAVING ||
			    status == PlaylistStatus.EXPANDING);
	}	
	static boolean isExpanding(ContextWrapper contextWrapper) 
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper uses this manager, so none of them can run before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A load is marked cancelled only when the status is not SAVING, because then the loader
		// is the one savePlaylist created and it is left to finish; a pending or running expander
		// is cancelled either way.
		if (status != PlaylistStatus.SAVING)
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = PlaylistLoader.State.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{	
				// LOADING is persisted first so that isBusyLoading reports true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String path = intent.getStringExtra(EXTRA_FILENAME);				
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist pl = null;

				// A missing or empty path fails at once with ERROR_LOADING and creates no loader.
				if (path == null || "".equals(path))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
				}
				else
				{
					// loadPlaylistFile sets the status itself and returns a playlist only when the
					// file is fresh.
					pl = loadPlaylistFile(path, maxAgeMillisecs);				

					// A cancel wins over the load result: even a playlist that was read is
					// reported as CANCELLED_LOADING and not broadcast as loaded.
					if (!cancelled &&
						(loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled())) 
					{
						if (pl == null)
						{
							Intent msgIntent = new Intent();
							msgIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
							msgIntent.addCategory(BCAST_CATEGORY);
							// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							msgIntent.putExtra(EXTRA_STATUS, status.name());
							msgIntent.putExtra(EXTRA_FILENAME, path);
							broadcastManager.sendBroadcast(msgIntent);
						}
						else
							broadcastPlaylistLoaded(pl, path);
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(path, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) 
			{ 
				setStatus(PlaylistStatus.EXPANDING);
								
				// Expanding works on the playlist already held in currentPlaylist, so with none
				// set the branch ends with ERROR_EXPANDING.
				Playlist playlist = Audioplayer_1597288746_386101ed0a_PlaylistManager.getCurrentPlaylist();
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is kept so that error broadcasts can name the playlist.
				String playlistId = playlist.id;
				boolean save = false;
				Playlist expandedPlaylist = null;
				Resources r;
				String path = null;
				// All four resource-ID extras are required: their default of 0 is not a valid
				// resource ID, and getStringArray throws for it.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
				path = intent.getStringExtra(EXTRA_FILENAME);
				// A null path passes this check because "".equals(null) is false; savePlaylist
				// then rejects it with ERROR_SAVING.
				if (!"".equals(path))
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// The cancel flag is checked before any resource is read.
				if (cancelled) 
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);	
					return;
				} 
				else if ((r = this.getResources()) != null) 
				{
					this.expander = new PlaylistExpander(playlist.id, playlist.title);
					
					if (expander != null) 
					{
						String[] files = r.getStringArray(filesId);
						String[] titles = r.getStringArray(titlesId);
						String[] descs = r.getStringArray(descsId);
						String[] types = r.getStringArray(typesId);

						
						expander.author = playlist.author;
						expander.artwork = playlist.artwork;
						expander.category = playlist.category;
						expander.summary = playlist.summary;

      					// The arrays are passed in files, titles, descriptions, types order to
      					// match the addTracks parameters.
      					expandedPlaylist = expander.addTracks(files, titles, descs, types).build();	
      				}
				}
				
				// A cancel wins here too, even if build produced a playlist.
				if (this.expander != null && this.expander.isCancelled()) 
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} 
				else 
				{
					if (expandedPlaylist != null) 
					{
						// EXPANDED lasts only briefly when a save follows, because savePlaylist
						// moves the status on to SAVING and then to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told before the broadcast, and the broadcast replaces
						// currentPlaylist with the expanded copy.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist, playlistId);
						
						if (save)
							savePlaylist(expandedPlaylist, path);															
					} 
					else 
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				final String path = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; savePlaylist rejects a null playlist or
				// path.
				savePlaylist(currentPlaylist, path);
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Cancel is handled here on the main thread so it reaches the loader and expander
			// while onHandleIntent is still busy; the intent is still queued by super, but
			// onHandleIntent has no branch for it.
			if (ACTION_CANCEL.equals(action)) 
			{	
				cancelled = true;
				if (loader != null)
					loader.state = PlaylistLoader.State.CANCELLED;	
				if (expander != null)
					expander.cancel();	
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylistFile(String path, long maxAgeMillisecs) 
	{
		Playlist playlist = null;
		
		loader = new PlaylistLoader();

		if (loader != null) 
		{
			try 
			{
				// The start time is taken before open, so the age is measured against when the
				// request began.
				final long start = System.currentTimeMillis();
				loader.open(this, path);
				if (!loader.isCancelled() && !loader.isFailed()) 
				{
					final long diff = start - loader.timestamp;
					// For example, start 1,000,000,000 and timestamp 999,000,000 give diff
					// 1,000,000, which is fresh under the one-day default; a negative diff (a
					// timestamp after start) is stale whenever maxAgeMillisecs is positive.
					if (maxAgeMillisecs <= 0 || (diff >= 0 && diff <= maxAgeMillisecs)) 
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before the caller checks for a
						// cancel.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);

				}
			}
			catch (FileNotFoundException e)
			{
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
	 * Returns UNKNOWN when no status has been stored; stored values come only from name(), so
	 * valueOf finds a matching constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) 
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PREFS_STATUS))
			ret = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return ret;
	}

	private void savePlaylist(Playlist playlist, String path) 
	{
		if (playlist == null || path == null || "".equals(path))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
		}
		else 
		{
			setStatus(PlaylistStatus.SAVING);									

			// The saving loader replaces the loader field, which is why onDestroy leaves it alone
			// while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader != null)
			{
				try 
				{
					loader.save(this, path);
					setStatus(PlaylistStatus.SAVED);	
					broadcastSaved(path);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(path, null);
				}
			}
		}
	}
		
	/**
	 * Every change is persisted at once, so the static busy checks see it.
	 */
	private void setStatus(PlaylistStatus s) 
	{
		status = s;
		saveStatus(PREFS_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus value) 
	{
		SharedPreferences prefs = this.getSharedPreferences(PREFS, Context.MODE_PRIVATE);				
		
		if (prefs != null) 
		{
			SharedPreferences.Editor editor = prefs.edit();			
			if (editor != null) 
			{
				editor.putString(key, value.name());				
				// commit writes synchronously, which blocks only the worker thread here.
				editor.commit();
			}								
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String path) 
	{
		if (playlist != null) 
		{
			Intent intent = new Intent();
			intent.setAction(BCAST_PLAYLIST_LOADED);
			intent.addCategory(BCAST_CATEGORY);		
			// Broadcasting a loaded or expanded playlist also makes it the shared current
			// playlist.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, path);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);				
		}		
	}
	private void broadcastPlaylistExpanded(Playlist playlist, String playlistId) 
	{
		if (playlist != null) 
		{
			Intent intent = new Intent();
			intent.setAction(BCAST_PLAYLIST_EXPANDED);
			intent.addCategory(BCAST_CATEGORY);		
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);				
		}		
	}
	private void broadcastSaved(String path) 
	{
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_SAVED);
		intent.addCategory(BCAST_CATEGORY);		
		intent.putExtra(EXTRA_FILENAME, path);
		broadcastManager.sendBroadcast(intent);			
	}
	/**
	 * Always carries the current status name; path and playlist id are added only when non-null.
	 */
	private void broadcastError(String path, String playlistId) 
	{
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(BCAST_CATEGORY);		
		intent.putExtra(EXTRA_STATUS, status.name());
		if (path != null)
			intent.putExtra(EXTRA_FILENAME, path);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);			
	}
}
