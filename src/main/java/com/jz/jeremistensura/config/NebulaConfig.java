/*
 * Supplies Nebula rules from a TOML file in the config directory: name limits, headquarters, wars,
 * economy, founder requirements, membership, Prestige progression, collective Authorities and chat
 * logging. The file is loaded on first access or on load and reload. Scalar getters read one key
 * each with a fallback. Member limits and level Prestige come from per-level lists through
 * perLevel, which clamps the level into the list.
 */
package com.jz.jeremistensura.config;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.neoforged.fml.loading.FMLPaths;

public final class NebulaConfig {
    public static final String FILE_NAME = "jeremistensura/nebulas.toml";
    /**
     * Built from its two path parts; it is the same location that FILE_NAME names.
     */
    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve("jeremistensura").resolve("nebulas.toml");
    private static ConfigMergeUtil.Values values;

    private NebulaConfig() {
    }

    /**
     * Replaces the shared values object; reload only calls this.
     */
    public static synchronized void load() {
        values = ConfigMergeUtil.Values.load(PATH, defaults(), "# Added by Jeremi's Tensura without replacing existing Nebula settings.");
    }

    public static synchronized void reload() {
        load();
    }

    public static int minimumNameLength() { return values().integer("names", "minimum_length", 3); }
    public static int maximumNameLength() { return values().integer("names", "maximum_length", 24); }
    /**
     * Entries are lower-cased, so "Foo" in the file is returned as foo; an absent list gives no
     * banned words.
     */
    public static List<String> bannedNames() { return values().list("names", "banned", List.of()).stream().map(name -> name.toLowerCase(Locale.ROOT)).toList(); }
    public static boolean headquartersEnabled() { return values().bool("headquarters", "enabled", true); }
    public static boolean allowRelocation() { return values().bool("headquarters", "allow_relocation", true); }
    public static int plotSpacing() { return values().integer("headquarters", "plot_spacing", 1200); }
    public static boolean warsEnabled() { return values().bool("wars", "enabled", true); }
    public static int minimumWarLevel() { return values().integer("wars", "minimum_level", 4); }
    /**
     * Off by default, unlike the other war switches.
     */
    public static boolean forcedWarEnabled() { return values().bool("wars", "forced_wars", false); }
    public static int warDurationMinutes() { return values().integer("wars", "duration_minutes", 60); }
    public static int preparationHours() { return values().integer("wars", "preparation_hours", 24); }
    public static int newNebulaProtectionHours() { return values().integer("wars", "new_nebula_protection_hours", 72); }
    /**
     * whole reads a long, as do the other Coin and Prestige amounts.
     */
    public static long declarationCoinCost() { return values().whole("wars", "declaration_coin_cost", 10000L); }
    public static boolean sharedLivesEnabled() { return values().bool("wars", "shared_lives", true); }
    public static int sharedLivesPerMember() { return values().integer("wars", "lives_per_member", 3); }
    public static int scenarioCoinBase() { return values().integer("economy", "scenario_coin_base", 300); }
    public static long dailyWithdrawLimit() { return values().whole("economy", "daily_withdraw_limit", 50000L); }
    public static double founderEp() { return values().decimal("creation", "founder_ep", 10_000_000D); }
    public static int founderScenarios() { return values().integer("creation", "founder_scenarios", 30); }
    public static int founderMythicalStories() { return values().integer("creation", "founder_mythical_stories", 1); }
    public static double founderProbability() { return values().decimal("creation", "founder_probability", 50_000D); }
    public static boolean founderFragmentSet() { return values().bool("creation", "founder_fragment_set", true); }
    public static int deserterHours() { return values().integer("members", "deserter_hours", 24); }
    public static long dailyPrestigeCap() { return values().whole("progression", "daily_prestige_cap", 25000L); }
    public static long weeklyPrestigeCap() { return values().whole("progression", "weekly_prestige_cap", 100000L); }
    public static long authorityCost() { return values().whole("authorities", "story_authority_cost", 10L); }
    public static int authorityCooldownMinutes() { return values().integer("authorities", "cooldown_minutes", 60); }
    public static long emergencyTreasuryCoins() { return values().whole("authorities", "emergency_treasury_coins", 5000L); }
    public static boolean logPrivateChat() { return values().bool("communication", "log_private_chat", false); }

