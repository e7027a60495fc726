/*
 * Loads bitmaps for serializable job items on a small pool of background threads and hands each
 * bitmap to a handler, keyed by a token the caller supplies, such as a view. loadImage answers at
 * once from a soft bitmap cache when it can. Otherwise it drops the request into a holding bay,
 * which has its own lock, and starts threads as needed. Each loader thread moves held requests
 * into a LIFO item queue and takes the newest job item together with every request for it. It runs
 * a fresh instance of the job class to fetch the source, turns that source into a bitmap through
 * the first live handler, and posts setBitmap through a Handler. A weak token-to-item map records
 * the latest item asked for each token, so results for tokens that were reassigned in the meantime
 * are dropped.
 */
package nz.co.meldavia.android.deprecated;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.util.JSAImageUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

@Deprecated
public class JSAImageLoader<JobItem extends Serializable, ImageSource> {
	
	/**
	 * Bundle key under which each job receives its job item as a Serializable.
	 */
	public static final String ITEM = "item";
	
	protected static final int DEFAULT_MAX_THREAD_COUNT = 3;

	/**
	 * Bit flag in mBackgroundAction; a requested clear runs on a loader thread, not on the caller.
	 */
	protected static final int BACKGROUND_ACTION_CLEAR = 1;
	
	/**
	 * Used only to build thread names, so each loader thread gets its own numbered name.
	 */
	protected static int sNextLoaderThreadId;
	
	protected final Context mContext;	
	protected final Class<? extends JSABackgroundJob<ImageSource>> mJobClass;

	/**
	 * Maps each token to the job item most recently requested for it, or to null after a cache
	 * hit; a result is delivered only to tokens still mapped to its item. Keys are weak, so a
	 * token no longer referenced elsewhere drops out.
	 */
	protected final WeakHashMap<Object, JobItem> mTokenCache;
	protected final Object mTokenCacheLock;
	/**
	 * Weak references to the tokens waiting on each job item, guarded by the loader's monitor; an
	 * entry is removed once a bitmap is produced for that item, or on clear.
	 */
	protected final Map<JobItem, List<WeakReference<Object>>> mJobItemTokensCache;
	/**
	 * Bitmaps are held softly, so a cache hit can still return null once memory pressure has
	 * cleared the bitmap. The map is synchronised, because loadImage reads it on the caller thread
	 * while loader threads write to it.
	 */
	protected final Map<JobItem, SoftReference<Bitmap>> mJobItemBitmapCache;
	/**
	 * Running loader threads, guarded by mThreadLock together with mMaxThreadCount.
	 */
	protected final List<ImageLoaderThread> mThreads;
	protected final Object mThreadLock;
	protected int mMaxThreadCount;
	/**
	 * Requests from loadImage wait here under mHoldingBayLock, so callers never need the loader's
	 * monitor, which threads hold while working the item queue.
	 */
	protected final Stack<QueueItem<JobItem, ImageSource>> mHoldingBayItemQueue;
	protected final Object mHoldingBayLock;
	/**
	 * A Stack used as the working queue, so the most recent request is loaded first; guarded by
	 * the loader's monitor.
	 */
	protected final Stack<QueueItem<JobItem, ImageSource>> mItemQueue;
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that built
	 * the loader; setBitmap calls from loader threads arrive there.
	 */
	protected final Handler mUiThreadHandler;
	/**
	 * Pending background actions as bit flags, consumed and reset by processBackgroundActions.
	 */
	protected int mBackgroundAction;
	private boolean mLog;
	
