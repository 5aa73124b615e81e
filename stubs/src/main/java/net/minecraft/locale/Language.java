// Stand-in for Minecraft's Language (not served): the en_us names read, as the client loads them, from every classpath root's assets/<namespace>/lang/en_us.json.
package net.minecraft.locale;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public class Language {
    private static final Language INSTANCE = load();

    private final Map<String, String> storage;

    private Language(Map<String, String> storage) { this.storage = storage; }

    public static Language getInstance() { return INSTANCE; }

    /** The name; a key of the host's own content (minecraft, tensura) that no file here names reads as its id's words, else the key stays. */
    public String getOrDefault(String key) {
        String[] parts = key.split("\\.");
        if (storage.containsKey(key) || parts.length < 3 || !(hostNamespace(parts[0]) || hostNamespace(parts[1]))) return storage.getOrDefault(key, key);
        StringBuilder name = new StringBuilder();
        // A key missing from every file becomes its last part in title case:
        // "entity.tensura.giant_bat" gives "Giant Bat", where Minecraft would give back the key.
        for (String word : parts[parts.length - 1].split("_")) if (!word.isEmpty()) name.append(name.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        return name.toString();
    }

    /** Keys name their namespace first (tensura.skill.x) or second (entity.tensura.x). */
    private static boolean hostNamespace(String part) { return part.equals("minecraft") || part.equals("tensura"); }

    public boolean has(String key) { return storage.containsKey(key); }

    private static Language load() {
        Map<String, String> storage = new HashMap<>();
        try {
            for (URL url : Collections.list(Language.class.getClassLoader().getResources("assets"))) {
                try (Stream<Path> namespaces = Files.list(Paths.get(url.toURI()))) {
                    for (Path file : namespaces.map(namespace -> namespace.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList()) {
                        try (Reader reader = Files.newBufferedReader(file)) {
                            JsonParser.parseReader(reader).getAsJsonObject().entrySet().forEach(entry -> storage.put(entry.getKey(), entry.getValue().getAsString()));
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read the language files on the classpath", e);
        }
        return new Language(storage);
    }
}
