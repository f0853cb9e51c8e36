// Stand-in of the business platform: the extension plugins registered for an interface, found by
// java.util.ServiceLoader (META-INF/services).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

public class PluginProxy<T> {

    private final List<T> plugins = new ArrayList<>();

    public static <T> PluginProxy<T> create(Class<T> type) {
        PluginProxy<T> proxy = new PluginProxy<>();
        ServiceLoader.load(type).forEach(proxy.plugins::add);
        return proxy;
    }

    /** Calls every registered plugin; nothing when none is registered. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
