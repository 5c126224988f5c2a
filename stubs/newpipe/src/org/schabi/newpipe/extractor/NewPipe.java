// Stand-in for the NewPipe extractor library (not obtainable here), written from Evlerix's callers.

package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;

/** Holds the Downloader that every extractor sends its HTTP requests through. */
public final class NewPipe {
    private static volatile Downloader downloader;

    private NewPipe() { }

    public static void init(Downloader d) {
        downloader = d;
    }

    public static Downloader getDownloader() {
        return downloader;
    }
}
