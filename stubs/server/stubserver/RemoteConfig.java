package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's remote config (AppConfig.setAppConfig's {config_int, config_string}), served by
 * get_config.php. Seeded from app.properties keys "config_int.<name>" and "config_string.<name>"
 * ("{base}" in a value is the server's base URL); tests may change the maps while the server runs.
 */
public final class RemoteConfig {

    public static final Map<String, Object> ints = new LinkedHashMap<>();
    public static final Map<String, Object> strings = new LinkedHashMap<>();

    private RemoteConfig() {
    }

    /** Back to the seed values. */
    public static synchronized void reset() {
        ints.clear();
        strings.clear();
        for (String key : Store.conf.stringPropertyNames()) {
            String value = Store.conf(key).replace("{base}", Store.base);
            if (key.startsWith("config_int.")) {
                ints.put(key.substring("config_int.".length()), Integer.parseInt(value.trim()));
            } else if (key.startsWith("config_string.")) {
                strings.put(key.substring("config_string.".length()), value);
            }
        }
    }

    static synchronized Map<String, Object> reply() {
        return Json.obj("errCode", 0, "config_int", new LinkedHashMap<>(ints),
                "config_string", new LinkedHashMap<>(strings));
    }
}
