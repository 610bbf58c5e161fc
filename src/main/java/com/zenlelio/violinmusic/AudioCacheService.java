/*
 * Runs an Android service that wraps an in-memory audio cache map, passes every AudioCache call
 * through to it, and coordinates downloading, deleting, saving and loading through other services.
 * Downloads go to the FileDownloader service, and the map is written and read by the
 * AudioCacheSaver and AudioCacheLoader services. Their results come back as broadcasts to three
 * receivers, which onCreate registers and onDestroy removes. The package-private fields (cache,
 * loaded, pending, saving and loading names, flags, listener) are reachable by the receivers,
 * which are built with this service. Outgoing events go out as broadcasts whose actions start with
 * the AudioCache.broadcast prefix.
 */
package com.zenlelio.violinmusic;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache
{	
	/**
	 * Starts as a new map, and onCreate replaces it again if it is null or the EMPTY sentinel.
	 * onDestroy sets it to null, which is why every method below checks for null and returns a
	 * default.
	 */
	AudioCache cache = new AudioCacheMap();
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * These start as empty strings, not null. requestLoad treats a null or empty loadedFileName as
	 * meaning no cache file is loaded yet.
	 */
	String loadedFileName = "";
	String pendingFileName = "";
	/**
	 * These name the file whose save or load is in progress. saveCache and loadCache ignore a
	 * second request for the same name. onCreate and onDestroy reset both to empty.
	 */
	String savingFileName;
	String loadingFileName;
	
	boolean saving;
	boolean loading;
	
	private final Handler handler = new Handler();
	
	/**
	 * From API 33 (TIRAMISU) registerReceiver accepts an export flag. RECEIVER_NOT_EXPORTED keeps
	 * broadcasts from other apps away from these receivers. Older versions use the two-argument
	 * form, which has no such flag.
	 */
	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else registerReceiver(receiver, filter);
	}
	
	/**
	 * Sent as an implicit broadcast with CATEGORY_DEFAULT, so any receiver whose filter matches
	 * the action and that category gets it. The other broadcast helpers below follow the same
	 * pattern.
	 */
	final void broadcastDownloaded(String from, String to, boolean autoplay){
		Intent intent = new Intent();
		intent.setAction("com.zenlelio.violinmusic.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenlelio.violinmusic.extra.FROM_URI", from);
		intent.putExtra("com.zenlelio.violinmusic.extra.TO_PATH", to);	
		intent.putExtra("com.zenlelio.violinmusic.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}
	
	final void broadcastDownloading(String from, String to){
		Intent intent = new Intent();
		intent.setAction("com.zenlelio.violinmusic.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenlelio.violinmusic.extra.FROM_URI", from);
		intent.putExtra("com.zenlelio.violinmusic.extra.TO_PATH", to);
		sendBroadcast(intent);
	}
		
	/**
	 * Puts an empty FILE extra on the intent, so receivers that read it get "" rather than null.
	 */
	final void broadcastError(){
		Intent intent = new Intent();
		intent.setAction("com.zenlelio.violinmusic.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenlelio.violinmusic.extra.FILE", "");
		sendBroadcast(intent);	
	}
	
	final void broadcastErrorFile(String file){
		Intent intent = new Intent();
		intent.setAction("com.zenlelio.violinmusic.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenlelio.violinmusic.extra.FILE", file);
		sendBroadcast(intent);			
	}
	
	final void broadcastErrorMessage(String file, String message){
		Intent intent = new Intent();
		intent.setAction("com.zenlelio.violinmusic.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenlelio.violinmusic.extra.FILE", file);		
		intent.putExtra("com.zenlelio.violinmusic.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);		
	}
	
	/**
	 * The status travels as its enum name, so a receiver can rebuild it with
	 * DownloadStatus.valueOf.
	 */
	final void broadcastStatusChange(String file, DownloadStatus status){
		Intent intent = new Intent();
		intent.setAction("com.zenlelio.violinmusic.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenlelio.violinmusic.extra.STATUS", status.name());
		intent.putExtra("com.zenlelio.violinmusic.extra.FILE", file);		
		sendBroadcast(intent);				
	}
	
	final void broadcastDeleted(String from, String path){
		Intent intent = new Intent();
		intent.setAction("com.zenlelio.violinmusic.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenlelio.violinmusic.extra.FROM_URI", from);
		intent.putExtra("com.zenlelio.violinmusic.extra.TO_PATH", path);
		sendBroadcast(intent);	
	}
	
	/**
	 * Does nothing unless the cache reports DOWNLOADING for this key. The cancel request goes to
	 * FileDownloader through startService, with an explicit component and the CANCEL action.
	 */
	public final void cancelDownload(String file){
		if(cache != null && file != null && file.length()>0){
			DownloadStatus status = cache.getStatus(file);
			// only a running download can be cancelled
			if (status != null && status == DownloadStatus.DOWNLOADING){
				Intent cancel = new Intent("com.zenlelio.violinmusic.FileDownloader.action.CANCEL",null, getApplicationContext(), FileDownloader.class);
				cancel.putExtra("com.zenlelio.violinmusic.extra.FROM_URI", file);
				startService(cancel);
			}
		}
	}
	
	/**
	 * Returns true if the file is already cached and present on disk, or if a download was
	 * started. Returns false for a null or empty key, a null cache, or no network. For example,
	 * with overwrite false and a cached entry whose file still exists, it marks the entry READY
	 * and broadcasts ALREADY_IN_CACHE without checking the network. If the entry is cached but its
	 * file is gone, it falls through and downloads again.
	 */
	public final boolean download(String file, boolean overwrite, boolean autoplay){
		if(cache != null && file != null && file.length() > 0){
			if(!overwrite && cache.isCached(file)){
				String to = cache.getFilePath(file);
				if((new File(to).exists())){
					cache.setStatus(file, DownloadStatus.READY);
					Intent intent = new Intent();
					intent.setAction("com.zenlelio.violinmusic.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.zenlelio.violinmusic.extra.FROM_URI", file);
					intent.putExtra("com.zenlelio.violinmusic.extra.TO_PATH", to);	
					intent.putExtra("com.zenlelio.violinmusic.extra.AUTOPLAY", autoplay);
					sendBroadcast(intent);	
					return true;
				}
			}
			if(NetworkUtils.isNetworkAvailable(this)){
				cache.setStatus(file, DownloadStatus.QUEUED);

				// Creates the cache folder before the downloader writes into it. The result of
				// mkdirs is ignored, so a folder that already exists causes no problem.
				File folder = new File(cache.getCacheFolder());
				folder.mkdirs();

				// The path is assigned and stored first, so that TO_PATH below is read back from
				// the cache entry.
				String filepath = cache.assignFilePath(file);
				cache.setFilePath(file, filepath);

				Intent download = new Intent(this, FileDownloader.class);
				download.putExtra("com.zenlelio.violinmusic.extra.FROM_URI", file);
				download.putExtra("com.zenlelio.violinmusic.extra.TO_PATH", cache.getFilePath(file));
				download.putExtra("com.zenlelio.violinmusic.extra.ACCEPT_HEADER", "audio/*");
				download.putExtra("com.zenlelio.violinmusic.extra.AUTOPLAY", autoplay);
				// The overwrite argument only decides whether the cached-file check above is
				// skipped. The downloader itself always receives false here.
				download.putExtra("com.zenlelio.violinmusic.extra.OVERWRITE", false);					
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				download.putStringArrayListExtra("com.zenlelio.violinmusic.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(download);	
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true once the guard passes, even if the stored path is empty and nothing is done. An
	 * existing file is deleted asynchronously by FileDeleteTask, and FileDeleteCallback receives
	 * the service, key and path. A file that is already missing only resets the entry to not
	 * cached and READY, and sends no broadcast.
	 */
	public final boolean deleteDownload(String file){
		if(cache != null && file != null && file.length() > 0 && NetworkUtils.isNetworkAvailable(this) && cache.isCached(file)){
			String path = cache.getFilePath(file);					
			if(path != null && path.length()>0){
				File f = new File(path);
				if(f.exists()){
					FileDeleteTask fileDelete=new FileDeleteTask(new FileDeleteCallback(this, file, path));
					fileDelete.execute(path);
				}
				else{
					cache.setCached(file, false);
					cache.setStatus(file, DownloadStatus.READY);
				}
			}
			return true;
		}
		else return false;
	}
	
	final void broadcastCancelled(String file){
		Intent intent = new Intent();
		intent.setAction("com.zenlelio.violinmusic.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenlelio.violinmusic.extra.FILENAME", file);
		sendBroadcast(intent);	
	}
	
	final void broadcastSaved(String file){
		Intent intent = new Intent();
		intent.setAction("com.zenlelio.violinmusic.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenlelio.violinmusic.extra.FILENAME", file);
		sendBroadcast(intent);		
	}
	
	final void broadcastLoaded(String file){
		Intent intent = new Intent();
		intent.setAction("com.zenlelio.violinmusic.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenlelio.violinmusic.extra.FILENAME", file);
		sendBroadcast(intent);			
	}

	/**
	 * This and the delegating methods below fall back to "", NONE, false or CacheItem.empty()
	 * after onDestroy has set the cache to null.
	 */
	@Override
	public final String assignFilePath(String file)
	{
		if(cache != null){
			return cache.assignFilePath(file);
		}
		else return "";
	}

	/**
	 * Starts AudioCacheLoader for the file and records it as loading. If the file is the pending
	 * one, the pending name is cleared so it is not loaded a second time.
	 */
	final void loadCache(String file)
	{
		if(file != null && file.length()>0){
			if(cache != null){
				if(!file.equals(loadingFileName)){					
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.zenlelio.violinmusic.extra.FILENAME", file);
					loading = true;
					loadingFileName = file;
					startService(intent); 
					if(file.equals(pendingFileName)){
						pendingFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * There are three cases. With nothing loaded, the file loads at once. With "a.dat" loaded, a
	 * request for "b.dat" sets pending to "b.dat" and saves "a.dat". A request for "a.dat" again
	 * only clears the pending name.
	 */
	public final void requestLoad(String file)
	{
		if(file!=null && file.length() > 0){
			if(loadedFileName == null || loadedFileName.length() == 0){
				loadCache(file);
			}
			else if(!file.equals(loadedFileName)){
				// save the current cache first; the pending file is loaded once saving ends
				pendingFileName = file;
				saveCache(loadedFileName);
			}
			else pendingFileName = "";
		}
	}
	
	/**
	 * The cast to AudioCacheMap holds because the field is only ever given AudioCacheMap instances
	 * in this class. A different AudioCache implementation would throw ClassCastException here.
	 */
	private void saveCache(String file)
	{
		if(file!=null && file.length() > 0 && cache!=null && !file.equals(savingFileName)){
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.zenlelio.violinmusic.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			intent.putExtra("com.zenlelio.violinmusic.extra.FILENAME", file);
			saving = true;
			savingFileName = file;
			startService(intent); 
		}
	}
	
	@Override
	public final String getCacheFolder()
	{
		if(cache != null){
			return cache.getCacheFolder();
		}
		else return "";
	}

	@Override
	public final String getFileName(String file)
	{
		if(cache != null){
			return cache.getFileName(file);
		}
		else return "";
	}

	@Override
	public final String getFilePath(String file)
	{
		if(cache != null){
			return cache.getFilePath(file);
		}
		else return "";
	}

	@Override
	public final DownloadStatus getStatus(String file)
	{
		if(cache != null){
			return cache.getStatus(file);
		}
		else return DownloadStatus.NONE;
	}

	@Override
	public final boolean isCached(String file)
	{
		if(cache != null){
			return cache.isCached(file);
		}
		else return false;
	}

	@Override
	public final void setCached(String file, boolean cached)
	{
		if(cache != null){
			cache.setCached(file, cached);
		}
	}

	@Override
	public final void setStatus(String file, DownloadStatus status)
	{
		if(cache != null){
			cache.setStatus(file, status);
		}
	}

	@Override
	public final void setFilePath(String file, String path)
	{
		if(cache != null){
			cache.setFilePath(file, path);
		}
	}

	@Override
	public final void setPosition(String file, int position)
	{
		if(cache != null){
			cache.setPosition(file, position);
		}
	}

	@Override
	public final boolean contains(String file)
	{
		if(cache != null){
			return cache.contains(file);
		}
		else return false;
	}

	@Override
	public final void setPositionAndStatus(String file, int position, DownloadStatus status)
	{
		if(cache != null){
			cache.setPositionAndStatus(file, position, status);
		}
	}

	/**
	 * Stores the listener on the service, not on the map. onCreate gives the map its own
	 * CacheServiceListener.
	 */
	@Override
	public final void setListener(AudioCacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final CacheItem getItem(String file)
	{
		if(cache != null){
			return cache.getItem(file);
		}
		else return CacheItem.empty();
	}

	AudioCacheListener listener;
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		// Bound clients get a binder that wraps this service instance.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public void onCreate()
	{
		// The EMPTY sentinel is treated like null and replaced with a new map before the listener
		// is attached.
		if(cache == null || cache == AudioCacheMap.EMPTY){
			cache = new AudioCacheMap();
		}
		cache.setListener(new CacheServiceListener(this));
		// The null checks stop a receiver from being registered twice.
		if(downloaderReceiver == null){
			IntentFilter filter=new IntentFilter("com.zenlelio.violinmusic.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.zenlelio.violinmusic.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.zenlelio.violinmusic.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.zenlelio.violinmusic.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			registerLocalReceiver(downloaderReceiver, filter);
		}
		
		if(saverReceiver == null){
			IntentFilter filter=new IntentFilter("com.zenlelio.violinmusic.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.zenlelio.violinmusic.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.zenlelio.violinmusic.AudioCacheSaver.broadcast.ERROR");		
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			registerLocalReceiver(saverReceiver, filter);
			// The saving and loading state is reset only when its receiver is first registered.
			saving = false;
			savingFileName = "";
		}
		if(loaderReceiver == null){
			IntentFilter filter=new IntentFilter("com.zenlelio.violinmusic.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.zenlelio.violinmusic.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.zenlelio.violinmusic.AudioCacheLoader.broadcast.ERROR");		
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			registerLocalReceiver(loaderReceiver, filter);	
			loading = false;
			loadingFileName = "";
		}
	}

	/**
	 * Receivers are removed first, then the loaded cache is saved. savingFileName was just set to
	 * empty, so the save is not skipped as a duplicate. saveCache must run before the cache is
	 * nulled, because it does nothing when the cache is null. The saver's result then arrives with
	 * no receiver of this instance registered.
	 */
	@Override
	public void onDestroy()
	{
		if(downloaderReceiver != null){
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;	
		}
		if(saverReceiver != null){
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if(loaderReceiver != null){
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		saveCache(loadedFileName);
		if(cache != null){
			cache.setListener(null);
		}
		cache = null;
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again later.
		return true;
	}
	
	@Override
	public int onStartCommand(Intent intent,int flags, int startId)
	{
		// Dispatches on the action. START and SET_ITEM have empty branches, so those requests only
		// get the service created.
		String action = intent.getAction();
		if(action.equals("com.zenlelio.violinmusic.AudioCache.action.START")){
		}
		else if(action.equals("com.zenlelio.violinmusic.AudioCache.action.SAVE_CACHE")){
			String file = intent.getStringExtra("com.zenlelio.violinmusic.extra.FILENAME");
			if(file == null || file.length() == 0){
				// When no file name is given, save and load both fall back to this same default
				// name.
				file = "com.zenlelio.violinmusic_cache.dat";
			}
			saveCache(file);
		}
		else if(action.equals("com.zenlelio.violinmusic.AudioCache.action.LOAD_CACHE")){
			String file = intent.getStringExtra("com.zenlelio.violinmusic.extra.FILENAME");
			if(file == null || file.length() == 0){
				file = "com.zenlelio.violinmusic_cache.dat";
			}
			loadCache(file);
		}
		else if(action.equals("com.zenlelio.violinmusic.AudioCache.action.SET_ITEM")){
			
		}
		else if(action.equals("com.zenlelio.violinmusic.AudioCache.action.DOWNLOAD")){
			String file = intent.getStringExtra("com.zenlelio.violinmusic.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.zenlelio.violinmusic.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.zenlelio.violinmusic.extra.AUTOPLAY", false);
			download(file, overwrite, autoplay);
		}
		else if(action.equals("com.zenlelio.violinmusic.AudioCache.action.DELETE")){
			String file = intent.getStringExtra("com.zenlelio.violinmusic.extra.FROM_URI");
			deleteDownload(file);
		}
		// START_NOT_STICKY means the system does not recreate the service after killing it, unless
		// start requests are still pending.
		return START_NOT_STICKY;
	}

	

}