	public JSAImageLoader(Context context, Class<? extends JSABackgroundJob<ImageSource>> jobClass){
		
		if(context == null ||
			jobClass == null){
			throw new IllegalArgumentException();
		}
		
		mTokenCache = new WeakHashMap<Object, JobItem>();
		mTokenCacheLock = new Object();
		mJobItemTokensCache = new HashMap<JobItem, List<WeakReference<Object>>>();
		mJobItemBitmapCache = Collections.synchronizedMap(new HashMap<JobItem, SoftReference<Bitmap>>());
		mThreads = new ArrayList<ImageLoaderThread>();
		mThreadLock = new Object();
		mMaxThreadCount = DEFAULT_MAX_THREAD_COUNT;
		mHoldingBayItemQueue = new Stack<QueueItem<JobItem, ImageSource>>();
		mHoldingBayLock = new Object();
		mItemQueue = new Stack<QueueItem<JobItem, ImageSource>>();
		mUiThreadHandler = new Handler();
		mJobClass = jobClass;
		// Keeps the application context when there is one, so the loader does not hold on to the
		// passed context, which is handed to every job.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		
	}
	
	public boolean loadImage(JobItem item, Object token, ImageLoadHandler<JobItem, ImageSource> imageLoadHandler) {
		return loadImage(item, token, imageLoadHandler, false);
	}
	
	/**
	 * Returns true when a cached bitmap was set synchronously, with executedImmediately true.
	 * False means a load was queued and setBitmap comes later, but only if the token is still
	 * waiting for this item. With weaklyReferenceHandler true the handler is held weakly, so the
	 * caller must keep it reachable until it is called.
	 */
	public boolean loadImage(JobItem item, Object token, ImageLoadHandler<JobItem, ImageSource> imageLoadHandler, boolean weaklyReferenceHandler) {
		
		if(item == null ||
			token == null || 
			imageLoadHandler == null){
			throw new IllegalArgumentException();
		}
		
		Bitmap bitmap = null;		
		SoftReference<Bitmap> bitmapReference = mJobItemBitmapCache.get(item);
		
		if(bitmapReference != null){
			bitmap = bitmapReference.get();
		}
		
		// On a hit the token's mapping is removed first, so loads already running for this token
		// stop matching it in getItemsWithValidTokens.
		if(bitmap != null){
			synchronized(mTokenCacheLock){
				mTokenCache.remove(token);
			}
		}
		
		if(bitmap != null){
			imageLoadHandler.setBitmap(item, token, bitmap, true);
		}
		
		// a null item still passes through the holding bay so any pending load for the token is superseded
		addItemToHoldingBay(bitmap == null ? item : null, token, imageLoadHandler, weaklyReferenceHandler);
		
		if(bitmap != null){
			log("cached bitmap for item: " + item + " set against token: " + token);
		}
		
		return bitmap != null;
		
	}
	
	/**
	 * Queues a request without touching the item queue; it reaches the token map only when a
	 * loader thread calls moveItemsFromHoldingBay. balanceThreads then starts threads if the pool
	 * has room.
	 */
	protected void addItemToHoldingBay(JobItem item, Object token, ImageLoadHandler<JobItem, ImageSource> imageLoadHandler, boolean weaklyReferenceHandler){
		
		if(item == null){
			log("null item set against token after immediate set: " + token);
		} else {
			log("item added to holding bay: " + item);
		}
		
		synchronized(mHoldingBayLock){
			mHoldingBayItemQueue.add(new QueueItem<JobItem, ImageSource>(item, token, imageLoadHandler, weaklyReferenceHandler));
		}
		
		balanceThreads();
		
	}
	
	/**
	 * Runs under the loader's monitor from a loader thread. Held requests are processed in the
	 * order they were added, so for one token the last request decides the token map. Requests
	 * whose token was collected are dropped; null-item requests only remap their token, which
	 * cancels earlier requests for it, and are not queued.
	 */
	synchronized protected void moveItemsFromHoldingBay(){
		
		List<QueueItem<JobItem, ImageSource>> queueItems = new ArrayList<QueueItem<JobItem, ImageSource>>();

		synchronized(mHoldingBayLock){
			queueItems.addAll(mHoldingBayItemQueue);
			mHoldingBayItemQueue.clear();
		}
		
		List<WeakReference<Object>> tokens;
				
		for(QueueItem<JobItem, ImageSource> queueItem : queueItems){
			
			Object token = queueItem.mToken.get();
			
			if(token == null){
				log("queue item ignored in holding bay due to null token: " + queueItem.mJobItem);
			}
			
			if(token != null){
				
				synchronized(mTokenCacheLock){
					mTokenCache.put(token, queueItem.mJobItem);
				}
				
				if(queueItem.mJobItem != null){
					tokens = mJobItemTokensCache.get(queueItem.mJobItem);
					if(tokens == null){
						tokens = new ArrayList<WeakReference<Object>>();
					}
					// A missing token list is created and stored back, so each repeated request
					// appends one weak reference.
					tokens.add(new WeakReference<Object>(token));
					mJobItemTokensCache.put(queueItem.mJobItem, tokens);
					mItemQueue.push(queueItem);
					
					log("item moved from holding bay into item queue: " + queueItem.mJobItem);
					
				}
				
			}
			
		}
		
	}
	
