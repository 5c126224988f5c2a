// Stand-in for the NewPipe extractor library (not obtainable here), written from Evlerix's callers.

package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.services.youtube.YoutubeService;

/** The available services; only YouTube here. */
public final class ServiceList {
    public static final YoutubeService YouTube = new YoutubeService();

    private ServiceList() { }
}
