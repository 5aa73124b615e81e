/*
 * Decides which item ids the Constellation features may use, based on a TOML file in the config
 * directory that is created or topped up with defaults on first load. With the default allow_all
 * of true every item passes. Once it is set to false, only the listed ids and namespaces pass.
 */
package com.jz.jeremistensura.config;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

public final class ConstellationItemWhitelist {
    public static final String FILE_NAME = "constellation_item_whitelist.toml";
    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    /**
     * Stays null until the first load, which values() triggers on demand.
     */
    private static ConfigMergeUtil.Values values;

    private ConstellationItemWhitelist() {
    }

    public static synchronized void load() {
        values = ConfigMergeUtil.Values.load(PATH, defaults(), "# Added by Jeremi's Tensura without replacing existing whitelist settings.");
    }

    // Items Constellations may send, list, give as scenario rewards or request from NPC Sponsors.
    public static boolean isAllowed(ResourceLocation itemId) {
        // Example: with allow_all false and namespaces holding minecraft, minecraft:diamond passes
        // on its namespace. A null id passes only while allow_all is true.
        return values().bool("root", "allow_all", true) || itemId != null
                && (values().list("root", "items", List.of()).contains(itemId.toString()) || values().list("root", "namespaces", List.of()).contains(itemId.getNamespace()));
    }

    // Loads the file lazily on first access.
    private static ConfigMergeUtil.Values values() {
        if (values == null) load();
        return values;
    }

    private static String defaults() {
        return """
                # Items player Constellations may send, list, use as scenario rewards or request from NPC Sponsors.
                # allow_all = true permits every item; set it to false to permit only the items and namespaces below.
                allow_all = true
                # Exact item ids, e.g. ["minecraft:diamond"]
                items = []
                # Whole mods, e.g. ["minecraft", "tensura"]
                namespaces = []
                """;
    }
}
