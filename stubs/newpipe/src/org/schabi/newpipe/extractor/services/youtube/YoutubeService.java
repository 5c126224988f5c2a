// Stand-in for the NewPipe extractor library (not obtainable here), written from Evlerix's callers.

package org.schabi.newpipe.extractor.services.youtube;

import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.services.youtube.extractors.YoutubeStreamExtractor;
import org.schabi.newpipe.extractor.stream.StreamExtractor;

/** The YouTube service: makes stream extractors for watch URLs. */
public class YoutubeService {
    /** Throws when the URL holds no 11-character video id. */
    public StreamExtractor getStreamExtractor(String url) throws ExtractionException {
        YoutubeStreamExtractor.videoId(url);
        return new YoutubeStreamExtractor(url);
    }
}
