// Stand-in for the Introscope agent's post office to its Enterprise Manager (not available here):
// answers each POST with 200, or with the code a test's own call set.
package com.wily.isengard.postoffice;

public class PostOffice {

    private volatile int responseCode = 200;

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
}
