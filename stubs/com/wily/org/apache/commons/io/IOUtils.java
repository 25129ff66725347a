// Stand-in for the copy of commons-io that the Introscope agent ships (not available here): hands on to commons-io.
package com.wily.org.apache.commons.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class IOUtils {
    public static String toString(InputStream input) throws IOException {
        // Always decodes as UTF-8, unlike commons-io, whose one-argument toString uses the
        // platform charset.
        return org.apache.commons.io.IOUtils.toString(input, StandardCharsets.UTF_8);
    }
}
