/*
 * Keeps the current audio cache map, keyed by URI, and drives separate download, save, load and
 * update services through intents. It follows their results through four local broadcast receivers
 * that are registered in onCreate and unregistered in onDestroy, and passes the results on as
 * AudioCache.broadcast.* intents. The static audioCaches registry maps cache file names to maps,
 * so a save or load can find its map by name. savingFileName and loadingFileName each hold one
 * running save or load. pendingDownloads and activeTasks count the downloads that keep the service
 * in the foreground. Each status change stamps lastChangeTime, and saveCache compares that stamp
 * with lastSaveTime to decide whether a save is needed.
 */
package com.mivorio.dev800077.app987176;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev800077.app987176.CacheItem.DownloadState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("unused")
public class AudioCacheService extends Service implements AudioCacheApi {
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set in onCreate. Every receiver registration and every outgoing broadcast goes through this
     * manager, so the traffic stays inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
	/**
	 * Name under which currentMap is saved and registered. Each download and cancel request
	 * carries this name, and FileDownloaderReceiver compares it to tell apart results that belong
	 * to the current cache.
	 */
	private String currentCacheName = "";
	/**
	 * A cache name that is loaded once the running save reports SAVED, CANCELLED or ERROR.
	 * startLoad clears it when it starts a load for the same name.
	 */
	private String queuedCacheName = "";
	/**
	 * Name of the save in progress, or empty. startSaving refuses a second save of the same name,
	 * and the saver receiver ignores results for any other name.
	 */
	private String savingFileName;
	/**
	 * Name of the load in progress, or empty. It works the same way as savingFileName, but for
	 * startLoad and the loader receiver.
	 */
	private String loadingFileName;
	/**
	 * Updated by cacheStatusListener on every status change and after each merged or switched
	 * load.
	 */
	private long lastChangeTime;
	/**
	 * Set from savingStartTime when a save completes, so changes made during the save are still
	 * later than this stamp.
	 */
	private long lastSaveTime;
	private long savingStartTime;
	/**
	 * URIs whose downloads this service is waiting on. The set is created on first add and reset
	 * to null once it becomes empty, so every reader must check for null first (as isPending
	 * does).
	 */
	private Set<String> pendingDownloads;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Incremented by showForeground for each new download. Each finished pending download
	 * decrements it, and at zero or below the count is clamped to 0, the cache is saved and
	 * foreground mode ends.
	 */
	private int activeTasks;
	/**
	 * Optional extra observer. cacheStatusListener forwards each status change to it when it is
	 * non-null.
	 */
	private StatusListener statusListener;

