/*
 * Checks DownloadManager end to end. Links queued with appendDownloadLink run once
 * startDownloadService starts DownloadService. Each is saved to its CacheFileHelper file, and the
 * shared listener's onDownloadComplete fires once per link.
 */
package com.dalvevan.beluga;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dalvevan.beluga.util.CacheFileHelper;
import com.dalvevan.beluga.util.downloadhelper.DownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/** Downloads. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest extends JobHarness {

    @Test
    public void downloadServiceSavesTheImagesToTheirCacheFilesAndTellsTheListeners() throws Exception {
        // image writes each PNG into the data folder and returns its URL, so served(url) gives the
        // bytes the cache must hold.
        String[] urls = {image("banner.png", 320, 50), image("icon.png", 48, 48)};
        // A final AtomicInteger gives the anonymous listener a counter it can change.
        final AtomicInteger done = new AtomicInteger();
        DownloadManager.DownloadListener listener = new DownloadManager.DownloadListener() {
            public void onDownloadBegin() { }
            public void onDownloadComplete() { done.incrementAndGet(); }
            public void onDownloadTaskChange(DownloadManager.DownloadTask task) { }
        };
        DownloadManager downloads = DownloadManager.getInstance(app);
        for (String url : urls) {
            downloads.appendDownloadLink(url, false, CacheFileHelper.getCacheFile(url), false, listener);
        }
        downloads.startDownloadService();
        driver.settle();

        for (String url : urls) {
            assertArrayEquals(url, served(url), Files.readAllBytes(CacheFileHelper.getCacheFile(url).toPath()));
        }
        // Two links share one listener, so two completions.
        assertEquals(2, done.get());
    }
}
