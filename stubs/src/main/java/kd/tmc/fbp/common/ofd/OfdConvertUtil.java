// Stand-in for the foundation library's OFD converter. No OFD renderer can be had here: bytes that
// are already a PDF are passed through, any other OFD is reported as not convertible.
package kd.tmc.fbp.common.ofd;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class OfdConvertUtil {

    public static byte[] convertToPdfNew(byte[] ofd) throws IOException {
        if (ofd.length >= 4 && "%PDF".equals(new String(ofd, 0, 4, StandardCharsets.ISO_8859_1))) {
            return ofd;
        }
        throw new IOException("OFD file cannot be converted to PDF (" + ofd.length + " bytes)");
    }
}
