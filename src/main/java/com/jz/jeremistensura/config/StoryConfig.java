/*
 * Exposes the story, anti-farm, conflict and effect-cap settings as typed getters over one TOML
 * file in the config directory. Each getter asks the lazily loaded ConfigMergeUtil.Values for a
 * section and key with a fallback. load and reload rebuild the held values from the file plus the
 * built-in defaults text, and the first getter call loads the file if nothing has been loaded yet.
 */
package com.jz.jeremistensura.config;

import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

public final class StoryConfig {
    public static final String FILE_NAME = "jeremistensura/stories.toml";
    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    private static ConfigMergeUtil.Values values;

    private StoryConfig() {
    }

    public static synchronized void load() {
        values = ConfigMergeUtil.Values.load(PATH, defaults(), "# Added by Jeremi's Tensura without replacing existing Story settings.");
    }

    public static synchronized void reload() {
        load();
    }

    /**
     * Every fallback below equals the value written for the same key in defaults(), so a key the
     * loaded values cannot supply behaves as it does in the shipped file.
     */
    public static boolean storiesEnabled() { return values().bool("stories", "enabled", true); }
    public static boolean secretStoriesEnabled() { return values().bool("stories", "secret_stories", true); }
    public static boolean titlesInChat() { return values().bool("stories", "titles_in_chat", true); }
    public static boolean summonedEntitiesGiveProgress() { return values().bool("anti_farm", "summoned_entities_give_progress", false); }
    public static boolean ownedEntitiesGiveProgress() { return values().bool("anti_farm", "owned_entities_give_progress", false); }
    public static boolean trainingDummiesGiveProgress() { return values().bool("anti_farm", "training_dummies_give_progress", false); }
    public static boolean pvpProgression() { return values().bool("anti_farm", "pvp_progression", true); }
    public static double minimumPlayerEpForPvp() { return values().decimal("anti_farm", "minimum_player_ep_for_pvp", 100000.0); }
    /**
     * The value is in seconds, so the default 3600 is one hour of real time at the normal tick
     * rate.
     */
    public static int samePlayerKillCooldownSeconds() { return values().integer("anti_farm", "same_player_kill_cooldown_seconds", 3600); }
    public static boolean conflictsEnabled() { return values().bool("conflicts", "enabled", true); }
    public static int conflictStartDelaySeconds() { return values().integer("conflicts", "start_delay_seconds", 10); }
    public static double conflictMaxDistance() { return values().decimal("conflicts", "max_distance", 32.0); }
    public static int conflictCombatTimeoutSeconds() { return values().integer("conflicts", "combat_timeout_seconds", 30); }
    public static int conflictMaximumDurationSeconds() { return values().integer("conflicts", "maximum_duration_seconds", 300); }
    public static int sameOpponentRewardCooldownSeconds() { return values().integer("conflicts", "same_opponent_reward_cooldown_seconds", 3600); }
    /**
     * The caps are read as plain doubles with no range check here, so a negative value or a value
     * above 1 in the file reaches callers unchanged.
     */
    public static double epGainCap() { return values().decimal("effect_caps", "ep_gain", 0.25); }
    public static double masteryGainCap() { return values().decimal("effect_caps", "mastery_gain", 0.30); }
    public static double damageBonusCap() { return values().decimal("effect_caps", "damage_bonus", 0.30); }
    public static double damageReductionCap() { return values().decimal("effect_caps", "damage_reduction", 0.25); }
    public static double cooldownReductionCap() { return values().decimal("effect_caps", "cooldown_reduction", 0.20); }

    // Loads the file lazily on first access.
    private static ConfigMergeUtil.Values values() {
        // The first call from any getter loads the file; after that the held values are reused
        // until reload() replaces them.
        if (values == null) load();
        return values;
    }

    private static String defaults() {
        // This text is passed to Values.load as the defaults. A getter whose section or key were
        // spelled differently from this text would not find the entry here.
        return """
                [stories]
                enabled = true
                secret_stories = true
                titles_in_chat = true

                [anti_farm]
                summoned_entities_give_progress = false
                owned_entities_give_progress = false
                training_dummies_give_progress = false
                pvp_progression = true
                minimum_player_ep_for_pvp = 100000
                same_player_kill_cooldown_seconds = 3600

                [conflicts]
                enabled = true
                # Both players must stay within max_distance blocks for start_delay_seconds.
                start_delay_seconds = 10
                max_distance = 32
                combat_timeout_seconds = 30
                maximum_duration_seconds = 300
                same_opponent_reward_cooldown_seconds = 3600

                # Highest total bonus equipped Stories may give, 0.25 = 25%.
                [effect_caps]
                ep_gain = 0.25
                mastery_gain = 0.30
                damage_bonus = 0.30
                damage_reduction = 0.25
                cooldown_reduction = 0.20
                """;
    }
}
