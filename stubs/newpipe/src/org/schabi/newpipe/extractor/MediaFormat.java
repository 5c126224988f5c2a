// Stand-in for the NewPipe extractor library (not obtainable here), written from Evlerix's callers.

package org.schabi.newpipe.extractor;

/** Audio container formats the stand-in recognises, by MIME type. */
public enum MediaFormat {
    M4A("audio/mp4"), WEBMA("audio/webm"), WAV("audio/wav");

    private final String mimeType;

    MediaFormat(String mimeType) { this.mimeType = mimeType; }

    public String getMimeType() { return mimeType; }

    /** Matches "audio/mp4; codecs=..." on the part before ';'. Null when unknown. */
    public static MediaFormat fromMimeType(String mime) {
        if (mime == null) return null;
        String base = mime.split(";")[0].trim().toLowerCase();
        for (MediaFormat f : values()) if (f.mimeType.equals(base)) return f;
        return null;
    }
}
