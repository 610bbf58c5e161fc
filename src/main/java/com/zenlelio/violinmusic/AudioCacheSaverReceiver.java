/*
 * Reads and writes AudioCacheService's fields directly; the save it waits on is the one whose name
 * is in savingFileName.
 */
package com.zenlelio.violinmusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles the saver's replies. Saved, cancelled and error all end the save the same way and then
 * start any pending load, so a file switch goes on even if the save failed.
 */
public class AudioCacheSaverReceiver extends BroadcastReceiver {
	
	/**
	 * The service whose fields this receiver reads and changes.
	 */
	final AudioCacheService service;
	
	public AudioCacheSaverReceiver(AudioCacheService service)
    {
    	super();
    	this.service = service;	    	
    }
	
	@Override
	public void onReceive(Context context, Intent intent)
	{		
		String action = intent.getAction();
		if("com.zenlelio.violinmusic.AudioCacheSaver.broadcast.SAVED".equals(action)){
			String filename = intent.getStringExtra("com.zenlelio.violinmusic.extra.FILENAME");
			// Replies for a file other than the one being saved are ignored.
			if(filename != null && filename.equals(service.savingFileName)){
				service.broadcastSaved(filename);
				// saving is already false by the time loadCache runs for the pending file.
				service.saving = false;
				service.savingFileName = "";
				// loadCache already clears the pending name when it starts; it is cleared here
				// again for the case where that file is already loading and loadCache does
				// nothing.
				if(service.pendingFileName != null && service.pendingFileName.length() > 0){
					service.loadCache(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		}
		else if ("com.zenlelio.violinmusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
			String filename = intent.getStringExtra("com.zenlelio.violinmusic.extra.FILENAME");
			if(filename != null && filename.equals(service.savingFileName)){
				// A cancelled save still starts the pending load, with the cancel passed on first.
				service.broadcastCancelled(filename);
				service.saving = false;
				service.savingFileName = "";
				if(service.pendingFileName != null && service.pendingFileName.length() > 0){
					service.loadCache(service.pendingFileName);
					service.pendingFileName = "";
				}						
			}
		}
		else if ("com.zenlelio.violinmusic.AudioCacheSaver.broadcast.ERROR".equals(action)){
			String filename = intent.getStringExtra("com.zenlelio.violinmusic.extra.FILENAME");
			if(filename != null && filename.equals(service.savingFileName)){
				// broadcastError carries no file name, unlike the saved and cancelled broadcasts.
				service.broadcastError();
				service.saving = false;
				service.savingFileName = "";
				// The pending load starts even after an error, so the cache whose save failed is
				// replaced once the new file loads.
				if(service.pendingFileName != null && service.pendingFileName.length() > 0){
					service.loadCache(service.pendingFileName);
					service.pendingFileName = "";
				}							
			}
		} 
	}
}
