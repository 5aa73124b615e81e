/*
 * Serves the Regressor settings, meaning a selection limit per ability category and the
 * [thresholds] values, from a TOML file under the loader's config directory. The file is read
 * through ConfigMergeUtil.Values.load with the built-in defaults text and a header line. The
 * result is held in one static field that the accessors fill on first use, and reload replaces it.
 */
package com.jz.jeremistensura.config;

import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

public final class RegressorConfig {
    public static final String FILE_NAME = "jeremistensura/regressor.toml";
    /**
     * Resolved once when the class initializes, so the loader's config directory must already be
     * available at that point.
     */
    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    private static ConfigMergeUtil.Values values;

    private RegressorConfig() {
    }

    public static synchronized void load() {
        values = ConfigMergeUtil.Values.load(PATH, defaults(), "# Added by Jeremi's Tensura without replacing existing Regressor settings.");
    }

    public static synchronized void reload() {
        load();
    }

    /** How many abilities of the category the Regression Archive may carry; 0 removes the category. */
    public static int selectionLimit(String category) { return values().integer("selection_limits", category, 0); }

    /** A [thresholds] value: first_unique_max_mp, unique_max_mp, ultimate_start_ep or ultimate_all_ep. */
    public static double threshold(String key) { return values().decimal("thresholds", key, 0D); }

    // Loads the file lazily on first access.
    private static ConfigMergeUtil.Values values() {
        if (values == null) load();
        return values;
    }

    private static String defaults() {
        // These defaults list every category and threshold key. selectionLimit and threshold fall
        // back to 0, not to these numbers, for a key the loaded values cannot supply.
        return """
                # How many abilities of each category the Regression Archive may carry into the next life; 0 removes the category.
                [selection_limits]
                resistance = 5
                intrinsic = 3
                common = 5
                extra = 3
                battlewill = 3
                magic = 3
                unique = 2
                ultimate = 1

                [thresholds]
                # The first archived Unique returns at first_unique_max_mp maximum MP, the others at unique_max_mp.
                first_unique_max_mp = 50000
                unique_max_mp = 500000
                # Archived Ultimates start returning at ultimate_start_ep EP; all are eligible at ultimate_all_ep.
                ultimate_start_ep = 1500000
                ultimate_all_ep = 2500000
                """;
    }
}
