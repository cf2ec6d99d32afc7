/*
 * A process-wide singleton that runs queued downloads, with at most maxConcurrent active at once.
 * enqueue inserts into a priority-ordered queue under lock. A dedicated dispatcher thread loops in
 * takeNext, moving the first startable download to the active list and handing it to the pool. The
 * pool calls start before and finish after each task. remove frees an active slot and wakes the
 * dispatcher. close stops the dispatcher and every download and clears the singleton, so
 * getInstance then builds a fresh manager.
 */
package com.altarel.IMP.transfermanager;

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
 * Downloads resources from remote locations to local locations
 */
public class DownloadManager implements Closeable, Runnable {

	private static DownloadManager instance;
	
	/**
	 * Guards both download lists; its waits and notifies pace the dispatcher.
	 */
	private final Object lock = new Object();

	private int maxConcurrent = 5;
    /**
     * Ordered by descending priority; downloads of equal priority keep their arrival order.
     */
    private ArrayList<Download> queuedDownloads = new ArrayList<>();
    /**
     * Counted against maxConcurrent. An entry leaves only through remove or close.
     */
    private ArrayList<Download> activeDownloads = new ArrayList<>();

	private ThreadPoolExecutor executor;
	private volatile boolean running;
	private Thread thread;

	private class DownloadExecutor extends ThreadPoolExecutor {
		
		DownloadExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
			super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		}

		@Override
		protected void beforeExecute(Thread t, Runnable r) {
			super.beforeExecute(t, r);
			// Every task run by this pool must be a BaseTransfer, or this cast throws.
			BaseTransfer download = (BaseTransfer) r;
            download.start();
		}

		@Override
		protected void afterExecute(Runnable r, Throwable e) {
			super.afterExecute(r, e);
			BaseTransfer download = (BaseTransfer) r;
            download.finish();
		}
	}
	
	private static class DownloadThreadFactory implements ThreadFactory {
        private static int threadCount = 1;
		public Thread newThread(@NonNull Runnable r) {
            String threadName = "Download-" + threadCount++;
            return new Thread(r, threadName);
		}
	}
	
	public synchronized static DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}

	private DownloadManager() {
        // No core threads and a SynchronousQueue mean each execute hands the task to an idle
        // thread or creates a new one. Idle threads end after 60 seconds. The concurrency cap
        // comes from takeNext, not from the pool.
        executor = new DownloadExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        executor.setThreadFactory(new DownloadThreadFactory());

        running = true;
        thread = new Thread(this, "DownloadManager");
        thread.start();
	}

	@Override
	public void close() throws IOException {
        Logger.logDebug("RP-Transfer", "closing Download Manager");
        // Cleared first so that the dispatcher's loop in takeNext exits once it wakes.
        running = false;

        cancelAll();

        synchronized (lock) {
            queuedDownloads.clear();
            activeDownloads.clear();
            lock.notifyAll();
        }

        try {
            // interrupt cuts a pending wait short. join then waits for run to return before the
            // pool is shut down.
            thread.interrupt();
            thread.join();
        } catch (InterruptedException e) {
        }

        executor.shutdownNow();
		executor = null;

        thread = null;

        synchronized (DownloadManager.class) {
            // Done under the class lock that getInstance holds, so a following getInstance creates
            // a new manager and dispatcher thread.
            instance = null;
        }

	}
	
	/**
	 * Queues a download.
	 */
	public void enqueue(Download download) {
		Logger.logDebug("RP-Transfer", "queuing download: " + download);

        synchronized (lock) {
            boolean inserted = false;

            // Inserts before the first entry with strictly lower priority. For example, adding
            // priority 5 to [7, 5, 3] places it after the existing 5, giving [7, 5, 5, 3].
            for (int i = 0; i < queuedDownloads.size(); ++i) {
                Download existingDownload = queuedDownloads.get(i);
                if (download.priority > existingDownload.priority) {
                    queuedDownloads.add(i, download);
                    inserted = true;
                    break;
                }
            }

            if (!inserted) {
                queuedDownloads.add(download);
            }

            download.setState(0);
            // Wakes the dispatcher so it sees the new entry without waiting out its 500 ms
            // timeout.
            lock.notifyAll();
        }
	}

	public void run() {
		Download download;
		while ((download = takeNext()) != null) {
            // The download is marked and counted as active before execute, so its slot is taken
            // while it runs.
            download.setState(1);
            synchronized (lock) {
                activeDownloads.add(download);
                Logger.logDebug("RP-Transfer", "active download queue size = " + activeDownloads.size());
            }
			executor.execute(download);
            Logger.logDebug("RP-Transfer", "starting download: " + download);
		}
	}
	
	public void remove(Download download) {
        synchronized (lock) {
            queuedDownloads.remove(download);

            // Only freeing an active slot wakes the dispatcher; dropping a queued entry changes no
            // capacity.
            if (activeDownloads.remove(download)) {
                lock.notifyAll();
            }
        }
	}

	private Download takeNext() {
        synchronized (lock) {
            while (running) {
                // Takes the first startable download in priority order, so a blocked high-priority
                // one does not hold back lower ones.
                if (!queuedDownloads.isEmpty() && activeDownloads.size() < maxConcurrent) {
                    for (Download queuedDownload : queuedDownloads) {
                        if (queuedDownload.canStart()) {
                            // The return right after removing means the for-each iterator is never
                            // advanced after the change.
                            queuedDownloads.remove(queuedDownload);
                            return queuedDownload;
                        }
                    }
                }
                try {
                    // Network and device changes do not notify this lock, so the timeout makes
                    // canStart get checked again every 500 ms.
                    lock.wait(500);
                } catch (InterruptedException e) {
                }
            }
        }
	    // Reached only once running is false, which ends run.
	    return null;
    }

    /**
     * Stops each download but leaves the lists to close, which clears them next.
     */
    private void cancelAll() {
        synchronized (lock) {
            for (Download download : queuedDownloads) {
                download.stop();
            }

            for (Download download : activeDownloads) {
                download.stop();
            }
        }
    }
}
