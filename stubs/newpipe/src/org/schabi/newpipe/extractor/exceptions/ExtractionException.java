// Stand-in for the NewPipe extractor library (not obtainable here), written from Evlerix's callers.

package org.schabi.newpipe.extractor.exceptions;

/** Base failure of the extractor: bad URL, failed request or unusable answer. */
public class ExtractionException extends Exception {
    public ExtractionException(String message) { super(message); }

    public ExtractionException(String message, Throwable cause) { super(message, cause); }
}
