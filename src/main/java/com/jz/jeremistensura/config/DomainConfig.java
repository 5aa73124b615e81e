/*
 * Serves Domain tuning values, namely the Empty Domain unlock thresholds and the clash window,
 * range and timings, from a TOML file in the loader's config directory. The file is loaded on
 * first access and again whenever load or reload is called.
 */
package com.jz.jeremistensura.config;

import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

public final class DomainConfig {
    public static final String FILE_NAME = "jeremistensura/domains.toml";
    /**
     * Resolved once when the class initializes, so the file location is fixed for the whole
     * session.
     */
    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    private static ConfigMergeUtil.Values values;

    private DomainConfig() {
    }

    public static synchronized void load() {
        // Replaces the shared values object as a whole; synchronized so two load calls cannot run
        // at the same time.
        values = ConfigMergeUtil.Values.load(PATH, defaults(), "# Added by Jeremi's Tensura without replacing existing Domain settings.");
    }

    public static synchronized void reload() {
        load();
    }

    /**
     * Each getter passes the same number as its defaults-text entry as the third argument:
     * decimals for EP and range, integers for counts and seconds.
     */
    public static double emptyUnlockEp() { return values().decimal("empty_domain", "unlock_ep", 250_000D); }
    public static int requiredSScenarios() { return values().integer("empty_domain", "required_s_scenarios", 5); }
    public static int clashWindowSeconds() { return values().integer("clash", "window_seconds", 3); }
    public static double clashRange() { return values().decimal("clash", "range", 48D); }
    public static int clashLockSeconds() { return values().integer("clash", "lock_seconds", 3); }
    public static int clashContestSeconds() { return values().integer("clash", "contest_seconds", 5); }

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
