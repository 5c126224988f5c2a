// Stand-in for the NewPipe extractor library (not obtainable here), written from Evlerix's callers.

package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

/** A playable stream: its content URL and container format. */
public abstract class Stream {
    private final String content;
    private final MediaFormat format;

    protected Stream(String content, MediaFormat format) {
        this.content = content;
        this.format = format;
    }

    /** The direct URL of the media. */
    public String getContent() { return content; }

    /** The container format, or null when the MIME type is unknown. */
    public MediaFormat getFormat() { return format; }
}
