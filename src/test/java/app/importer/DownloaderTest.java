/*
 * Checks the three outcomes the Downloader reports to its listener against a local StandInServer
 * that serves a temporary folder. fetch starts one download and waits for the answer, and the
 * single test runs three fetches in order. The first fetch brings a new copy, the second finds it
 * unchanged, and the third fails after the served file is deleted. After the first and third
 * fetches the test also reads the kept file.
 */
package app.importer;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.rallavio.lib.streaming.PenEvents;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    /**
     * Written by the listener callbacks and read by the wait in fetch; null means no answer has
     * arrived yet.
     */
    private String result;

    /**
     * Starts one download of url into dest and returns "failed", "up to date" or "updated",
     * whichever callback ran.
     */
    private String fetch(String url, File dest) throws InterruptedException {
        // The reset is needed because fetch is called several times, and a leftover answer from
        // the previous call would end the wait at once.
        result = null;
        Downloader.getInstance().download(url, dest.getPath(), new Downloader.DownloadListener() {
            @Override
            public void onFailed() {
                result = "failed";
            }

            @Override
            public void onUpToDate() {
                result = "up to date";
            }

            @Override
            public void onUpdated() {
                result = "updated";
            }
        });
        // Blocks until one of the three callbacks has set result.
        PenEvents.idleUntil(() -> result != null);
        return result;
    }

    /** A new file replaces the kept one, the same file again is up to date, a missing one fails and keeps it. */
    @Test
    public void reportsUpdatedThenUpToDateThenFailed() throws Exception {
        File site = Files.createTempDirectory("site").toFile();
        File notices = new File(site, "Notices.xml");
        Files.write(notices.toPath(), "<Notices/>".getBytes(StandardCharsets.UTF_8));
        StandInServer server = new StandInServer(site, "tester", "pass1234");
        // The URL is built from address() after the server starts, so the test does not rely on a
        // fixed port.
        server.start(0);
        // The data subfolder does not exist yet, so the first fetch passes only if the download
        // creates the missing folder before it writes.
        File dest = new File(Files.createTempDirectory("app").toFile(), "data/Notices.xml");
        String url = server.address() + "/Notices.xml";
        try {
            assertEquals("updated", fetch(url, dest));
            assertEquals("<Notices/>", new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8));
            assertEquals("up to date", fetch(url, dest));
            // With the served file gone, the next fetch must report failure, and the read that
            // follows shows the earlier copy was kept and not overwritten.
            notices.delete();
            assertEquals("failed", fetch(url, dest));
            assertEquals("<Notices/>", new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8));
        } finally {
            server.stop();
        }
    }
}
