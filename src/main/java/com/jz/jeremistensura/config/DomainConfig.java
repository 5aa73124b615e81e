package com.jz.jeremistensura.config;

import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

public final class DomainConfig {
    public static final String FILE_NAME = "jeremistensura/domains.toml";
    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve("jeremistensura").resolve("domains.toml");
    private static ConfigMergeUtil.Values values;

    private DomainConfig() {
    }

    public static synchronized void load() {
        values = ConfigMergeUtil.Values.load(PATH, defaults(), "# Added by Jeremi's Tensura without replacing existing Domain settings.");
    }

    public static synchronized void reload() {
        load();
    }

    // Loads the file lazily on first access.
    private static ConfigMergeUtil.Values values() {
        if (values == null) load();
        return values;
    }

    private static String defaults() {
        return """
                [empty_domain]
                unlock_ep = 250000
                # Completed scenarios of S grade or higher needed to unlock Empty Domain.
                required_s_scenarios = 5

                [clash]
                # Two Domains opened within window_seconds and range blocks of each other clash.
                window_seconds = 3
                range = 48
                lock_seconds = 3
                contest_seconds = 5
                """;
    }
}
