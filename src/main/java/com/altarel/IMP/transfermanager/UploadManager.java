package com.altarel.IMP.transfermanager;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.altarel.util.Logger;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Upload Manager is a singleton created on as-needed basis. It continuously runs 
 * until explicitly closed.
 */
public class UploadManager implements Closeable, Runnable {

	// singleton instance - create on as-needed basis
	private static UploadManager instance;

	/**
	 * Guards pendingTasks and activeTasks. The worker thread waits on this monitor, and removeTask
	 * and close notify it.
	 */
	private final Object lock = new Object();
	
	/**
	 * The worker starts a pending task only while fewer than this many are in activeTasks.
	 */
	private int maxConcurrent = 5;
	private ArrayList<UploadTask> pendingTasks = new ArrayList<UploadTask>();
	private ArrayList<UploadTask> activeTasks = new ArrayList<UploadTask>();
	
	// thread pool
	private ThreadPoolExecutor executor;

	// transfer manager threads
	private Thread workerThread;
	/**
	 * Read by the worker inside takeNextTask's loop. Once false, takeNextTask returns null and
	 * run() exits.
	 */
	private volatile boolean running;

	/**
	 * Returns the singleton instance of the manager and creates it if needed. 
	 * 
	 * @return                         the singleton instance
	 */
	public synchronized static UploadManager getInstance() {
		// getInstance is a static synchronized method, so concurrent callers cannot create two
		// managers.
		if (instance == null)
			instance = new UploadManager();
		return instance;
	}

	/**
	 * Class constructor.
	 */
	private UploadManager() {
		
		// create thread pool
		executor = new UploadExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
		executor.setThreadFactory(new UploadThreadFactory());
		
		// create and start thread that handles transfer requests
		running = true;
		workerThread = new Thread(this, "UploadManager");
		workerThread.start();
	}

	/**
	 * Closes manager.
	 */
	@Override
	public void close() throws IOException {

		Logger.logDebug("RP-Transfer", "closing Upload Manager");
		
		// stop the worker thread 
		running = false;

		// cancel any remaining transfers
		cancelAll();
		
		// After clearing, notifyAll wakes the worker, which sees running false and returns null
		// from takeNextTask.
		synchronized (lock) {
			
			// clear both lists
			pendingTasks.clear();
			activeTasks.clear();
			
			// wake up worker in case it's sleeping
			lock.notifyAll();
		}

		executor.shutdownNow();
		executor = null;
		
		// interrupt the worker thread in case it's sleeping and wait for it to end
		try {
			workerThread.interrupt();
			// Waits until run() has left its loop, so no task is started after close returns.
			workerThread.join();
		} catch (InterruptedException e) {
		}

		workerThread = null;

		// Uses the same monitor as the static synchronized getInstance, so the next call builds a
		// fresh manager.
		synchronized (UploadManager.class) {
			instance = null;
		}
	}
	
	/**
	 * Removes the task from pending and active tasks. The task calls this when finished.
	 * 
	 * @param task                     the task to remove
	 */
	public void removeTask(UploadTask task) {
		
		synchronized(lock) {
			
			pendingTasks.remove(task);
			activeTasks.remove(task);
			
			// wake up the working thread
			lock.notifyAll();
		}
	}

	/**
	 * Implements the thread's run method - it gets transfer requests and executes them. 
	 * All other methods are called by various threads.
	 */
	@Override
	public void run() {
		
		for (;;) {
		
			// get the next active task
			UploadTask next = takeNextTask();

			// check if the manager was closed while waiting
			if (next == null)
				break;
			
			// Milliseconds on the elapsedRealtime clock between enqueue and start.
			Logger.logDebug("RP-Transfer", "time in upload queue: " + (SystemClock.elapsedRealtime() - next.getEnqueueTime()));
			
			synchronized (lock) {
				if (!running) {
					next.cancel();
					break;
				}
				activeTasks.add(next);
				// With a SynchronousQueue, core size 0 and no upper bound, each task goes to an idle
				// thread or a new one. Idle threads end after 60 seconds.
				executor.execute(next);
			}
			
			Logger.logDebug("RP-Transfer", "Starting new upload: " + next);
		}
	}

	/**
	 * Called by the worker thread to wait for the next active task and retrieve it.
	 *
	 * @return                         next active transfer or null if the manager was closed
	 */
	private UploadTask takeNextTask() {
		
		synchronized (lock) {
			
			while (running) {
				// Pending tasks are scanned in list order and the first ready one is taken. Tasks
				// that are not ready stay pending.
				if (!pendingTasks.isEmpty() && activeTasks.size() < maxConcurrent) {
					for (UploadTask task : pendingTasks) {
						if (task.isReadyToStart()) {
							// Removing during the for-each is only valid because the method
							// returns right away, so the iterator is never advanced again.
							pendingTasks.remove(task);
							return task;
						}
					}
				}

				try {
					// The timed wait rechecks readiness and running every 500 ms, even without a
					// notify. An interrupt only leads to another check of running.
					lock.wait(500);
				} catch (InterruptedException e) {
				}
				
			}

			return null;
		}
	}

	/**
	 * Cancels all pending and active tasks.
	 */
	private void cancelAll() {
		
		synchronized (lock) {
			for (UploadTask task : pendingTasks) {
				task.cancel();
			}
			
			for (UploadTask task : activeTasks) {
				task.cancel();
			}
		}
	}

	/**
	 * Creates the upload threads.
	 */
	private static class UploadThreadFactory implements ThreadFactory {
		
		/**
		 * The counter is static, so thread numbers keep rising across manager instances.
		 */
		private static int nextThreadNumber = 1;
		
		@Override
		public Thread newThread(@NonNull Runnable r) {
			
			String name = "Upload-" + nextThreadNumber++;
			return new Thread(r, name);
		}
	}
	
	/**
	 * Provides before and after callbacks that are called on the upload thread.
	 */
	private class UploadExecutor extends ThreadPoolExecutor {

		UploadExecutor(
				int corePoolSize, int maximumPoolSize, long keepAliveTime, 
				TimeUnit unit, BlockingQueue<Runnable> workQueue) 
		{
			super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		}
		
		/**
		 * Called on the upload thread before the task runs.
		 */
		@Override
		protected void beforeExecute(Thread t, Runnable r) {
			// Every Runnable given to this executor must be a TransferTask, or this cast throws
			// ClassCastException.
			super.beforeExecute(t, r);
			((TransferTask)r).onBeforeExecute();
		}
		
		/**
		 * Called after the worker's run method returns.
		 */
		@Override
		protected void afterExecute(Runnable r, Throwable t) {
			super.afterExecute(r, t);
			((TransferTask)r).onAfterExecute();
		}
	}

}
