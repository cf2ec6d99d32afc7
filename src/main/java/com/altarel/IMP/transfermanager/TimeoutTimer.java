/*
 * Counts elapsed time in 100 ms sleeps on whichever thread runs it. Once past the limit, it clears
 * the running flag and notifies the optional listener. shutdownTimer stops and drops a shared
 * static executor.
 */
package com.altarel.IMP.transfermanager;

import com.altarel.util.Logger;

import java.util.concurrent.ExecutorService;

public class TimeoutTimer implements Runnable {

	private int timeoutMs;
	private int elapsedMs;
	private boolean running;
	private TimeoutListener listener;
	
	private static ExecutorService timerExecutor;
	
	public interface TimeoutListener {
		void onTimeout();
	}
	
	@Override
	public void run() {
		
		while (running) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				continue;
			}
			
			synchronized (this) {
				elapsedMs += 100;
				
				// The comparison is strict: with timeoutMs 300 the check first passes on the
				// fourth tick, at 400 ms.
				if (running && elapsedMs > timeoutMs) {
					running = false;
					fireTimeout();
				}
			}
		}
	}
	
	public void fireTimeout() {
		
		Logger.logDebug("RP-Transfer", "Timeout occurred after " + timeoutMs + " msec");
		
		if (listener != null)
			listener.onTimeout();
	}
	
	public static void shutdownTimer() {
		
		if (timerExecutor != null) {
			timerExecutor.shutdownNow();
			timerExecutor = null;
		}
		
	}

}
