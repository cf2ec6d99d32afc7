/*
 * Runs RangedDownloadTask against a local HTTP server and checks three things: the bytes in the
 * target file, the HTTP status, and how often the listener hears the outcome. setUp writes 100000
 * seeded random bytes into a temporary folder and serves it on a free port. Each test enqueues one
 * task with an Outcome listener and blocks in Outcome.await until the task completes or fails. The
 * tests cover a resume, a server that ignores Range, a head-only fetch and a 404.
 */
package com.altarel.IMP.transfermanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.altarel.IMP.realtimes.RangedDownloadTask;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.standin.FeaturedTracksServer;
import com.altarel.util.NetworkMonitor;
import com.altarel.util.URL;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Downloads through DownloadManager from the featured tracks stand-in, which honours Range. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FeaturedTracksServer server;
    private byte[] content;

    @Before
    public void setUp() throws Exception {
        ApplicationHolder.getInstance().setApplication(RuntimeEnvironment.getApplication());
        NetworkMonitor.acquire(RuntimeEnvironment.getApplication());
        File folder = tmp.newFolder("tracks");
        content = new byte[100_000];
        // A fixed seed gives the same content on every run.
        new Random(5).nextBytes(content);
        Files.write(new File(folder, "song.wav").toPath(), content);
        // Port 0 lets the system pick a free port; getUrl supplies the address the tests use.
        server = new FeaturedTracksServer(folder, 0);
    }

    @After
    public void tearDown() {
        server.stop();
        NetworkMonitor.release();
    }

    /** Waits for the one outcome of a transfer. */
    static class Outcome implements TransferListener {
        final CountDownLatch done = new CountDownLatch(1);
        volatile boolean completed;
        volatile Exception error;
        /**
         * Counts failure callbacks so that a test can check a failure is reported exactly once.
         */
        volatile int failures;

        @Override public void onTransferProgress(BaseTransfer transfer) { }

        @Override public void onTransferComplete(BaseTransfer transfer) {
            completed = true;
            done.countDown();
        }

        @Override public void onTransferFailed(BaseTransfer transfer, Exception e) {
            failures++;
            error = e;
            done.countDown();
        }

        void await() throws InterruptedException {
            assertTrue("transfer did not finish", done.await(10, TimeUnit.SECONDS));
            // The pause after the latch opens gives a late second callback time to arrive before
            // the counts are asserted.
            Thread.sleep(100);
        }
    }

    @Test
    public void resumesPartialFileWithRange() throws Exception {
        File target = tmp.newFile("song.part");
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(content, 0, 40_000);
        }
        RangedDownloadTask task = new RangedDownloadTask(new URL(server.getUrl() + "/tracks/1"), URL.forFile(target));
        // The file already holds the first 40000 bytes. Status 206 shows the server sent only
        // bytes 40000–99999, which, once appended, rebuild all 100000.
        task.setOffset(40_000);
        Outcome outcome = new Outcome();
        task.setListener(outcome);
        task.enqueue();
        outcome.await();

        assertTrue(outcome.completed);
        assertEquals(206, task.getStatusCode());
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void resumeFromAServerThatIgnoresRangeWritesTheWholeFileOnce() throws Exception {
        // Bound to the loopback address on a free port, this server answers every request with 200
        // and the full body, whatever the Range header asks.
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        plain.createContext("/song", exchange -> {
            exchange.sendResponseHeaders(200, content.length);
            exchange.getResponseBody().write(content);
            exchange.close();
        });
        plain.start();
        try {
            File target = tmp.newFile("song.part");
            Files.write(target.toPath(), Arrays.copyOf(content, 40_000));
            RangedDownloadTask task = new RangedDownloadTask(new URL("http://127.0.0.1:" + plain.getAddress().getPort() + "/song"), URL.forFile(target));
            task.setOffset(40_000);
            Outcome outcome = new Outcome();
            task.setListener(outcome);
            task.enqueue();
            outcome.await();

            assertTrue(outcome.completed);
            // The file must equal the content exactly; keeping the 40000 old bytes and appending
            // the full 100000 would give 140000.
            assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        } finally {
            plain.stop(0);
        }
    }

    @Test
    public void rangedDownloadFetchesOnlyTheHeadOfAVideo() throws Exception {
        File target = tmp.newFile("head.mp4");
        // The third argument limits the download to the first 1000 bytes.
        RangedDownloadTask task = new RangedDownloadTask(new URL(server.getUrl() + "/tracks/1"), URL.forFile(target), 1000);
        Outcome outcome = new Outcome();
        task.setListener(outcome);
        task.enqueue();
        outcome.await();

        assertTrue(outcome.completed);
        assertArrayEquals(Arrays.copyOf(content, 1000), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void refusedDownloadFailsOnceWithTheStatus() throws Exception {
        RangedDownloadTask task = new RangedDownloadTask(new URL(server.getUrl() + "/tracks/7"),
                URL.forFile(new File(tmp.getRoot(), "missing.bin")));
        Outcome outcome = new Outcome();
        task.setListener(outcome);
        task.enqueue();
        outcome.await();

        // Track 7 gets a 404, and a failure count of 1 after await's pause shows the listener
        // heard of it once.
        assertEquals(1, outcome.failures);
        assertEquals(404, task.getStatusCode());
    }
}
