// Stand-in for the platform's extension-point proxy: the extensions registered for an
// extension point ("<extension point name>=class" in kd-plugins.properties), none by default.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.host.Registry;

public class PluginProxy<T> {

    private final List<T> extensions;

    private PluginProxy(List<T> extensions) {
        this.extensions = extensions;
    }

    public static <T> PluginProxy<T> create(Class<T> type, String extPointName) {
        return new PluginProxy<>(Registry.create(extPointName));
    }

    /** The result of each registered extension. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        extensions.forEach(e -> results.add(call.apply(e)));
        return results;
    }
}
