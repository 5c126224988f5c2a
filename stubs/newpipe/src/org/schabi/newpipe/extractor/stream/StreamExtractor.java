// Stand-in for the NewPipe extractor library (not obtainable here), written from Evlerix's callers.

package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.List;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

/** Extracts the streams of one video: call fetchPage() first, then the getters. */
public abstract class StreamExtractor {
    private final String url;

    protected StreamExtractor(String url) { this.url = url; }

    public String getUrl() { return url; }

    public abstract void fetchPage() throws IOException, ExtractionException;

    public abstract List<AudioStream> getAudioStreams() throws ExtractionException;
}