	/**
	 * Only the first queue item with both a live handler and a live token converts the source, and
	 * its bitmap, even if null, serves all the others for this job item. Returns null when none
	 * qualify. Exceptions from the handler propagate and end the calling thread.
	 */
	protected Bitmap getBitmapFromQueueItemHandlers(List<QueueItem<JobItem, ImageSource>> queueItems, ImageSource imageSource) throws Exception{
		
		Bitmap bitmap = null;
		
		for(QueueItem<JobItem, ImageSource> queueItem : queueItems){
			
			ImageLoadHandler<JobItem, ImageSource> imageLoadHandler = queueItem.getImageLoadHandler();
			
			if(imageLoadHandler == null){
				continue;
			}
			
			Object token = queueItem.getToken();
			
			if(token == null){
				continue;
			}
			
			bitmap = imageLoadHandler.getBitmap(queueItem.mJobItem, token, imageSource);
			
			break;
			
		}
		
		return bitmap;
		
	}
	
	/**
	 * Peeks without removing, so the top item is removed later along with its siblings by
	 * pullItemsFromQueue. The thread argument is not used here.
	 */
	synchronized protected QueueItem<JobItem, ImageSource> getItemFromQueueToLoad(ImageLoaderThread imageLoaderThread){
		return mItemQueue.peek();
	}
	
	/**
	 * Removes every queued request for the job item, matched with equals, so one job serves them
	 * all; for example, requests A, B, A yield both A requests and leave B queued.
	 */
	synchronized protected List<QueueItem<JobItem, ImageSource>> pullItemsFromQueue(JobItem jobItem){
		
		List<QueueItem<JobItem, ImageSource>> queueItems = new ArrayList<QueueItem<JobItem, ImageSource>>();
		
		for(Iterator<QueueItem<JobItem, ImageSource>> iterator = mItemQueue.iterator(); iterator.hasNext();){
			
			QueueItem<JobItem, ImageSource> queueItem = iterator.next();
			
			if(queueItem.mJobItem.equals(jobItem)){
				queueItems.add(queueItem);
				iterator.remove();
			}
			
		}
		
		return queueItems;
		
	}
	
	/**
	 * Keeps only requests whose token is still alive and still mapped to that request's job item;
	 * a token reassigned to another item, or mapped to null by a cache hit, is filtered out.
	 */
	synchronized protected List<QueueItem<JobItem, ImageSource>> getItemsWithValidTokens(List<QueueItem<JobItem, ImageSource>> queueItems){
		
		List<QueueItem<JobItem, ImageSource>> filteredQueueItems = new ArrayList<QueueItem<JobItem, ImageSource>>();
		
		for(QueueItem<JobItem, ImageSource> queueItem : queueItems){
			Object token = queueItem.mToken.get();
			if(token == null){
				continue;
			}
			JobItem tokenJobItem;
			synchronized(mTokenCacheLock){
				tokenJobItem = mTokenCache.get(token);
			}
			if(tokenJobItem == null){
				continue;
			}
			if(!tokenJobItem.equals(queueItem.mJobItem)){
				continue;
			}
			filteredQueueItems.add(queueItem);
		}
		
		return filteredQueueItems;
		
	}
	
