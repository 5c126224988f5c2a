// Stand-in for the NewPipe extractor library (not obtainable here), written from Evlerix's callers.

package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

/** An audio-only stream with its YouTube itag and average bitrate (bits/s). */
public class AudioStream extends Stream {
    private final int itag;
    private final int averageBitrate;

    public AudioStream(String content, MediaFormat format, int itag, int averageBitrate) {
        super(content, format);
        this.itag = itag;
        this.averageBitrate = averageBitrate;
    }

    public int getItag() { return itag; }

    public int getAverageBitrate() { return averageBitrate; }
}
