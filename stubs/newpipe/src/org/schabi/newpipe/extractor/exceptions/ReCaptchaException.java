// Stand-in for the NewPipe extractor library (not obtainable here), written from Evlerix's callers.

package org.schabi.newpipe.extractor.exceptions;

/** Thrown by a Downloader when the server demands a captcha (e.g. HTTP 429). */
public class ReCaptchaException extends ExtractionException {
    private final String url;

    public ReCaptchaException(String message, String url) {
        super(message);
        this.url = url;
    }

    public String getUrl() { return url; }
}
