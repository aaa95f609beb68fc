// Host stand-in: the plug-in registrations of the modules, read from every
// "kd-plugins.properties" on the class path. A line is "entity.operation=class[,class...]" for
// operation plug-ins, or "form.formId=class[,class...]" for form, list and report plug-ins.
// The store reads its metadata files ("kd-metadata.properties") through readAll too.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Registry {

    private static final Map<String, List<String>> PLUGINS = new HashMap<>();

    static {
        for (Properties properties : readAll("kd-plugins.properties")) {
            properties.forEach((k, v) -> {
                for (String name : String.valueOf(v).split(",")) {
                    PLUGINS.computeIfAbsent(String.valueOf(k).trim(), x -> new ArrayList<>()).add(name.trim());
                }
            });
        }
    }

    /** Every file of the name on the class path (one per module), read as UTF-8 properties. */
    static List<Properties> readAll(String name) {
        List<Properties> all = new ArrayList<>();
        try {
            Enumeration<URL> files = Registry.class.getClassLoader().getResources(name);
            while (files.hasMoreElements()) {
                Properties properties = new Properties();
                try (InputStream in = files.nextElement().openStream()) {
                    properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
                all.add(properties);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return all;
    }

    /** New instances of the plug-ins registered under a key. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> create(String key) {
        List<T> plugins = new ArrayList<>();
        for (String name : PLUGINS.getOrDefault(key, new ArrayList<>())) {
            try {
                plugins.add((T) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + name, e);
            }
        }
        return plugins;
    }
}
