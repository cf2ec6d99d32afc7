/*
 * Each resolve call submits a new DnsResolver to a shared cached pool and waits at most timeoutMS
 * for it. The worker stores the address through a synchronized setter, and resolve returns true
 * only when an address was stored in time. The pool is created on first use, and shutdown discards
 * it, so a later resolve builds a new one.
 */
package com.altarel.IMP.transfermanager;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.altarel.util.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/*
 * Resolves a host name on a worker thread so that callers can bound the lookup time.
 */
public class DnsResolver implements Runnable {
    private static ExecutorService executor;
    private String hostname;

    /**
     * Written on the worker thread and read on the caller's thread, hence the synchronized
     * accessors. It stays null when the lookup fails.
     */
    private InetAddress address;

    private long startTime;

    public DnsResolver(String hostname) {
        this.hostname = hostname;
    }

    @Override
    public void run() {
        try {
            startTime = SystemClock.elapsedRealtime();
            // This lookup blocks. If it outlasts the timeout the worker keeps running, and a late
            // result lands on an instance that resolve no longer reads.
            InetAddress resolved = InetAddress.getByName(hostname);
            long elapsedTime = SystemClock.elapsedRealtime() - startTime;
            Logger.logDebug("RP-Transfer", "DNS resolve succeeded; elapsed time = " + elapsedTime);
            setAddress(resolved);
        } catch (UnknownHostException e) {
            long elapsedTime = SystemClock.elapsedRealtime() - startTime;
            Logger.logDebug("RP-Transfer", "DNS resolve failed; elapsed time = " + elapsedTime);
        }
    }

    public synchronized void setAddress(InetAddress address) {
        this.address = address;
    }

    public synchronized InetAddress getAddress() {
        return this.address;
    }

    public static boolean resolve(String hostname, int timeoutMS) { 
        Logger.logDebug("RP-Transfer", "Resolving " + hostname);
        if (executor == null) {
            executor = Executors.newCachedThreadPool(new ResolverThreadFactory());
        }

        try {
            DnsResolver dnsResolver = new DnsResolver(hostname);

            Future<?> future = executor.submit(dnsResolver);
            try { 
                // A TimeoutException goes to the catch below and yields false; the task itself is
                // not cancelled.
                future.get(timeoutMS, TimeUnit.MILLISECONDS);
                if (dnsResolver.getAddress() != null) return true;
            } catch (Exception e) {
                Logger.logError("RP-Transfer", "DNS Failure: " + e.getMessage());
            }
        } catch (Exception e) {
            Logger.logError("RP-Transfer", "DNS Failure: " + e.getMessage());
        }    

        return false;
    }

    public static void shutdown() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    private static class ResolverThreadFactory implements ThreadFactory {
        /**
         * The counter is static, so numbering continues across factories and pools: Resolver-1,
         * Resolver-2, and so on.
         */
        private static int threadCount = 1;
        public Thread newThread(@NonNull Runnable r) {
            String threadName = "Resolver-" + threadCount++;
            return new Thread(r, threadName);
        }
    }
}
