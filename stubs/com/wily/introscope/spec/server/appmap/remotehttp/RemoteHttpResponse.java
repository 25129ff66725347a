// Stand-in for the Introscope agent's HTTP response (not available here).
package com.wily.introscope.spec.server.appmap.remotehttp;

public class RemoteHttpResponse {

    private final int httpCode;
    private final byte[] responseBody;

    public RemoteHttpResponse(int httpCode, byte[] responseBody) {
        this.httpCode = httpCode;
        this.responseBody = responseBody;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public byte[] getResponseBody() {
        return responseBody;
    }
}
