// Stand-in for the game's Language: en_us translations loaded from assets/<ns>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Language {
    private static final Logger LOGGER = LoggerFactory.getLogger(Language.class);
    private static final Language INSTANCE = new Language();

    /**
     * The table stays empty until loadNamespace runs, while the game fills its default instance
     * from its own en_us file.
     */
    private final Map<String, String> entries = new ConcurrentHashMap<>();

    private Language() {
    }

    public static Language getInstance() {
        return INSTANCE;
    }

    /** The translation, or the key itself when unknown. */
    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return entries.getOrDefault(key, fallback);
    }

    /** Reads every {@code assets/<ns>/lang/en_us.json} on the classpath into the table (later files win). */
    public static void loadNamespace(String namespace) {
        String path = "assets/" + namespace + "/lang/en_us.json";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = Language.class.getClassLoader();
        }
        try {
            Enumeration<URL> urls = loader.getResources(path);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                try (InputStream in = url.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
                    int count = 0;
                    for (Map.Entry<String, JsonElement> e : object.entrySet()) {
                        // Values that are not primitives are skipped here, where the game's loader
                        // throws. Strings are kept as written, without the game's rewriting of %d
                        // and %f placeholders to %s.
                        if (e.getValue().isJsonPrimitive()) {
                            INSTANCE.entries.put(e.getKey(), e.getValue().getAsString());
                            count++;
                        }
                    }
                    LOGGER.debug("Loaded {} translations from {}", count, url);
                } catch (RuntimeException e) {
                    LOGGER.error("Could not read translations {}: {}", url, e.getMessage());
                }
            }
        } catch (IOException e) {
            LOGGER.error("Could not list translations {}: {}", path, e.getMessage());
        }
    }
}
