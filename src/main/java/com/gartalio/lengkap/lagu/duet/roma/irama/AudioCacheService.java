/*
 * Keeps a map of downloaded audio files as an Android service and coordinates three helper
 * services through intents and broadcasts: FileDownloader fetches a file, AudioCacheSaver writes
 * the map to a named file and AudioCacheLoader reads one back. Commands arrive through
 * onStartCommand, or from bound callers through the CacheBinding methods, which forward to the
 * current AudioCacheMap. Each helper reports back by broadcast; three inner receivers, registered
 * in onCreate and removed in onDestroy, match each report against the file or URI in flight,
 * update the map and announce the result again under this service's own AudioCache.broadcast
 * actions. Switching to another cache file is sequenced through shared fields: the loaded map is
 * saved first, and the load of the pending file starts only once the saver has reported back.
 * Status changes in the map are both broadcast and passed on to an optional listener.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.gartalio.lengkap.lagu.duet.roma.irama.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service
implements CacheBinding
{
	private final Handler handler = new Handler();

	/**
	 * The map every delegating method works on; it is replaced wholesale when a load completes and
	 * set to null in onDestroy, after which the delegates return their fallback values.
	 */
	private CacheBinding cache = new AudioCacheMap();

	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Turns FileDownloader reports into map updates and AudioCache broadcasts, and only for URIs
	 * the map already contains, so downloads it does not track are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.gartalio.lengkap.lagu.duet.roma.irama.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				// A missing or empty URI, or one not in the map, drops the report without any
				// broadcast.
				if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri))
				{
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setItemStatus(fromUri, CacheState.DOWNLOADING);

					broadcastDownloading(fromUri, toPath);
				}
			}
			// This starts a separate if/else chain, so a DOWNLOADING report is also tested against
			// the three actions below, none of which matches it.
			if ("com.gartalio.lengkap.lagu.duet.roma.irama.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri))
				{
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					// The item is marked cached as well as DOWNLOADED, which is what later lets
					// downloadFile answer from the cache instead of fetching again.
					cache.setItemCached(fromUri, true);
					cache.setItemStatus(fromUri, CacheState.DOWNLOADED);

					// The autoplay flag travels from downloadFile through FileDownloader and back
					// here, so the final DOWNLOADED broadcast tells listeners whether to start
					// playback.
					boolean isAutoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					broadcastDownloaded(fromUri, toPath, isAutoplay);
				}
			}
			else if ("com.gartalio.lengkap.lagu.duet.roma.irama.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri))
				{
					cache.setItemStatus(fromUri, CacheState.CANCELLED);
				}
			}
			else if ("com.gartalio.lengkap.lagu.duet.roma.irama.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri))
				{
					cache.setItemStatus(fromUri, CacheState.ERROR);
	
					String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					// A non-empty message from the downloader is forwarded; otherwise the generic
					// error broadcast, which carries only an empty EXTRA_FILE, is sent.
					if (errorMessage != null && errorMessage.length() > 0)
						broadcastError(errorMessage);
					else broadcastError();
				}
			}
		}
	}

	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * True from the moment saveCache starts AudioCacheSaver until that save reports SAVED,
	 * CANCELLED or ERROR.
	 */
	private boolean saving;
	/**
	 * Name of the file being saved, or empty when no save is running; saver reports for any other
	 * name are ignored.
	 */
	private String savingFileName;
	/**
	 * Finishes a save: whichever of the three outcomes arrives, the saving state is cleared and a
	 * load waiting in pendingFileName is started, which is the second half of switchCache.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.gartalio.lengkap.lagu.duet.roma.irama.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Comparing against savingFileName discards reports from saves this instance no
				// longer waits for.
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastCacheSaved(fileName);

					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						// loadCache already clears pendingFileName when the names match; the
						// assignment after it also covers the case where loadCache returned early
						// because the same file was already loading.
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.gartalio.lengkap.lagu.duet.roma.irama.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastCancelled(fileName);
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.gartalio.lengkap.lagu.duet.roma.irama.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastError();
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Set by loadCache and cleared by every loader outcome, so it is true only while a load is in
	 * flight.
	 */
	private boolean loading;
	/**
	 * Name of the file the current map came from; switchCache compares against it and onDestroy
	 * saves back to it. It stays empty until the first successful load, in which case onDestroy
	 * saves nothing.
	 */
	private String loadedFileName = "";
	/**
	 * Name passed to the in-flight load; loadCache refuses a second request for the same name
	 * while it is set.
	 */
	private String loadingFileName;
	/**
	 * File to load once the running save finishes; set by switchCache and emptied when that load
	 * is started.
	 */
	private String pendingFileName = "";
	/**
	 * Finishes a load: on LOADED the map in memory is replaced by the parcelled one, while
	 * CANCELLED and ERROR only reset the loading state and keep the old map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.gartalio.lengkap.lagu.duet.roma.irama.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(loadingFileName))
				{
					loadedFileName = fileName;
					// The loader hands the map back as a Parcelable extra under the AUDIO_CACHE
					// key, the same key saveCache uses to send it out.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.AUDIO_CACHE");

					if (fileName.equals(pendingFileName))
						pendingFileName = "";

					// The listener attached in onCreate belonged to the replaced map, so the new
					// map gets its own, otherwise its status changes would reach neither
					// broadcasts nor the bound listener.
					cache.setListener(new CacheListener()
					{
						@Override
						public void onStatusChanged(String fileName, CacheState status)
						{
                            broadcastStatus(fileName, status);

                            if (listener != null)
                                listener.onStatusChanged(fileName, status);
						}
					});

					broadcastCacheLoaded(fileName);

					// The loading state is cleared only after the LOADED broadcast, so a receiver
					// reacting to it still sees this load as running.
					loading = false;
					loadingFileName = "";
				}
			}
			else if ("com.gartalio.lengkap.lagu.duet.roma.irama.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastCancelled(fileName);

					loading = false;
					loadingFileName = "";
				}
			}
			else if ("com.gartalio.lengkap.lagu.duet.roma.irama.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a fresh binder wrapping this service, through which a client reaches
		// the CacheBinding methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate()
	{
		// Always check if cache is valid
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();

		// Register listener for every cache set and changes
        cache.setListener(new CacheListener()
        {
			@Override
			public void onStatusChanged(String fileName, CacheState status)
			{
                broadcastStatus(fileName, status);

                if (listener != null)
                    listener.onStatusChanged(fileName, status);
			}
        });

		// Each receiver is registered only when its field is null, so a second onCreate on the
		// same instance does not register it twice.
		if (downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.gartalio.lengkap.lagu.duet.roma.irama.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, intentFilter);
		}

		if (saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.gartalio.lengkap.lagu.duet.roma.irama.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				registerAppReceiver(saverReceiver, intentFilter);
				saving = false;
				savingFileName = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.gartalio.lengkap.lagu.duet.roma.irama.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, intentFilter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	/**
	 * From API 33 a runtime-registered receiver must state whether it is exported;
	 * RECEIVER_NOT_EXPORTED stops broadcasts from other apps reaching these receivers, while older
	 * versions use the two-argument call.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		else registerReceiver(receiver, intentFilter);
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered and their fields nulled, so a later onCreate on this instance
		// would register fresh ones.
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}

		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}

		// The save of the loaded map starts only after the saver's receiver has been removed, so
		// this instance never handles that save's result; with nothing loaded the name is empty
		// and saveCache returns at once.
		saveCache(loadedFileName);

		// The listener is detached before the map reference is dropped, so the map no longer calls
		// back into this service.
		if (cache != null)
			cache.setListener(null);
		cache = null;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks Android to call onRebind, rather than onBind, when clients bind
		// again to this running instance.
		return true;
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// Every command is chosen by the intent's action; START and SET_ITEM only get the service
    	// created and running.
    	final String action = intent.getAction();

    	if (action.equals(ACTION_START))
    	{
    	}
    	else if (action.equals(ACTION_SAVE_CACHE))
    	{
    		String fileName = intent.getStringExtra(EXTRA_FILENAME);
    		// A missing or empty file name falls back to DEFAULT_CACHE_FILENAME for both save and
    		// load.
    		if (fileName == null || fileName.length() == 0)
    			fileName = DEFAULT_CACHE_FILENAME;
    		saveCache(fileName);
    	}
    	else if (action.equals(ACTION_LOAD_CACHE))
    	{
    		String fileName = intent.getStringExtra(EXTRA_FILENAME);
    		if (fileName == null || fileName.length() == 0)
    			fileName = DEFAULT_CACHE_FILENAME;
    		// This calls loadCache directly, so unlike switchCache it does not save the current
    		// map first.
    		loadCache(fileName);
    	}
    	else if (action.equals(ACTION_SET_ITEM))
    	{
    	}
    	else if (action.equals(ACTION_DOWNLOAD))
    	{
    		// These extras are read with defaults of false, so a plain DOWNLOAD intent neither
    		// overwrites nor autoplays.
    		String uri = intent.getStringExtra(EXTRA_FROM_URI);
    		boolean isOverwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
    		boolean isAutoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
    		downloadFile(uri, isOverwrite, isAutoplay);
    	}
    	else if (action.equals(ACTION_DELETE))
    	{
    		String uri = intent.getStringExtra(EXTRA_FROM_URI);
    		deleteCachedFile(uri);
    	}

		// Signifies that we don't need intent re-delivered if service is killed
        return Service.START_NOT_STICKY;
    }

    // Listener notified of cache item status changes
    private CacheListener listener;
    @Override
    public final void setListener(CacheListener listener)
    {
    	this.listener = listener;
    }

	/**
	 * This and the following CacheBinding methods forward to the current map and, when it is null
	 * after onDestroy, return a neutral value: an empty item, NONE, false or an empty string,
	 * while the setters do nothing.
	 */
	@Override
	public final CacheItem getItem(String fileName)
	{
		if (cache != null)
		{
			return cache.getItem(fileName);
		}

		return CacheItem.empty();
	}

	@Override
	public final CacheState getStatus(String fileName)
	{
		if (cache != null)
		{
			return cache.getStatus(fileName);
		}

		return CacheState.NONE;
	}

	@Override
	public final void setItemStatus(String fileName, CacheState status)
	{
		if (cache != null)
		{
			cache.setItemStatus(fileName, status);
		}
	}

	@Override
	public final boolean isCached(String fileName)
	{
		if (cache != null)
		{
			return cache.isCached(fileName);
		}

		return false;
	}

	@Override
	public final void setItemCached(String fileName, boolean isCached)
	{
		if (cache != null)
		{
			cache.setItemCached(fileName, isCached);
		}
	}

	@Override
	public final boolean containsItem(String fileName)
	{
		if (cache != null)
		{
			return cache.containsItem(fileName);
		}

		return false;
	}

	@Override
	public final void setItemPath(String fileName, String absolutePath)
	{
		if (cache != null)
		{
			cache.setItemPath(fileName, absolutePath);
		}
	}

	@Override
	public final void setItemSize(String fileName, int fileSize)
	{
		if (cache != null)
		{
			cache.setItemSize(fileName, fileSize);
		}
	}

	@Override
	public final void setItemSizeAndStatus(String fileName, int fileSize, CacheState status)
	{
		if (cache != null)
		{
			cache.setItemSizeAndStatus(fileName, fileSize, status);
		}
	}

	@Override
	public final String getFilePath(String fileName)
	{
		if (cache != null)
		{
			return cache.getFilePath(fileName);
		}

		return "";
	}

	@Override
	public final String getFileName(String urlFileName)
	{
		if (cache != null)
		{
			return cache.getFileName(urlFileName);
		}

		return "";
	}

	@Override
	public final String getCacheDirectory()
	{
		if (cache != null)
		{
			return cache.getCacheDirectory();
		}

		return "";
	}

	@Override
	public final String createFileName(String fileName)
	{
		if (cache != null)
		{
			return cache.createFileName(fileName);
		}

		return "";
	}

	/**
	 * Starts AudioCacheLoader for a file unless the name is empty, the map is gone, or the same
	 * name is already loading; the result arrives in AudioCacheLoaderReceiver. It does not wait
	 * for a running save.
	 */
	final void loadCache(final String fileName)
	{
    	if (fileName == null || fileName.length() == 0 || cache == null)
    		return;

    	if (!fileName.equals(loadingFileName))
    	{
        	Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        	intent.putExtra(EXTRA_FILENAME, fileName);

			// The loading fields are set before startService so the receiver can match the LOADED
			// report for this name.
			loading = true;
			loadingFileName = fileName;
			AudioCacheService.this.startService(intent);

			// A direct load of the pending file makes the deferred one redundant, so it is cleared
			// to keep the saver receiver from starting it again.
			if (fileName.equals(pendingFileName))
				pendingFileName = "";
    	}
	}

	/**
	 * Sends the whole map as a parcel to AudioCacheSaver under the given name and records that
	 * name, so AudioCacheSaverReceiver can match the reply; a second request for the name already
	 * being saved is skipped.
	 */
	private void saveCache(final String fileName)
	{
    	if (fileName == null || fileName.length() == 0 || cache == null || fileName.equals(savingFileName))
    		return;

    	Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
    	intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.AUDIO_CACHE", (AudioCacheMap) cache);
    	intent.putExtra(EXTRA_FILENAME, fileName);

    	saving = true;
    	savingFileName = fileName;

    	AudioCacheService.this.startService(intent);
    }

	/**
	 * Makes fileName the loaded cache. With nothing loaded it loads at once; with another file
	 * loaded, say a.dat loaded and b.dat requested, b.dat goes into pendingFileName and a.dat is
	 * saved, and the SAVED, CANCELLED or ERROR report for a.dat then starts the load of b.dat;
	 * asking for the file already loaded just drops any pending request.
	 */
	public final void switchCache(String fileName)
	{
		if (fileName.length() > 0)
		{
			if (loadedFileName == null || loadedFileName.length() == 0)
			{
				// Cache is empty
				loadCache(fileName);
			}
			else if (!fileName.equals(loadedFileName))
			{
				// We have different cache loaded; save it first, then load the pending one
				pendingFileName = fileName;
				saveCache(loadedFileName);
			}
			else
			{
				pendingFileName = "";
			}
		}
	}

	/**
	 * Starts downloading the file into the cache, unless it is already cached
	 * and may not be overwritten.
	 * 
	 * @param fromUri The url to download the file from.
	 * @param isOverwrite Boolean to indicate whether to overwrite existing file.
	 * @param isAutoplay Boolean to indicate whether to autoplay the file once saved.
	 * @return True if the file is already in the cache or the download was started. False otherwise.
	 */
	public final boolean downloadFile(final String fromUri, final boolean isOverwrite, final boolean isAutoplay)
	{
		// The map must exist and the URI must be non-empty; the URI itself is the key into the
		// map.
		if (cache == null || fromUri == null || fromUri.length() == 0)
			return false;

		// Determines if already in cache
		boolean isSuccess = true;
		// A cached entry counts only if its file still exists on disk; a cached entry whose file
		// is gone falls through and is downloaded again.
		if (!isOverwrite && cache.isCached(fromUri))
		{
			String fullPath = cache.getFilePath(fromUri);
			if (new File(fullPath).exists())
			{
				// File already in cache
				cache.setItemStatus(fromUri, CacheState.READY);

				broadcastAlreadyInCache(fromUri, fullPath, isAutoplay);
				return isSuccess;
			}
		}

		// With caching disabled nothing is queued and false is returned, unless the file was
		// already found in the cache above.
		if (CacheSettings.isCacheEnabled())
		{
			cache.setItemStatus(fromUri, CacheState.QUEUED);

			String toPath;
			// The cache directory is created first so FileDownloader can write into it; mkdirs
			// leaves an existing directory as it is.
			File toFolder = new File(cache.getCacheDirectory());
			toFolder.mkdirs();
			// A file name is generated from the URI and stored as the item's path, and the
			// downloader is given the full path the map then derives from it.
			toPath = cache.createFileName(fromUri);
    		cache.setItemPath(fromUri, toPath);

    		Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
    		intent.putExtra(EXTRA_FROM_URI, fromUri);
    		intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
    		// The downloader is asked for audio and told to treat a text/html response as
    		// unacceptable, so a web page returned in place of the file is not stored as audio.
    		intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.ACCEPT_HEADER", "audio/*");
    		intent.putExtra(EXTRA_AUTOPLAY, isAutoplay);
    		// The downloader always gets overwrite false; isOverwrite only controls whether the
    		// cache check above is skipped.
    		intent.putExtra(EXTRA_OVERWRITE, false);
    		ArrayList<String> mimeTypes = new ArrayList<String>();
    		mimeTypes.add("text/html");
    		intent.putStringArrayListExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        	AudioCacheService.this.startService(intent);
		}
		else isSuccess = false;

		return isSuccess;
	}

	/**
	 * Sends a CANCEL action to FileDownloader only while the item is DOWNLOADING; the status
	 * itself changes later, when the CANCELLED report reaches FileDownloaderReceiver.
	 */
	public final void cancelDownload(final String fromUri)
	{
		if (cache == null || fromUri == null || fromUri.length() == 0)
			return;

		CacheState status = cache.getStatus(fromUri);
		if (status == CacheState.DOWNLOADING)
		{
			Intent intent = new Intent("com.gartalio.lengkap.lagu.duet.roma.irama.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, fromUri);
			startService(intent);
		}
	}

	/**
	 * Returns true as soon as caching is enabled and the item is cached, before the asynchronous
	 * delete has finished and even when the item has no stored path; false otherwise.
	 */
	public final boolean deleteCachedFile(final String fromUri)
	{
		if (cache == null || fromUri == null || fromUri.length() == 0)
			return false;

    	if (CacheSettings.isCacheEnabled())
    	{
    		if (cache.isCached(fromUri))
    		{
				final String filePath = cache.getFilePath(fromUri);
				if (filePath != null && filePath.length() > 0)
				{
					if (new File(filePath).exists())
					{
						// The file is deleted by FileDeleteTask; the map is updated only in its
						// callback, once the result is known.
						FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteListener()
						{
							@Override
                            public void onDeleted(boolean isDeleted)
                            {
								if (isDeleted)
								{
									cache.setItemCached(fromUri, false);
									// After deletion the item stays in the map as READY but no
									// longer cached, so the next downloadFile fetches it again.
									cache.setItemStatus(fromUri, CacheState.READY);
									broadcastDeleted(fromUri, filePath);
								}
								else
								{
									// A failed delete is reported as a general ERROR broadcast
									// carrying the path in the message and the URI in EXTRA_FILE;
									// the item stays marked cached.
									String errorMessage = getString(R.string.unable_to_delete_file, filePath);
									Intent intent = new Intent();
									intent.setAction(BROADCAST_ERROR);
									intent.addCategory(Intent.CATEGORY_DEFAULT);
									intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
									intent.putExtra(EXTRA_FILE, fromUri);
									sendBroadcast(intent);
								}
                            }
						});
						fileDeleteTask.execute(filePath);
					}
					else
					{
						// The file is already gone, so the entry is corrected at once without
						// starting a task.
						cache.setItemCached(fromUri, false);
						cache.setItemStatus(fromUri, CacheState.READY);
					}
				}
				return true;
    		}
    	}

		return false;
	}

	/**
	 * Actions accepted by onStartCommand; each command intent must carry one of them.
	 */
	public static final String ACTION_START = "com.gartalio.lengkap.lagu.duet.roma.irama.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.gartalio.lengkap.lagu.duet.roma.irama.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.gartalio.lengkap.lagu.duet.roma.irama.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.gartalio.lengkap.lagu.duet.roma.irama.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.gartalio.lengkap.lagu.duet.roma.irama.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.gartalio.lengkap.lagu.duet.roma.irama.AudioCache.action.DELETE";
	/**
	 * Cache file used by SAVE_CACHE and LOAD_CACHE when the intent gives no file name.
	 */
	public static final String DEFAULT_CACHE_FILENAME = "com.gartalio.lengkap.lagu.duet.roma.irama_cache.dat";

	public static final String EXTRA_FILENAME = "com.gartalio.lengkap.lagu.duet.roma.irama.extra.FILENAME";
	public static final String EXTRA_FROM_URI = "com.gartalio.lengkap.lagu.duet.roma.irama.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.gartalio.lengkap.lagu.duet.roma.irama.extra.TO_PATH";
	public static final String EXTRA_OVERWRITE = "com.gartalio.lengkap.lagu.duet.roma.irama.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.gartalio.lengkap.lagu.duet.roma.irama.extra.AUTOPLAY";
	public static final String EXTRA_FILE = "com.gartalio.lengkap.lagu.duet.roma.irama.extra.FILE";
	public static final String EXTRA_ERROR_MESSAGE = "com.gartalio.lengkap.lagu.duet.roma.irama.extra.ERROR_MESSAGE";
	public static final String EXTRA_STATUS = "com.gartalio.lengkap.lagu.duet.roma.irama.extra.STATUS";

	/**
	 * Actions this service broadcasts to the rest of the app, as distinct from the helper
	 * services' own broadcast actions handled by the receivers above.
	 */
	public static final String BROADCAST_STATUS_CHANGE = "com.gartalio.lengkap.lagu.duet.roma.irama.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.gartalio.lengkap.lagu.duet.roma.irama.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DOWNLOADING = "com.gartalio.lengkap.lagu.duet.roma.irama.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.gartalio.lengkap.lagu.duet.roma.irama.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "com.gartalio.lengkap.lagu.duet.roma.irama.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_DELETED = "com.gartalio.lengkap.lagu.duet.roma.irama.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_SAVED = "com.gartalio.lengkap.lagu.duet.roma.irama.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED = "com.gartalio.lengkap.lagu.duet.roma.irama.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_ERROR = "com.gartalio.lengkap.lagu.duet.roma.irama.AudioCache.broadcast.ERROR";

	private void broadcastDownloading(final String fromUri, final String toPath)
	{
        Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(intent);
	}

	private void broadcastDownloaded(final String fromUri, final String toPath, final boolean isAutoplay)
	{
        Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		intent.putExtra(EXTRA_AUTOPLAY, isAutoplay);
		sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(final String fromUri, final String toPath, final boolean isAutoplay)
	{
        Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		intent.putExtra(EXTRA_AUTOPLAY, isAutoplay);
		sendBroadcast(intent);
	}

	/**
	 * The status goes out as its enum name string, so a receiver can turn it back with
	 * CacheState.valueOf.
	 */
	final void broadcastStatus(final String fileName, final CacheState status)
	{
        Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, fileName);
		sendBroadcast(intent);
	}

	private void broadcastDeleted(final String fromUri, final String toPath)
	{
        Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(intent);
	}

	private void broadcastCacheSaved(final String fileName)
	{
        Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(intent);
	}

	private void broadcastCacheLoaded(final String fileName)
	{
        Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(intent);
	}

	private void broadcastError(final String errorMessage)
	{
        Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		sendBroadcast(intent);
	}

	/**
	 * Generic error with no message and an empty EXTRA_FILE, used when the helper gave no detail.
	 */
	final void broadcastError()
	{
        Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		sendBroadcast(intent);
	}

	/**
	 * Used for both save and load cancellations, so the value is a cache file name and is sent
	 * under EXTRA_FILENAME, not EXTRA_FROM_URI.
	 */
	final void broadcastCancelled(final String fromUri)
	{
        Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fromUri);
		sendBroadcast(intent);
	}
}