	/**
	 * Reports map-driven file deletions as a DELETED broadcast on success, or as an ERROR
	 * broadcast with a message naming the path on failure.
	 */
	private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
		@Override
		public final void onFileDeleted(String key, String path, boolean success) {
			if (success)
				broadcastDeleted(key, path);
			else
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Capacity passed to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Replaced on cache switches and set to null in onDestroy. For that reason the AudioCacheApi
	 * methods check for null and fall back to empty values.
	 */
	private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
	
	/**
	 * Attached to every map that becomes current. Stamping lastChangeTime first is what makes
	 * hasPendingChanges, and so saveCache, see the change.
	 */
	private StatusListener cacheStatusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String file, DownloadState state) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(file, state);
			if (statusListener != null)
				statusListener.onStatusChanged(file, state);
		}
	};

	/**
	 * Every call counts one more active task. The same notification id is reused, so repeated
	 * downloads update one notification instead of adding new ones.
	 */
	private void showForeground(@NonNull Notification notification) {
		activeTasks++;
		startForeground(R.id.audio_download_notification, notification);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients that bind get a ServiceBinder built around this instance and call the
		// AudioCacheApi methods on it directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel id "audio_cache" must match the id used in getNotificationBuilder, or
		// notifications on API 26+ have no channel.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Guards against a field left null or set to the EMPTY map, so the receivers below always
		// have a map to write to.
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
			currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
		currentMap.statusListener = cacheStatusListener;
		// Each receiver is registered only while its field is null, which prevents a double
		// registration. onDestroy nulls the fields again after unregistering.
		if (downloaderReceiver == null)
		{
			IntentFilter myIntentFilter = new IntentFilter("com.mivorio.dev800077.app987176.FileDownloader.broadcast.DOWNLOADED");
			myIntentFilter.addAction("com.mivorio.dev800077.app987176.FileDownloader.broadcast.DOWNLOADING");
			myIntentFilter.addAction("com.mivorio.dev800077.app987176.FileDownloader.broadcast.PROGRESS");
			myIntentFilter.addAction("com.mivorio.dev800077.app987176.FileDownloader.broadcast.CANCELLED");
			myIntentFilter.addAction("com.mivorio.dev800077.app987176.FileDownloader.broadcast.ERROR");
			myIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, myIntentFilter);
			}
		}
		if (saverReceiver == null)
		{
			IntentFilter myIntentFilter = new IntentFilter("com.mivorio.dev800077.app987176.AudioCacheSaver.broadcast.SAVED");
			myIntentFilter.addAction("com.mivorio.dev800077.app987176.AudioCacheSaver.broadcast.CANCELLED");
			myIntentFilter.addAction("com.mivorio.dev800077.app987176.AudioCacheSaver.broadcast.ERROR");
			myIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, myIntentFilter);
				// Starts with no save in progress, so the first startSaving is not blocked by the
				// duplicate-name check.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter myIntentFilter = new IntentFilter("com.mivorio.dev800077.app987176.AudioCacheLoader.broadcast.LOADED");
			myIntentFilter.addAction("com.mivorio.dev800077.app987176.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			myIntentFilter.addAction("com.mivorio.dev800077.app987176.AudioCacheLoader.broadcast.CANCELLED");
			myIntentFilter.addAction("com.mivorio.dev800077.app987176.AudioCacheLoader.broadcast.ERROR");
			myIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, myIntentFilter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter myIntentFilter = new IntentFilter("com.mivorio.dev800077.app987176.AudioCacheUpdater.broadcast.SAVED");
			myIntentFilter.addAction("com.mivorio.dev800077.app987176.AudioCacheUpdater.broadcast.CANCELLED");
			myIntentFilter.addAction("com.mivorio.dev800077.app987176.AudioCacheUpdater.broadcast.ERROR");
			myIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, myIntentFilter);
			}
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * The receivers are unregistered first, so no result arrives while the map is being detached.
	 * saveCache then registers currentMap under its name before starting the saver, which keeps
	 * the map reachable after the field is cleared below.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCache();
		if (currentMap != null) {
			// Detaches the map's callbacks so it can outlive this service in audioCaches without
			// calling back into it.
			currentMap.statusListener = null;
			currentMap.mapListener = null;
		}
		currentMap = null;

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev800077.app987176.AudioCache.action.START")) {
			return START_NOT_STICKY;
		}
		else
		if (action.equals("com.mivorio.dev800077.app987176.AudioCache.action.SAVE_CACHE")) {
			String fn = intent.getStringExtra("com.mivorio.dev800077.app987176.extra.FILENAME");
			if ((fn == null || fn.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
				fn = currentCacheName;
			}
			if (!intent.getBooleanExtra("com.mivorio.dev800077.app987176.extra.ONLY_IF_CHANGED", false) || hasPendingChanges()) {
				saveCacheFor(fn);
			}
			return START_NOT_STICKY;
		}
		else
		if (action.equals("com.mivorio.dev800077.app987176.AudioCache.action.LOAD_CACHE")) {
			// Same fallback as SAVE_CACHE. startLoad then ignores an empty name or a name that is
			// already loading.
			String fn = intent.getStringExtra("com.mivorio.dev800077.app987176.extra.FILENAME");
			if ((fn == null || fn.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
				fn = currentCacheName;
			}
			startLoad(fn);
			return START_NOT_STICKY;
		}
		else
		if (action.equals("com.mivorio.dev800077.app987176.AudioCache.action.SET_ITEM")) {
			// no-op
		}
		else
		if (action.equals("com.mivorio.dev800077.app987176.AudioCache.action.DOWNLOAD")) {
			// Routes to download, which checks for a pending download, an existing cached file and
			// network state before starting FileDownloader.
			String uri = intent.getStringExtra("com.mivorio.dev800077.app987176.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev800077.app987176.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev800077.app987176.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev800077.app987176.extra.AUTOPLAY_INTENT");
			download(uri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.mivorio.dev800077.app987176.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.mivorio.dev800077.app987176.extra.FROM_URI");
			deleteAudio(uri);
		}
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind, rather than onBind, when clients bind again
		// later.
		return true;
	}

	/**
	 * Process-wide registry of cache file name to map, created lazily as a ConcurrentHashMap. It
	 * is shared by all instances of this service.
	 */
	private static Map<String, AudioCacheMap> audioCaches;

	/**
	 * An empty key is ignored. A null map removes the entry, and any other map replaces the
	 * existing entry for the key.
	 */
	public static void registerMap(@NonNull String key, @Nullable AudioCacheMap map) {
		if (key == null || key.length() == 0)
			return;
		if (audioCaches == null)
			audioCaches = new ConcurrentHashMap<String, AudioCacheMap>();
		if (audioCaches != null) {
			if (map == null)
				audioCaches.remove(key);
			else
				audioCaches.put(key, map);
		}
	}

	/**
	 * Returns null for an empty key, for a registry that was never created, or for an unregistered
	 * name.
	 */
	public static AudioCacheMap getCacheMap(@NonNull String key) {
		if (key == null || key.length() == 0 || audioCaches == null)
			return null;
		return audioCaches.get(key);
	}

	/**
	 * Persists a "notfound_" flag for the key in the "AudioCacheService" preferences.
	 * mergeAndDelete reads this flag to skip that name later. apply() writes it asynchronously.
	 */
	private static void markNotFound(@NonNull Context context, @NonNull String key) {
		if (key == null || key.length() == 0)
			return;
		SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" + key, true);
				editor.apply();
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results only for the name in savingFileName. Every outcome clears
	 * that name and then starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev800077.app987176.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fn = intent.getStringExtra("com.mivorio.dev800077.app987176.extra.FILENAME");
				if (fn != null && fn.equals(savingFileName)) {
					// Stamped with the save's start, so changes made while it ran still count as unsaved.
					lastSaveTime = savingStartTime;
					broadcastCacheSaved(fn);
					savingFileName = "";
					// The queued load runs here, after savingFileName is cleared, so it starts
					// only once the save has finished or failed.
					if (queuedCacheName != null && queuedCacheName.length() > 0) {
						startLoad(queuedCacheName);
						queuedCacheName = "";
					}
				}			
			} else if ("com.mivorio.dev800077.app987176.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fn = intent.getStringExtra("com.mivorio.dev800077.app987176.extra.FILENAME");
				if (fn != null && fn.equals(savingFileName)) {
					broadcastCancelled(fn);
					savingFileName = "";
					if (queuedCacheName != null && queuedCacheName.length() > 0) {
						startLoad(queuedCacheName);
						queuedCacheName = "";
					}
				}
			} else if ("com.mivorio.dev800077.app987176.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fn = intent.getStringExtra("com.mivorio.dev800077.app987176.extra.FILENAME");
				if (fn != null && fn.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (queuedCacheName != null && queuedCacheName.length() > 0) {
						startLoad(queuedCacheName);
						queuedCacheName = "";
					}
				}
			}
		}

	}
	
	/**
	 * With no registered map for the name, a fresh map becomes current and a load is started to
	 * fill it. With a registered map, it is reused. Either absorbs the current map's entries only
	 * when mergeCurrentEntries is set.
	 */
	private void switchCache(String fileName, boolean mergeCurrentEntries) {
		// The registry lookup decides the path. An unregistered name gets a fresh map that is
		// filled by a load, while a registered map is adopted as it is.
		AudioCacheMap map = getCacheMap(fileName);
		if (map == null) {
			// Keeps the outgoing map so its entries can still be merged into the replacement.
			AudioCacheMap gathered = currentMap;
			currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
			currentMap.statusListener = cacheStatusListener;
			if (mergeCurrentEntries)
				currentMap.mergeFrom(gathered);
			// Registration comes before startLoad, so the map can be found by name while the load
			// runs.
			registerMap(fileName, currentMap);
			startLoad(fileName);
		}
		else {
			// A registered map may have had its listeners cleared by onDestroy, so they are
			// attached again before it becomes current.
			map.mapListener = mapListener;
			map.statusListener = cacheStatusListener;
			if (mergeCurrentEntries && currentMap != null && map != currentMap)
				map.mergeFrom(currentMap);
			currentMap = map;
		}
		currentCacheName = fileName;
	}
	
	/**
	 * Handles AudioCacheLoader results. A LOADED with MERGE_AND_DELETE adopts the loaded cache,
	 * merges the current entries into it, registers it under the current name, deletes the loaded
	 * file and marks that name not found. A plain LOADED is accepted only for the current cache
	 * name.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev800077.app987176.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev800077.app987176.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					if (intent.getBooleanExtra("com.mivorio.dev800077.app987176.extra.MERGE_AND_DELETE", false)) {
						if (fileName.length() > 0 && !fileName.equals(currentCacheName))
						{
							// The loader is expected to have registered the loaded map under its
							// file name. Without that entry the merge result is dropped.
							AudioCacheMap map = getCacheMap(fileName);
							if (map != null) {
								if (map != null) {
									map.mapListener = mapListener;
									map.statusListener = cacheStatusListener;
									if (map != currentMap && currentMap != null)
										map.mergeFrom(currentMap);
									currentMap = map;
									// The merged map now carries the current cache name, so later
									// saves write it to the current file.
									registerMap(currentCacheName, currentMap);
								}
								// getFileStreamPath resolves the name inside the app's private
								// files directory. The delete result is ignored through
								// NoOpDeleteListener.
								File file = getFileStreamPath(fileName);
								String path = file.getAbsolutePath();
								if (file.exists())
									new FileDeleteTask(new NoOpDeleteListener(AudioCacheService.this, path)).execute(path);
								markNotFound(AudioCacheService.this, fileName);
								// Drops the old name from the registry, since its file is being
								// deleted and its entries now live in the current map.
								if (fileName.length() > 0 && audioCaches != null)
									audioCaches.remove(fileName);

								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(fileName);
							}
						}
					}
					else if (fileName.equals(currentCacheName)) {
						// loadingFileName is cleared only after switchCache. So when switchCache
						// calls startLoad for an unregistered name, the call hits the duplicate
						// guard and does not start a second load.
						switchCache(fileName, true);
						if (fileName.equals(queuedCacheName))
							queuedCacheName = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					}
				}
			} else if ("com.mivorio.dev800077.app987176.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fn = intent.getStringExtra("com.mivorio.dev800077.app987176.extra.FILENAME");
				if (fn != null && fn.equals(loadingFileName)) {
					broadcastCancelled(fn);
					loadingFileName = "";
				}
			} else if ("com.mivorio.dev800077.app987176.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fn = intent.getStringExtra("com.mivorio.dev800077.app987176.extra.FILENAME");
				if (intent.getBooleanExtra("com.mivorio.dev800077.app987176.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fn);
				}
				else {
				
				if (fn != null && fn.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
				}
			} else if ("com.mivorio.dev800077.app987176.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fn = intent.getStringExtra("com.mivorio.dev800077.app987176.extra.FILENAME");
				// Errors from merge loads are dropped. Other errors are reported only for the load
				// in progress.
				if (!intent.getBooleanExtra("com.mivorio.dev800077.app987176.extra.MERGE_AND_DELETE", false)) {
					if (fn != null && fn.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Turns FileDownloader broadcasts into cache state. A result counts when its cache name
	 * matches currentCacheName or when currentMap already tracks the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			String action = intent.getAction();

			String cacheName = intent.getStringExtra("com.mivorio.dev800077.app987176.extra.AUDIO_CACHE_FILENAME");
			boolean forCurrentCache = cacheName != null && cacheName.equals(currentCacheName);
			if ("com.mivorio.dev800077.app987176.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev800077.app987176.extra.FROM_URI");
				// Records the URI as pending so later DOWNLOADED, CANCELLED and ERROR results for
				// it update activeTasks.
				if (uri != null && uri.length() > 0 && (forCurrentCache || currentMap.isTracked(uri))) {
					String path = intent.getStringExtra("com.mivorio.dev800077.app987176.extra.TO_PATH");
					currentMap.setState(uri, DownloadState.DOWNLOADING);
					addPendingDownload(uri);
					broadcastDownloading(uri, path);
				}
			}
			if ("com.mivorio.dev800077.app987176.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev800077.app987176.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (forCurrentCache || currentMap.isTracked(uri)) {
						String path = intent.getStringExtra("com.mivorio.dev800077.app987176.extra.TO_PATH");
						currentMap.setDownloaded(uri, true);
						currentMap.setState(uri, DownloadState.DOWNLOADED);
						if (intent.getBooleanExtra("com.mivorio.dev800077.app987176.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev800077.app987176.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// ignore
								}
							}
						}
						// This is decided before the URI is removed from pendingDownloads, because
						// isPending would return false after the removal.
						boolean decrementActiveTasks = forCurrentCache || isPending(uri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(uri, path);
						// Example: two downloads started give activeTasks 2. The first DOWNLOADED
						// leaves 1. The second reaches 0, saves the cache if it has changed and
						// removes the foreground notification.
						if (decrementActiveTasks) {
							activeTasks--;
							if (activeTasks <= 0) {
								activeTasks = 0;
								saveCache();
								stopForeground(true);
							}
						}
					}
					// A download started for another cache file is passed to the AudioCacheUpdater
					// foreground service to be recorded in that file. The original extras are
					// copied, and the cache name, KEY and PATH are added. The updater's own result
					// returns through AudioCacheUpdaterReceiver.
					if (!forCurrentCache) {
						String cacheFilename = intent.getStringExtra("com.mivorio.dev800077.app987176.extra.AUDIO_CACHE_FILENAME");
						String fromUri = intent.getStringExtra("com.mivorio.dev800077.app987176.extra.FROM_URI");
						String toPath = intent.getStringExtra("com.mivorio.dev800077.app987176.extra.TO_PATH");
						if (cacheFilename != null && !cacheFilename.isEmpty() &&
								fromUri != null && !fromUri.isEmpty() &&
								toPath != null && !toPath.isEmpty()) {

							Intent intentSet = new Intent("com.mivorio.dev800077.app987176.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								intentSet.putExtras(intent.getExtras());
							intentSet.putExtra("com.mivorio.dev800077.app987176.extra.AUDIO_CACHE_FILENAME", cacheFilename);
							intentSet.putExtra("com.mivorio.dev800077.app987176.extra.KEY", fromUri);
							intentSet.putExtra("com.mivorio.dev800077.app987176.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, intentSet);
						}
					}
				}
			}
			else
			if ("com.mivorio.dev800077.app987176.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev800077.app987176.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (forCurrentCache || currentMap.isTracked(uri)) {
						long progressBytes = intent.getLongExtra("com.mivorio.dev800077.app987176.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev800077.app987176.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.mivorio.dev800077.app987176.extra.TO_PATH");
						// Shows only the file name. For example, "/data/cache/a/song.mp3" becomes
						// "song.mp3". A backslash is tried only when the path has no slash.
						String filename = path == null ? "" : path;
						if (filename != null)
						{
							int p = filename.lastIndexOf('/');
							if (p < 0)
								p = filename.lastIndexOf('\\');
							if (p >= 0)
								filename = filename.substring(p + 1);
						}
						// Uses the same id as the foreground notification, so the progress bar
						// updates that notification in place. Example: 512000 of 1024000 bytes
						// shows a half-full bar. Both long values are cast to int.
						Notification notification = getNotificationBuilder()
								.setContentText(filename)
								.setProgress((int)totalBytes, (int)progressBytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else
			if ("com.mivorio.dev800077.app987176.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev800077.app987176.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (forCurrentCache || currentMap.isTracked(uri)) {
						currentMap.setState(uri, DownloadState.CANCELLED);
						// The same pending and task bookkeeping as DOWNLOADED. Here the pending
						// check runs before the removal, because it sits in the outer condition.
						if (forCurrentCache || isPending(uri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							activeTasks--;
							if (activeTasks <= 0) {
								activeTasks = 0;
								saveCache();
								stopForeground(true);
							}
						}
					}
				}
			}
			else
			if ("com.mivorio.dev800077.app987176.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev800077.app987176.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (forCurrentCache || currentMap.isTracked(uri)) {
						// The state is set to ERROR first, so status listeners learn of the
						// failure before the error broadcast goes out.
						currentMap.setState(uri, DownloadState.ERROR);
						String errorMessage = intent.getStringExtra("com.mivorio.dev800077.app987176.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							// the error message is sent in the file extra
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.mivorio.dev800077.app987176.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.mivorio.dev800077.app987176.extra.FILE", errorMessage);
							localBroadcastManager.sendBroadcast(errorIntent);
						}
						else
							broadcastError();
						// A failed download still ends its task, so a failure cannot keep the
						// service in the foreground.
						if (forCurrentCache || isPending(uri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							activeTasks--;
							if (activeTasks <= 0) {
								activeTasks = 0;
								saveCache();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the results of the SET_DOWNLOADED requests sent for other cache files. SAVED always
	 * broadcasts DOWNLOADED and fires any autoplay intent, and it ends a task only when the key is
	 * still pending here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev800077.app987176.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev800077.app987176.extra.KEY");
				if (key == null || key.length() <= 0)
					return;
				String path = intent.getStringExtra("com.mivorio.dev800077.app987176.extra.PATH");
				if (intent.getBooleanExtra("com.mivorio.dev800077.app987176.extra.AUTOPLAY", false)) {
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev800077.app987176.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) {
							// ignore
						}
					}
				}
				// isPending returning true guarantees that pendingDownloads is non-null on the
				// next lines.
				if (isPending(key)) {
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty())
						pendingDownloads = null;
					broadcastDownloaded(key, path);
					activeTasks--;
					if (activeTasks <= 0) {
						activeTasks = 0;
						saveCache();
						stopForeground(true);
					}
				}
				else
					broadcastDownloaded(key, path);
			} else if ("com.mivorio.dev800077.app987176.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Cancelled and failed updates broadcast nothing. They only release the pending
				// entry and its task.
				String key = intent.getStringExtra("com.mivorio.dev800077.app987176.extra.KEY");

				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeTasks--;
						if (activeTasks <= 0) {
							activeTasks = 0;
							saveCache();
							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev800077.app987176.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev800077.app987176.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeTasks--;
						if (activeTasks <= 0) {
							activeTasks = 0;
							saveCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Any status change after the start of the last completed save counts as unsaved. Both stamps
	 * come from System.currentTimeMillis.
	 */
	private boolean hasPendingChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Ignores an empty name or the name already loading. loadingFileName is set before the loader
	 * starts, so a repeated call returns early.
	 */
	void startLoad(String fileName) {
		if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName))
			return;
		Intent intentLoad = new Intent(this, AudioCacheLoader.class);
		intentLoad.putExtra("com.mivorio.dev800077.app987176.extra.FILENAME", fileName);
		loadingFileName = fileName;
		startService(intentLoad);
		if (fileName.equals(queuedCacheName))
			queuedCacheName = "";
	}

	/**
	 * Saves only when a status change has come after the last completed save, and always writes to
	 * the current name.
	 */
	private void saveCache() {
		if (hasPendingChanges()) {
			startSaving(currentCacheName, currentMap);
		}
	}

	/**
	 * Saves without checking for changes. startSaving still skips an empty name, a null map and a
	 * save of the same name already running.
	 */
	private void saveCacheFor(String fileName) {
		startSaving(fileName, currentMap);
	}

	private void startSaving(String fileName, AudioCacheMap map)
	{
		if (fileName == null || fileName.length() <= 0 || map == null || fileName.equals(savingFileName))
			return;
		Intent intentSave = new Intent(this, AudioCacheSaver.class);
		// Registering the map first lets it be found under fileName while the save runs, even
		// after currentMap has moved to another cache.
		registerMap(fileName, map);
		intentSave.putExtra("com.mivorio.dev800077.app987176.extra.FILENAME", fileName);
		savingFileName = fileName;
		// Recorded so the SAVED handler can set lastSaveTime to the moment the save began.
		savingStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, intentSave);
	}

	void broadcastDownloading(String uri, String path) {
        Intent myIntent = new Intent();
        myIntent.setAction("com.mivorio.dev800077.app987176.AudioCache.broadcast.DOWNLOADING");
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        myIntent.putExtra("com.mivorio.dev800077.app987176.extra.FROM_URI", uri);
        myIntent.putExtra("com.mivorio.dev800077.app987176.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(myIntent);
    }

	void broadcastDownloaded(String uri, String path) {
		Intent myIntent = new Intent();
		myIntent.setAction("com.mivorio.dev800077.app987176.AudioCache.broadcast.DOWNLOADED");
		myIntent.addCategory(Intent.CATEGORY_DEFAULT);
		myIntent.putExtra("com.mivorio.dev800077.app987176.extra.FROM_URI", uri);
		myIntent.putExtra("com.mivorio.dev800077.app987176.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(myIntent);
	}

    void broadcastDeleted(String uri, String path) {
        Intent myIntent = new Intent();
        myIntent.setAction("com.mivorio.dev800077.app987176.AudioCache.broadcast.DELETED");
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        myIntent.putExtra("com.mivorio.dev800077.app987176.extra.FROM_URI", uri);
        myIntent.putExtra("com.mivorio.dev800077.app987176.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(myIntent);
    }

	/**
	 * Sent by download when an existing cached file makes a new request unnecessary.
	 */
	void broadcastAlreadyInCache(String uri, String path) {
		Intent myIntent = new Intent();
		myIntent.setAction("com.mivorio.dev800077.app987176.AudioCache.broadcast.ALREADY_IN_CACHE");
		myIntent.addCategory(Intent.CATEGORY_DEFAULT);
		myIntent.putExtra("com.mivorio.dev800077.app987176.extra.FROM_URI", uri);
		myIntent.putExtra("com.mivorio.dev800077.app987176.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(myIntent);
	}

	void broadcastLoaded(String fileName) {
		Intent myIntent = new Intent();
		myIntent.setAction("com.mivorio.dev800077.app987176.AudioCache.broadcast.LOADED");
		myIntent.addCategory(Intent.CATEGORY_DEFAULT);
		myIntent.putExtra("com.mivorio.dev800077.app987176.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(myIntent);
	}

	void broadcastCacheSaved(String fileName) {
		Intent myIntent = new Intent();
		myIntent.setAction("com.mivorio.dev800077.app987176.AudioCache.broadcast.SAVED");
		myIntent.addCategory(Intent.CATEGORY_DEFAULT);
		myIntent.putExtra("com.mivorio.dev800077.app987176.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(myIntent);
	}

	void broadcastCancelled(String fileName) {
		Intent myIntent = new Intent();
		myIntent.setAction("com.mivorio.dev800077.app987176.AudioCache.broadcast.CANCELLED");
		myIntent.addCategory(Intent.CATEGORY_DEFAULT);
		myIntent.putExtra("com.mivorio.dev800077.app987176.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(myIntent);
	}

	void broadcastStatusChange(String file, DownloadState status) {
		Intent myIntent = new Intent();
		myIntent.setAction("com.mivorio.dev800077.app987176.AudioCache.broadcast.STATUS_CHANGE");
		myIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The state goes out as its enum name string, so receivers must compare names, not
		// ordinals.
		myIntent.putExtra("com.mivorio.dev800077.app987176.extra.STATUS", status.name());
		myIntent.putExtra("com.mivorio.dev800077.app987176.extra.FILE", file);
		localBroadcastManager.sendBroadcast(myIntent);
	}

	void broadcastError() {
		Intent myIntent = new Intent();
		myIntent.setAction("com.mivorio.dev800077.app987176.AudioCache.broadcast.ERROR");
		myIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// A generic error carries an empty FILE and no message.
		myIntent.putExtra("com.mivorio.dev800077.app987176.extra.FILE", "");
		localBroadcastManager.sendBroadcast(myIntent);
	}

	/**
	 * Unlike the downloader error path, this error puts the message in ERROR_MESSAGE and the key
	 * in FILE.
	 */
	void broadcastErrorMessage(String file, String message) {
		Intent myIntent = new Intent();
		myIntent.setAction("com.mivorio.dev800077.app987176.AudioCache.broadcast.ERROR");
		myIntent.addCategory(Intent.CATEGORY_DEFAULT);
		myIntent.putExtra("com.mivorio.dev800077.app987176.extra.ERROR_MESSAGE", message);
		myIntent.putExtra("com.mivorio.dev800077.app987176.extra.FILE", file);
		localBroadcastManager.sendBroadcast(myIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override // AudioCacheApi
	public void setCurrentFile(String fileName) {
		if (fileName.length() > 0) {
			if (currentMap != null) {
				if (fileName.equals(currentCacheName))
					return;
				if (currentCacheName == null || currentCacheName.length() <= 0) {
					switchCache(fileName, true);
					return;
				}
				registerMap(currentCacheName, currentMap);
				saveCacheFor(currentCacheName);
			}
			switchCache(fileName, false);
		}
	}

	/**
	 * Built once and reused. Callers change its content text, so each use must set the text it
	 * needs.
	 */
	private @NonNull NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);

		}
		return notificationBuilder;
	}

	@Override // AudioCacheApi
	public CacheItem getCacheItem(String key) {
		if (currentMap != null)
			return currentMap.getItem(key);
		else
			return CacheItem.empty();
	}

	@Override // AudioCacheApi
	public boolean isTracked(@NonNull String uri) {
		if (currentMap != null)
			return currentMap.isTracked(uri);
		else
			return false;
	}

	@Override // AudioCacheApi
	public boolean isDownloaded(@NonNull String uri) {
		if (currentMap != null)
			return currentMap.isDownloaded(uri);
		else
			return false;
	}

	@Override // AudioCacheApi
	public @NonNull String getFilePath(@NonNull String uri) {
		if (currentMap != null)
			return currentMap.getFilePath(uri);
		else
			return "";
	}

	@Override // AudioCacheApi
	public @NonNull String getTempPath(@NonNull String uri) {
		if (currentMap != null)
			return currentMap.getTempPath(uri);
		else
			return "";
	}

	@Override // AudioCacheApi
	public boolean downloadAudio(@NonNull String uri)
	{
		return download(uri, false, false, null);
	}

	@Override // AudioCacheApi
	public boolean download(@NonNull String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (isPending(uri)) {
			return true;
		}

		if (currentMap == null || uri == null || uri.length() <= 0)
			return false;
		if (!overwrite && currentMap.isDownloaded(uri)) {
			String path = currentMap.getFilePath(uri);
			File file = new File(path);
			if (file.exists()) {
				currentMap.setState(uri, DownloadState.READY);
				broadcastAlreadyInCache(uri, path);
				return true;
			}
		}
		if (!NetworkChecker.isOnline())
			return false;

		currentMap.setState(uri, DownloadState.QUEUED);

		// Creates the cache directory before the downloader writes into it. The temp path is
		// stored in the map for this URI.
		new File(currentMap.getCacheDir()).mkdirs();
		String tempPath = currentMap.createTempPath(uri);
		currentMap.setTempPath(uri, tempPath);
		Intent intentDownload = new Intent(this, FileDownloader.class);
		intentDownload.putExtra("com.mivorio.dev800077.app987176.extra.FROM_URI", uri);
		intentDownload.putExtra("com.mivorio.dev800077.app987176.extra.TO_PATH", currentMap.getFilePath(uri));
		intentDownload.putExtra("com.mivorio.dev800077.app987176.extra.ACCEPT_HEADER", "audio/*");
		intentDownload.putExtra("com.mivorio.dev800077.app987176.extra.AUTOPLAY", autoplay);
		// The cache name lets FileDownloaderReceiver tell this cache's results apart from those of
		// another cache.
		intentDownload.putExtra("com.mivorio.dev800077.app987176.extra.AUDIO_CACHE_FILENAME", currentCacheName);
		intentDownload.putExtra("com.mivorio.dev800077.app987176.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null)
			intentDownload.putExtra("com.mivorio.dev800077.app987176.extra.AUTOPLAY_INTENT", autoplayIntent);
		intentDownload.putExtra("com.mivorio.dev800077.app987176.extra.OVERWRITE", false);
		ArrayList<String> mimeTypes = new ArrayList<String>();
		mimeTypes.add("text/html");
		intentDownload.putStringArrayListExtra("com.mivorio.dev800077.app987176.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
		// Enters the foreground and counts the task before the downloader starts. The URI is added
		// to the pending set afterwards, so the completion bookkeeping applies to it.
		showForeground(getNotificationBuilder().setContentText("").build());
		startService(intentDownload);

		addPendingDownload(uri);

		return true;
	}

	@Override // AudioCacheApi
	public boolean deleteAudio(@NonNull final String uri)
	{
		// Returns false for a missing map, an empty URI, no network or a URI not marked
		// downloaded. Otherwise it returns true, even when no file is deleted.
		if (currentMap == null || uri == null || uri.length() <= 0)
			return false;
		if (!NetworkChecker.isOnline() || !currentMap.isDownloaded(uri))
			return false;
		final String path = currentMap.getFilePath(uri);
		if (path != null && path.length() > 0) {
			File file = new File(path);
			if (file.exists()) {
				// The map is updated and DELETED is broadcast only once the asynchronous delete
				// reports success. A failure only sends an error message.
				FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
					public void onDeleted(boolean success) {
						if (success) {
							currentMap.setDownloaded(uri, false);
							currentMap.setState(uri, DownloadState.READY);
							broadcastDeleted(uri, path);
						}
						else {
							broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
						}
					}
				});
				task.execute(path);
			}
			else {
				// The file is already gone, so the flags are reset directly and no broadcast is
				// sent.
				currentMap.setDownloaded(uri, false);
				currentMap.setState(uri, DownloadState.READY);
			}
		}
		return true;
	}

	@Override // AudioCacheApi
	public void cancelDownload(String uri)
	{
		// Only QUEUED or DOWNLOADING items are cancelled. The outcome returns as a CANCELLED
		// broadcast to FileDownloaderReceiver, which releases the task.
		if (currentMap == null || uri == null || uri.length() <= 0)
			return;
		DownloadState state = currentMap.getState(uri);
		if (state ==DownloadState.QUEUED || state == DownloadState.DOWNLOADING)
		{
			Intent intent = new Intent("com.mivorio.dev800077.app987176.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.mivorio.dev800077.app987176.extra.FROM_URI", uri);
			intent.putExtra("com.mivorio.dev800077.app987176.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.mivorio.dev800077.app987176.extra.AUDIO_CACHE_FILENAME", currentCacheName);
			startService(intent);
		}
	}

	@Override
	public String getCacheDirPath() {
		if (currentMap != null)
			return currentMap.getCacheDir();
		else
			return "";
	}

	/**
	 * Null-safe because pendingDownloads is null whenever it is empty.
	 */
	boolean isPending(String uri) {
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}

	/**
	 * ArraySet keeps each URI once, so a repeated add does not create two pending entries.
	 */
	void addPendingDownload(String uri) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(uri);
	}

	/**
	 * These setters go through currentMap, so each status change reaches cacheStatusListener and
	 * marks the cache as changed.
	 */
	@Override // AudioCacheApi
	public void setDownloaded(String key, boolean downloaded) {
		if (currentMap != null)
			currentMap.setDownloaded(key, downloaded);
	}

	@Override // AudioCacheApi
	public void setState(String key, DownloadState state) {
		if (currentMap != null)
			currentMap.setState(key, state);
	}

	@Override // AudioCacheApi
	public void setProgressAndState(String key, int progress, DownloadState state) {
		if (currentMap != null)
			currentMap.setProgressAndState(key, progress, state);
	}

	@Override // AudioCacheApi
	public void setProgress(String key, int progress) {
		if (currentMap != null)
			currentMap.setProgress(key, progress);
	}

	@Override
	public void mergeAndDelete(String fileName) {
		if (fileName.length() > 0) {
			boolean notFound = false;
			if (fileName.length() > 0) {
				SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (preferences != null) {
					notFound = preferences.getBoolean("notfound_" + fileName, false);
				}
			}
			if (!notFound && !fileName.equals(currentCacheName)) {
				Intent intentLoad = new Intent(this, AudioCacheLoader.class);
				intentLoad.putExtra("com.mivorio.dev800077.app987176.extra.FILENAME", fileName);
				intentLoad.putExtra("com.mivorio.dev800077.app987176.extra.MERGE_AND_DELETE", true);
				startService(intentLoad);
			}
		}
	}

}
