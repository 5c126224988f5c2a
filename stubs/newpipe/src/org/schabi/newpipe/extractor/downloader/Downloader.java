// Stand-in for the NewPipe extractor library (not obtainable here), written from Evlerix's callers.

package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

/** The app supplies the HTTP transport by subclassing this and passing it to NewPipe.init. */
public abstract class Downloader {
    public abstract Response execute(Request request) throws IOException, ReCaptchaException;
}