	/**
	 * Only sets a flag: the next loader thread clears the token map, token lists and item queue,
	 * and only if one runs. The bitmap cache and the holding bay are left as they are.
	 */
	public void clear(){
		
		mBackgroundAction = mBackgroundAction | BACKGROUND_ACTION_CLEAR;
		
	}
	
	synchronized protected void processBackgroundActions(){
		
		if(mBackgroundAction == 0){
			return;
		}
		
		if((mBackgroundAction & BACKGROUND_ACTION_CLEAR) != 0){
			log("image loader cleared");
			synchronized(mTokenCacheLock){
				mTokenCache.clear();
			}
			mJobItemTokensCache.clear();
			mItemQueue.clear();
		}
		
		mBackgroundAction = 0;
		
	}
	
	/**
	 * Zero is accepted; then no thread is started and running threads stop at their next pass.
	 * Lowering the limit lets threads leave one by one: with three running and a new limit of one,
	 * the first two to check see 3 > 1 and 2 > 1 and exit, and the third sees 1 > 1 false and
	 * carries on.
	 */
	public void setMaxThreadCount(int maxThreadCount){
		
		if(maxThreadCount < 0){
			throw new IllegalArgumentException();
		}
		
		synchronized(mThreadLock){
			mMaxThreadCount = maxThreadCount;
		}
		
		balanceThreads();
		
	}
	
	public int getMaxThreadCount(){
		return mMaxThreadCount;
	}
	
	/**
	 * Starts min(free slots, pending requests) threads, counting both queues; for example, limit 3
	 * with one running and five pending gives min(2, 5) = 2. Threads are registered under
	 * mThreadLock but started after it is released.
	 */
	protected void balanceThreads(){
		
		List<ImageLoaderThread> threadsToBalance = new ArrayList<ImageLoaderThread>();
		
		synchronized(mThreadLock){
			
			int threadCount = mThreads.size();
			
			if(threadCount >= mMaxThreadCount){
				return;
			}
			
			int itemCount = mItemQueue.size() + mHoldingBayItemQueue.size();
			
			if(itemCount == 0){
				return;
			}
			
			int balanceCount = Math.min(mMaxThreadCount - threadCount, itemCount);
			
			ImageLoaderThread thread;
			
			for(int i = 0; i < balanceCount; i++){
				thread = newThread();
				threadsToBalance.add(thread);
				mThreads.add(thread);
			}
			
		}
		
		for(ImageLoaderThread thread : threadsToBalance){
			thread.start();
		}
		
	}
	
	protected ImageLoaderThread newThread(){
		
		ImageLoaderThread thread = new ImageLoaderThread();
		
		// Thread.MIN_PRIORITY is 1, so loaders run at 4, just below the normal priority of 5.
		thread.setPriority(Thread.MIN_PRIORITY + 3);
		
		return thread;
		
	}
	
	/**
	 * Worker loop handling one job item per pass. Queue work happens under the loader's monitor,
	 * but the job itself runs outside it, so other threads can pick up other items meanwhile. A
	 * thread exits when the pool is over its limit or the queue is empty, and any exception ends
	 * it.
	 */
	protected class ImageLoaderThread extends Thread {
		
