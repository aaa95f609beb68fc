// Host stand-in for the image (scan) system: images stored by their url (put, the host's side)
// and served to clients by that url.
package kd.bos.host;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageServer {

    private static final Map<String, byte[]> IMAGES = new ConcurrentHashMap<>();

    public static void put(String url, byte[] image) {
        IMAGES.put(url, image);
    }

    public static InputStream getImage(String clientId, String clientSecret, String phone, String url) throws IOException {
        byte[] image = IMAGES.get(url);
        if (image == null) {
            throw new IOException("image not found: " + url);
        }
        return new ByteArrayInputStream(image);
    }
}