    /**
     * Level 3 gives the third entry, which is 10 with the defaults; the long is narrowed to int.
     */
    public static int memberLimit(int level) { return (int) perLevel("members", "member_limits", List.of("5", "7", "10", "15", "25"), level, 5L); }
    /**
     * With the defaults, level 1 needs 0 Prestige and level 5 needs 50000, and levels above 5
     * repeat 50000.
     */
    public static long prestigeForLevel(int level) { return perLevel("progression", "level_prestige", List.of("0", "1000", "5000", "20000", "50000"), level, 0L); }

    // Entry level-1 of a per-level list, the last entry beyond the list; fallback for an empty list or a bad number.
    private static long perLevel(String section, String key, List<String> defaults, int level, long fallback) {
        // The third argument is a string form of the defaults-text list, used as the fallback
        // list.
        List<String> entries = values().list(section, key, defaults);
        // The level is clamped into 1..size before index level-1 is taken: level 0 or below reads
        // the first entry, and level 9 with five entries reads the fifth. Underscores are removed,
        // so 10_000 parses as 10000. An entry that is still not a whole number returns the
        // fallback, as does an empty list.
        try { return entries.isEmpty() ? fallback : Long.parseLong(entries.get(Math.max(1, Math.min(entries.size(), level)) - 1).replace("_", "")); } catch (NumberFormatException ignored) { return fallback; }
    }

    // Loads the file lazily on first access.
    private static ConfigMergeUtil.Values values() {
        if (values == null) load();
        return values;
    }

    private static String defaults() {
        // The defaults text; member_limits and level_prestige hold five entries for levels 1 to 5,
        // which perLevel reads by position.
        return """
                [creation]
                # Founder requirements; the Probability is paid and the matching Legendary Story Fragment set is consumed.
                founder_ep = 10000000
                founder_scenarios = 30
                founder_mythical_stories = 1
                founder_probability = 50000
                founder_fragment_set = true

                [members]
                # Member limits for Nebula levels 1 to 5.
                member_limits = [5, 7, 10, 15, 25]
                # Hours a member who leaves during a war cannot join another Nebula.
                deserter_hours = 24

                [names]
                minimum_length = 3
                maximum_length = 24
                # Lower-case words a Nebula name may not contain.
                banned = []

                [progression]
                # Prestige required for Nebula levels 1 to 5.
                level_prestige = [0, 1000, 5000, 20000, 50000]
                # Caps on Prestige from capped sources (tasks, scenarios, kills, donations).
                daily_prestige_cap = 25000
                weekly_prestige_cap = 100000

                [headquarters]
                enabled = true
                allow_relocation = true
                plot_spacing = 1200

                [wars]
                enabled = true
                minimum_level = 4
                # true lets allied or treaty-pending Nebulas declare war on each other.
                forced_wars = false
                duration_minutes = 60
                preparation_hours = 24
                new_nebula_protection_hours = 72
                declaration_coin_cost = 10000
                shared_lives = true
                lives_per_member = 3

                [economy]
                # Coins for a completed scenario, multiplied by its grade (F 1x ... Mythical 100x).
                scenario_coin_base = 300
                # Treasury Coins one member may withdraw per day.
                daily_withdraw_limit = 50000

                [authorities]
                # Story Authority each collective Authority consumes; all Authorities share one cooldown.
                story_authority_cost = 10
                cooldown_minutes = 60
                emergency_treasury_coins = 5000

                [communication]
                # true writes private Nebula, Alliance and Officer chat to the server log.
                log_private_chat = false
                """;
    }
}
