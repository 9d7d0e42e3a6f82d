package com.evriza.capptain.android.service;

import android.os.Handler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class JidResolver {

	/**
	 * Receives the full JID once it has been resolved.
	 */
	public interface Callback {
		void onResult(String ermin_jid);
	}
	
	// JID resolving is done asynchronously on a single thread queue.
	
	private static ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory(){
		public Thread newThread(Runnable r) {
			Thread th = new Thread(r,"Device JID Resolver");
			th.setDaemon(true);
			return th;
		}
	});
	
	private final static Handler mainHandler = AppContext.getHandler();

	// Resolved JIDs are cached (10 at most), and requests for a JID
	// already pending are grouped.
	
	/** Bounded cache of resolved JIDs, updated from the main thread. */
	private static LinkedHashMap cache = new LinkedHashMap(16, .75f, true);
	
	/** Callbacks waiting for a JID, by device id. */
	private static Map pending = new HashMap();
	
	/** Resolve the full JID of the given device id and pass it to the callback,
	 * immediately if it is cached, else once resolved.
	 */
	public static void resolve(final String local_jid, final Callback callback){
		if(executor==null){
			executor = Executors.newSingleThreadExecutor(new ThreadFactory(){
				public Thread newThread(Runnable r) {
					Thread th = new Thread(r,"Device JID Resolver");
					th.setDaemon(true);
					return th;
				}
			});
			cache = new LinkedHashMap(16, .75f, true);
			pending = new HashMap();
		}
		
		String jid = (String) cache.get(local_jid); 
		if(jid != null){
			callback.onResult(jid);
			return;
		}
		
		List callbacks = (List) pending.get(local_jid);
		if(callbacks == null){
			callbacks = new LinkedList();
			pending.put(local_jid, callbacks);
			
			executor.execute(new Runnable(){
				public void run() {
					try {
						XmppDiscovery.DiscoResult info = XmppDiscovery.discover(local_jid, null, null, null);
						
						if(info.exception != null)
							throw info.exception;
						
						final String result = local_jid+"@"+info.domain+"/"+AppContext.getContext().getPackageName();
						
						// Ask main thread to handle it.
						// Note that the ordering is preserved.
						mainHandler.post(new Runnable(){
							public void run() {
								if(cache == null) // the executor has been shut down
									return;
								
								cache.put(local_jid, result);
								if(cache.size()>10){
									Iterator it = cache.keySet().iterator();
									it.next();
									it.remove();
								}
														
								Iterator it = ((List) pending.remove(local_jid)).iterator();
								while(it.hasNext())
									((Callback) it.next()).onResult(result);
							}
						});
					} catch ( Exception e ) {
						// The maps belong to the main thread.
						mainHandler.post(new Runnable(){
							public void run() {
								if(pending != null) // the executor has been shut down
									pending.remove(local_jid);
							}
						});
					}
				}
			});
		}

		callbacks.add(callback);
	}
	
	public static void shutdown(){
		if(executor != null){
			executor.shutdownNow();
			executor = null;
			cache = null;
			pending = null;
		}
	}
	

}