		@Override
		public void run() {
			
			try {
			
				String name = ImageLoaderThread.class.getSimpleName() + "-" + sNextLoaderThreadId++;
				
				Thread.currentThread().setName(name);
				
				logThread("thread started", name);
				
				JobItem jobItem;
				List<QueueItem<JobItem, ImageSource>> queueItems;
				JSABackgroundJob<ImageSource> backgroundJob;
				Bundle args;
				ImageSource result;
				
				while(!Thread.interrupted()){
					
					synchronized(JSAImageLoader.this){
						
						synchronized(mThreadLock){
							if(mThreads.size() > mMaxThreadCount){
								return;
							}
						}
						
						processBackgroundActions();
						
						moveItemsFromHoldingBay();
						
						if(mItemQueue.size() == 0){
							return;
						}
						
						QueueItem<JobItem, ImageSource> topQueueItem = getItemFromQueueToLoad(this);
						jobItem = topQueueItem.mJobItem;
						
						queueItems = pullItemsFromQueue(jobItem);
						
						logThread(queueItems.size() + " item(s) pulled from item queue for job item: " + jobItem, name);
						
						queueItems = getItemsWithValidTokens(queueItems);
						
						logThread(queueItems.size() + " item(s) pulled and filtered for job item: " + jobItem, name);
						
						if(queueItems.size() == 0){
							continue;
						}
						
					}
					
					// Creates a new job instance per item through its no-argument constructor,
					// made accessible so a non-public constructor also works.
					Constructor<? extends JSABackgroundJob<ImageSource>> jobClassConstructor = mJobClass.getDeclaredConstructor();
					jobClassConstructor.setAccessible(true);
					backgroundJob = jobClassConstructor.newInstance();
					
					args = new Bundle();
					args.putSerializable(ITEM, jobItem);
					
					logThread("job executed for job item: " + jobItem, name);
							
					result = backgroundJob.execute(mContext, args, mUiThreadHandler);
					
					if(result == null){
						logThread("job ignored due to null source: " + jobItem, name);
					}
					
					if(result == null){
						continue;
					}

					synchronized(JSAImageLoader.this){
						
						Bitmap bitmap = getBitmapFromQueueItemHandlers(queueItems, result);
						
						if(bitmap == null){
							logThread("job ignored do to null bitmap: " + jobItem, name);
						}
						
						if(bitmap == null){
							continue;
						}
						
						// The token list for the item is dropped as soon as a bitmap exists, even
						// if no request ends up receiving it.
						mJobItemTokensCache.remove(jobItem);
						
						// Filtered again because tokens may have been reassigned while the job ran
						// outside the monitor.
						queueItems = getItemsWithValidTokens(queueItems);
						
						if(queueItems.size() == 0){
							logThread("job ignored due to no items with valid tokens: " + jobItem, name);
							continue;
						}
						
						for(QueueItem<JobItem, ImageSource> queueItem : queueItems){
							
							final Object token = queueItem.mToken.get();
							
							if(token == null){
								logThread("item ignored due to null token: " + jobItem, name);
							}
							
							if(token == null){
								continue;
							}
							
							final ImageLoadHandler<JobItem, ImageSource> imageLoadHandler = queueItem.getImageLoadHandler();
							
							if(imageLoadHandler == null){
								logThread("item ignored due to null image load handler: " + jobItem, name);
							}
							
							if(imageLoadHandler == null){
								continue;
							}
							
							// skip tokens that have since been assigned a different job item
							synchronized(mTokenCacheLock){
								if(!JSAObjectUtil.equals(jobItem, mTokenCache.get(token))){
									continue;
								}
								// Removing the mapping marks the token as served, so a later pass
								// for the same item filters it out instead of delivering again.
								mTokenCache.remove(token);
							}
							
							// The same bitmap is cached for each delivered request, so later
							// loadImage calls for this item hit the cache.
							mJobItemBitmapCache.put(jobItem, new SoftReference<Bitmap>(bitmap));
							
							logThread("bitmap for item: " + jobItem + " set against token: " + token, name);
							
							// executedImmediately is false here, telling the handler the bitmap
							// arrived asynchronously.
							mUiThreadHandler.post(new Runnable(){
								@Override
								public void run() {
									imageLoadHandler.setBitmap(queueItem.getJobItem(), token, bitmap, false);
								}
							});
							
						}
						
					}
					
				}
			
			} catch(Exception e) {
				JSALogUtil.e("error loading image", e, JSAImageLoader.class);
			} finally {
				synchronized(mThreadLock){
					logThread("thread killed", Thread.currentThread().getName());
					mThreads.remove(this);
				}
				// A request added while this thread was leaving found the pool full and started no
				// thread, so the pool is balanced again once this thread has left it.
				balanceThreads();
			}
			
		}
		
	}
	
