// Stand-in for the Introscope agent's HTTP client to its Enterprise Manager (not available here):
// prints each POST and answers with the post office's code.
package com.wily.introscope.spec.server.appmap.remotehttp;

import com.wily.isengard.postoffice.PostOffice;

import java.util.Map;

public class RemoteHttpCallClient {

    private final PostOffice postOffice;

    public RemoteHttpCallClient(PostOffice postOffice, long timeout) {
        this.postOffice = postOffice;
    }

    public RemoteHttpResponse doPost(String path, String json, Map<String, String> headers) {
        System.out.println("POST " + path + " " + json);
        return new RemoteHttpResponse(postOffice.getResponseCode(), new byte[0]);
    }
}
