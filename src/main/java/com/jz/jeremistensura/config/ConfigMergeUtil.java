/*
 * Reads and updates simple TOML-style config files line by line rather than with a full parser.
 * Merging and loading both rely on entries, which maps each key to its original lines under a
 * lower-cased id made of section, newline and key. Keys that appear before any header fall under
 * the root section. mergeMissingDefaults compares these ids between the file and a defaults text
 * and writes back only the absent entries. Values.load runs that merge, or writes the defaults for
 * a new file, then parses the result into per-section strings that its typed getters convert,
 * falling back on anything missing or malformed.
 */
package com.jz.jeremistensura.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ConfigMergeUtil {
    /**
     * Section name used for keys that appear before the first header.
     */
    private static final String ROOT = "root";

    private ConfigMergeUtil() {
    }

    // Adds every default key the file lacks, under its section, below the header comment; existing values stay untouched.
    public static void mergeMissingDefaults(Path file, String defaultsToml, String headerComment) throws IOException {
        List<String> current = Files.readAllLines(file, StandardCharsets.UTF_8);
        Map<String, List<String>> present = entries(current);
        Map<String, List<String>> missing = new LinkedHashMap<>();
        // Defaults go through the same parser, so ids compare case-insensitively, and the text
        // before the newline in an id is its section.
        entries(defaultsToml.lines().toList()).forEach((id, lines) -> {
            if (!present.containsKey(id)) {
                missing.computeIfAbsent(id.substring(0, id.indexOf('\n')), ignored -> new ArrayList<>()).addAll(lines);
            }
        });
        if (missing.isEmpty()) {
            return;
        }
        // Example: the file holds [a] with x = 1, and the defaults hold z = 0 at the top plus [a]
        // with x = 2 and y = 3. The output is the header, z = 0, a blank line, the file's lines, a
        // blank line, the header, [a] and y = 3.
        List<String> out = new ArrayList<>();
        // Keys outside any section must precede the first header, so they go on top.
        List<String> root = missing.remove(ROOT);
        if (root != null) {
            out.add(headerComment);
            out.addAll(root);
            out.add("");
        }
        out.addAll(current);
        // Sectioned additions go under a new header line at the end even if the file already has
        // that section, and entries simply switches back to it when reading.
        if (!missing.isEmpty()) {
            out.add("");
            out.add(headerComment);
            missing.forEach((section, lines) -> {
                out.add("[" + section + "]");
                out.addAll(lines);
            });
        }
        // Rewrites the whole file, keeping every existing line as it was.
        Files.write(file, out, StandardCharsets.UTF_8);
    }

    // "section\nkey" -> the entry's original lines (several for a multi-line array), in file order.
    private static Map<String, List<String>> entries(List<String> lines) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        String section = ROOT;
        List<String> pending = null;
        for (String raw : lines) {
            // Comments are stripped only for inspection, while stored lines keep their raw text.
            String line = strip(raw);
            // Inside an open multi-line array, every line belongs to that entry until one ends
            // with ']', even a line that looks like a header or key.
            if (pending != null) {
                pending.add(raw);
                if (line.endsWith("]")) {
                    pending = null;
                }
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                // Names are trimmed and lower-cased, so [General] and [ general ] are one section.
                section = line.substring(1, line.length() - 1).trim().toLowerCase(Locale.ROOT);
                continue;
            }
            int equals = line.indexOf('=');
            // Skips lines with no '=' and lines starting with '='.
            if (equals <= 0) {
                continue;
            }
            List<String> entry = new ArrayList<>(List.of(raw));
            // putIfAbsent keeps the first occurrence of a duplicate key.
            out.putIfAbsent(section + "\n" + line.substring(0, equals).trim().toLowerCase(Locale.ROOT), entry);
            String value = line.substring(equals + 1).trim();
            // A value that opens '[' without closing it on the same line starts a multi-line
            // array.
            if (value.startsWith("[") && !value.endsWith("]")) {
                pending = entry;
            }
        }
        return out;
    }

    private static String strip(String raw) {
        // Cuts the line at its first '#' and then trims it.
        int comment = raw.indexOf('#');
        return (comment >= 0 ? raw.substring(0, comment) : raw).trim();
    }

    /** A config file's values by [section] and key, read the way ReturnerConfig reads its file. */
    public static final class Values {
        /**
         * Maps section to key to raw value text, with quotes still present.
         */
        private final Map<String, Map<String, String>> sections = new LinkedHashMap<>();

        // Writes the defaults when the file is absent, else merges the missing defaults in; then parses the file.
        public static Values load(Path file, String defaults, String headerComment) {
            Values values = new Values();
            // An IOException at any step leaves the values empty or partly filled, so the getters
            // return their fallbacks.
            try {
                Files.createDirectories(file.getParent());
                if (!Files.isRegularFile(file)) Files.writeString(file, defaults, StandardCharsets.UTF_8);
                else mergeMissingDefaults(file, defaults, headerComment);
                values.parse(Files.readAllLines(file, StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
            return values;
        }

        // Each entry's lines (several for a multi-line array) joined without comments; the value follows the first '='.
        private void parse(List<String> lines) {
            entries(lines).forEach((id, entry) -> {
                // Example: the lines items = [, "a", and ] join into items = [ "a", ], whose value
                // is [ "a", ].
                String text = String.join(" ", entry.stream().map(ConfigMergeUtil::strip).toList());
                int split = id.indexOf('\n');
                sections.computeIfAbsent(id.substring(0, split), ignored -> new LinkedHashMap<>()).put(id.substring(split + 1), text.substring(text.indexOf('=') + 1).trim());
            });
        }

        public Set<String> sections() { return sections.keySet(); }

        public String raw(String section, String key, String fallback) {
            // Both names are lower-cased to match the parser, and a missing section or key returns
            // the fallback as given.
            return sections.getOrDefault(section.toLowerCase(Locale.ROOT), Map.of()).getOrDefault(key.toLowerCase(Locale.ROOT), fallback);
        }

        public String text(String section, String key, String fallback) { return unquote(raw(section, key, fallback)); }

        public boolean bool(String section, String key, boolean fallback) {
            String value = text(section, key, Boolean.toString(fallback)).toLowerCase(Locale.ROOT);
            // Only true or false, after unquoting and lower-casing, overrides the fallback, so any
            // other text returns the fallback.
            return value.equals("true") || !value.equals("false") && fallback;
        }

        public int integer(String section, String key, int fallback) {
            // Underscores are removed first, so 1_000 parses as 1000, and unparsable text returns
            // the fallback.
            try { return Integer.parseInt(text(section, key, Integer.toString(fallback)).replace("_", "")); } catch (NumberFormatException ignored) { return fallback; }
        }

        public long whole(String section, String key, long fallback) {
            try { return Long.parseLong(text(section, key, Long.toString(fallback)).replace("_", "")); } catch (NumberFormatException ignored) { return fallback; }
        }

        public double decimal(String section, String key, double fallback) {
            try {
                double value = Double.parseDouble(text(section, key, Double.toString(fallback)).replace("_", ""));
                // NaN and infinities parse successfully but are replaced by the fallback.
                return Double.isFinite(value) ? value : fallback;
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }

        public List<String> list(String section, String key, List<String> fallback) {
            // A missing key yields an empty string, which fails the bracket check and returns the
            // fallback.
            String value = raw(section, key, "").trim();
            if (!value.startsWith("[") || !value.endsWith("]")) return fallback;
            List<String> out = new ArrayList<>();
            // Commas inside quoted entries stay part of them.
            for (String entry : value.substring(1, value.length() - 1).split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
                String cleaned = unquote(entry.trim());
                if (!cleaned.isBlank()) out.add(cleaned);
            }
            return List.copyOf(out);
        }

        private static String unquote(String value) {
            // Strips one matching pair of outer double or single quotes, and only when at least
            // two characters are present.
            if (value.length() >= 2 && (value.startsWith("\"") && value.endsWith("\"") || value.startsWith("'") && value.endsWith("'"))) {
                return value.substring(1, value.length() - 1);
            }
            return value;
        }
    }
}
