/*
 * Updates AudioCacheService's cache from FileDownloader results keyed by the FROM_URI extra, then
 * re-announces them through the service's own broadcasts. DOWNLOADING and DOWNLOADED carry TO_PATH
 * on, ERROR becomes either a message broadcast or a plain error, and CANCELLED only changes the
 * status.
 */
package com.zenlelio.violinmusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps FileDownloader results onto cache entries. URIs not in the current cache are ignored, for
 * example after a load replaced the map while a download was running.
 */
public class FileDownloaderReceiver extends BroadcastReceiver {
	
	/**
	 * The service whose cache field is read afresh on every broadcast, so a replaced cache map
	 * takes effect at once.
	 */
	final AudioCacheService service;
	
	public FileDownloaderReceiver(AudioCacheService service)
    {
    	super();
    	this.service = service;	    	
    }
	
	@Override
	public void onReceive(Context context, Intent intent)
	{		
		String action=intent.getAction();
		// Every branch drops a null or empty FROM_URI before it consults the cache.
		if("com.zenlelio.violinmusic.FileDownloader.broadcast.DOWNLOADING".equals(action)){
			String file = intent.getStringExtra("com.zenlelio.violinmusic.extra.FROM_URI");			
			if(file != null && file.length()>0 && service.cache.contains(file)){
				String toPath = intent.getStringExtra("com.zenlelio.violinmusic.extra.TO_PATH");
				service.cache.setStatus(file, DownloadStatus.DOWNLOADING);
				service.broadcastDownloading(file, toPath);
			}
		}
		// This test is not chained to the one above, but the actions differ, so at most one branch
		// runs.
		if("com.zenlelio.violinmusic.FileDownloader.broadcast.DOWNLOADED".equals(action)){
			String file = intent.getStringExtra("com.zenlelio.violinmusic.extra.FROM_URI");			
			if(file != null && file.length()>0 && service.cache.contains(file)){
				String toPath = intent.getStringExtra("com.zenlelio.violinmusic.extra.TO_PATH");
				// Marked cached before the status changes, so anything reacting to DOWNLOADED
				// already sees the entry as cached.
				service.cache.setCached(file, true);
				service.cache.setStatus(file, DownloadStatus.DOWNLOADED);
				// AUTOPLAY comes back from FileDownloader as it was in the request, and is false
				// if absent.
				boolean autoplay = intent.getBooleanExtra("com.zenlelio.violinmusic.extra.AUTOPLAY", false);
				service.broadcastDownloaded(file, toPath, autoplay);
			}
		}
		else if("com.zenlelio.violinmusic.FileDownloader.broadcast.CANCELLED".equals(action)){
			String file = intent.getStringExtra("com.zenlelio.violinmusic.extra.FROM_URI");
			if(file != null && file.length()>0 && service.cache.contains(file)){
				// Only the status changes; no AudioCache broadcast is sent for a cancelled
				// download.
				service.cache.setStatus(file, DownloadStatus.CANCELLED);
			}
		} 
		else if ("com.zenlelio.violinmusic.FileDownloader.broadcast.ERROR".equals(action)){
			String file = intent.getStringExtra("com.zenlelio.violinmusic.extra.FROM_URI");
			if(file != null && file.length()>0 && service.cache.contains(file)){
				service.cache.setStatus(file, DownloadStatus.ERROR);
				String message = intent.getStringExtra("com.zenlelio.violinmusic.extra.ERROR_MESSAGE");
				// An empty message counts as none and produces the generic error broadcast.
				if(message != null && message.length()>0){
					service.broadcastErrorFile(message);
				}
				else service.broadcastError();
			}
		}
	}
}
