/*
 * Receives AudioCacheLoader's LOADED, CANCELLED and ERROR broadcasts and updates the
 * AudioCacheService fields it shares directly. Each branch acts only when the reply names the file
 * in loadingFileName, and then ends the load by clearing loading and loadingFileName.
 */
package com.zenlelio.violinmusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies the loader's replies to the service; replies for any file other than the one being
 * loaded are ignored as stale.
 */
public class AudioCacheLoaderReceiver extends BroadcastReceiver {
	
	final AudioCacheService service;
	
	public AudioCacheLoaderReceiver(AudioCacheService service)
    {
    	super();
    	this.service = service;	    	
    }
	
	@Override
	public void onReceive(Context context, Intent intent)
	{		
		String action = intent.getAction();
		if("com.zenlelio.violinmusic.AudioCacheLoader.broadcast.LOADED".equals(action)){
			String filename = intent.getStringExtra("com.zenlelio.violinmusic.extra.FILENAME");
			// A reply without FILENAME, or one arriving after loadingFileName was cleared or
			// changed, is dropped.
			if(filename != null && filename.equals(service.loadingFileName)){
				service.loadedFileName = filename;
				// The loaded map replaces the service's cache object outright, so entries not in
				// the file are dropped.
				service.cache = (AudioCacheMap)intent.getParcelableExtra("com.zenlelio.violinmusic.extra.AUDIO_CACHE");
				// Clears a pending request that asked for this same file.
				if(filename.equals(service.pendingFileName)){
					service.pendingFileName = "";
				}
				// The listener is attached anew because the parcel format does not carry it, so a
				// freshly loaded map has none.
				service.cache.setListener(new CacheLoaderListener(this));
				service.broadcastLoaded(filename);
				service.loading = false;
				service.loadingFileName = "";
			}
		}
		else if ("com.zenlelio.violinmusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
			String filename = intent.getStringExtra("com.zenlelio.violinmusic.extra.FILENAME");
			if(filename != null && filename.equals(service.loadingFileName)){
				// Cancel and error leave the service's current cache untouched.
				service.broadcastCancelled(filename);
				service.loading = false;
				service.loadingFileName = "";
			}
		}
		else if ("com.zenlelio.violinmusic.AudioCacheLoader.broadcast.ERROR".equals(action)){
			String filename = intent.getStringExtra("com.zenlelio.violinmusic.extra.FILENAME");
			if(filename != null && filename.equals(service.loadingFileName)){
				// broadcastError takes no file name, unlike the loaded and cancelled broadcasts.
				service.broadcastError();
				service.loading = false;
				service.loadingFileName = "";
			}
		} 
	}
}
