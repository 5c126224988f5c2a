// Stand-in for the NewPipe extractor library (not obtainable here), written from Evlerix's callers.

package org.schabi.newpipe.extractor.downloader;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** One HTTP request for the Downloader: method, URL, headers and optional body. */
public class Request {
    private final String httpMethod;
    private final String url;
    private final Map<String, List<String>> headers;
    private final byte[] dataToSend;

    public Request(String httpMethod, String url, Map<String, List<String>> headers, byte[] dataToSend) {
        this.httpMethod = httpMethod;
        this.url = url;
        this.headers = headers == null ? Collections.emptyMap() : Collections.unmodifiableMap(headers);
        this.dataToSend = dataToSend;
    }

    public String httpMethod() { return httpMethod; }

    public String url() { return url; }

    public Map<String, List<String>> headers() { return headers; }

    /** The request body, or null for none. */
    public byte[] dataToSend() { return dataToSend; }
}