	/**
	 * One request: the token is held weakly, so a discarded token cancels it, and the handler
	 * strongly or weakly as the caller chose. mJobItem is null for the cache-hit marker queued by
	 * loadImage.
	 */
	protected static class QueueItem<JobItem, ImageSource> {
		
		protected JobItem mJobItem;
		protected WeakReference<Object> mToken;
		protected WeakReference<ImageLoadHandler<JobItem, ImageSource>> mWeaklyReferencedHandler;
		protected ImageLoadHandler<JobItem, ImageSource> mStronglyReferencedHandler;
		
		protected QueueItem(JobItem jobItem, Object token, ImageLoadHandler<JobItem, ImageSource> imageLoadHandler, boolean weaklyReferenceHandler) {
			
			if(token == null || imageLoadHandler == null){
				throw new IllegalArgumentException();
			}
			
			mJobItem = jobItem;		
			mToken = new WeakReference<Object>(token);
			
			if(weaklyReferenceHandler){
				mWeaklyReferencedHandler = new WeakReference<ImageLoadHandler<JobItem,ImageSource>>(imageLoadHandler);
			} else {
				mStronglyReferencedHandler = imageLoadHandler;
			}
			
		}
		
		public JobItem getJobItem() {
			return mJobItem;
		}

		public Object getToken() {
			return mToken.get();
		}

		public ImageLoadHandler<JobItem, ImageSource> getImageLoadHandler() {
			// Returns null once a weakly held handler has been collected; callers skip such
			// requests.
			return mStronglyReferencedHandler != null ? mStronglyReferencedHandler : mWeaklyReferencedHandler.get();
		}
		
	}
	
	/**
	 * getBitmap runs on a loader thread under the loader's monitor to turn a job's source into a
	 * bitmap; setBitmap runs through the loader's Handler for loaded images, or on the calling
	 * thread for cache hits.
	 */
	public interface ImageLoadHandler<JobItem, ImageSource> {
		
		Bitmap getBitmap(JobItem item, Object token, ImageSource imageSource) throws Exception;
		
		void setBitmap(JobItem item, Object token, Bitmap bitmap, boolean executedImmediately);
		
	}
	
	/**
	 * Decodes the job's File through JSAImageUtil, so subclasses only supply setBitmap.
	 */
	protected abstract class FileImageLoadHandler implements ImageLoadHandler<JobItem, File> {
		
		@Override
		public Bitmap getBitmap(JobItem item, Object token, File file) throws Exception {
			
			return JSAImageUtil.loadImageFileWithException(file, 1);
			
		}
		
	}
	
	/**
	 * Loader whose jobs produce Files. The ImageView doubles as the token, so a recycled view
	 * asking for a new item drops its earlier pending load.
	 */
	public static class FileImageLoader<JobItem extends Serializable> extends JSAImageLoader<JobItem, File> {
		
		public FileImageLoader(Context context, Class<? extends JSABackgroundJob<File>> jobClass) {
			super(context, jobClass);
		}
		
		public boolean loadImage(JobItem item, ImageView imageView){
			return loadImage(item, imageView, new FileImageViewImageLoadHandler());
		}
		
	}
	
	/**
	 * Casts the token, so this handler works only where the token is an ImageView.
	 */
	protected class FileImageViewImageLoadHandler extends FileImageLoadHandler {
		
		@Override
		public void setBitmap(JobItem item, Object token, Bitmap bitmap, boolean executedImmediately) {
			((ImageView)token).setImageBitmap(bitmap);
		}
		
	}
	
	public void setLogging(boolean logging){
		mLog = logging;
	}
	
	/**
	 * Verbose logging, written only after setLogging(true).
	 */
	protected void log(String log){
		if(mLog){
			JSALogUtil.v(log, JSAImageLoader.class);
		}
	}
	
	protected void logThread(String log, String threadName){
		if(mLog){
			JSALogUtil.v(log + " [" + threadName + "]", JSAImageLoader.class);
		}
	}
	
}
