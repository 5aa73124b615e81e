/*
 * Reads a small TOML-like settings file for the Returner content and exposes each setting through
 * a static typed getter. load makes sure the file exists, writing the built-in defaults text when
 * it is absent or handing the existing file to ConfigMergeUtil with those defaults, then parses
 * the lines into a section-to-key map of raw strings. Every getter goes through raw, which
 * triggers load on first use, and converts the string with bool, integer, decimal or list, falling
 * back when the key is missing or unparsable. Most getters nest two lookups, so a key under a
 * returner.* section wins over the same setting in another section, which wins over a hard-coded
 * default.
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

import net.neoforged.fml.loading.FMLPaths;

/**
 * Static holder with no instances; all state lives in the static fields below and is filled by
 * load, either on the first getter call or by reload.
 */
public final class ReturnerConfig {
    /**
     * Config-folder-relative form of the same location that PATH resolves to.
     */
    public static final String FILE_NAME = "jeremistensura/returner.toml";
    /**
     * Resolved once during class initialisation, so the loader's config directory must already be
     * available when this class is first touched.
     */
    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve("jeremistensura").resolve("returner.toml");
    /**
     * Parsed contents: lower-cased section header mapped to lower-cased key mapped to the raw
     * value string, quotes included. A dotted header such as returner.world is one flat key here,
     * not a nested table, and insertion order follows the file.
     */
    private static final Map<String, Map<String, String>> VALUES = new LinkedHashMap<>();
    /**
     * Set after every load attempt, successful or not; ensure checks it so the file is read only
     * once until reload runs.
     */
    private static boolean loaded;

    private ReturnerConfig() {
    }

    /**
     * Creates the folder, then either writes the defaults as a new file or merges missing defaults
     * into the existing one, and finally parses what is on disk. Any IOException along the way
     * parses an empty list, so every getter returns its fallback; loaded is still set, so a failed
     * read is not retried until reload.
     */
    public static synchronized void load() {
        try {
            Files.createDirectories(PATH.getParent());
            if (!Files.isRegularFile(PATH)) {
                // Written as UTF-8, the same charset used to read it back below.
                Files.writeString(PATH, defaults(), StandardCharsets.UTF_8);
            } else {
                // An existing file is not overwritten; ConfigMergeUtil receives the path, the full
                // defaults text and a comment line as its third argument.
                ConfigMergeUtil.mergeMissingDefaults(
                        PATH,
                        defaults(),
                        "# Added by Jeremi's Tensura 0.6.65 without replacing existing Returner settings.");
            }
            // Reads back from disk rather than parsing defaults() directly, so both user edits and
            // anything the merge added are picked up.
            parse(Files.readAllLines(PATH, StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            parse(List.of());
        }
        loaded = true;
    }

    /**
     * Forces a full re-read; since it is synchronized like load, two reloads cannot interleave
     * their parse calls.
     */
    public static synchronized void reload() {
        loaded = false;
        load();
    }

    public static Path path() { return PATH; }
    /**
     * True only when the feature switch and the setting both hold; the setting reads
     * returner.enabled, then general.enabled, then true. The && short-circuits, so the file is not
     * consulted at all while the feature switch is off.
     */
    public static boolean enabled() { return FeatureConfig.returnerContentEnabled() && bool("returner", "enabled", bool("general", "enabled", true)); }
    public static boolean starterPoolEnabled() { return bool("returner", "starter_pool_enabled", true); }
    public static boolean hiddenScenarioEnabled() { return bool("returner", "hidden_scenario_enabled", true); }
    /**
     * Same two-level fallback as most getters below: the returner key, then the acquisition key,
     * then 0.01. The inner lookup is evaluated first and its result becomes the outer lookup's
     * fallback.
     */
    public static double hiddenOfferChance() { return decimal("returner", "hidden_scenario_chance", decimal("acquisition", "hidden_offer_chance", 0.01)); }
    /**
     * Example: with [returner.world] cell_radius = 1_500 the result is 1500; with that key absent
     * but [otherworld] cell_radius = 1200 it is 1200; with both absent it is 1000.
     */
    public static int cellRadius() { return integer("returner.world", "cell_radius", integer("otherworld", "cell_radius", 1000)); }
    public static int cellSpacing() { return integer("returner.world", "cell_spacing", integer("otherworld", "cell_spacing", 10000)); }
    public static int minimumSpawnRadius() { return integer("returner.world", "spawn_distance_min", integer("otherworld", "minimum_spawn_radius", 800)); }
    public static int maximumSpawnRadius() { return integer("returner.world", "spawn_distance_max", integer("otherworld", "maximum_spawn_radius", 900)); }
    /**
     * Single-level lookup: no other section is consulted and the default is false.
     */
    public static boolean otherPlayersAllowed() { return bool("returner.world", "other_players_allowed", false); }
    /**
     * The three spawn weights are returned exactly as configured; nothing here scales them to a
     * fixed total.
     */
    public static int demonPopulationCap() { return integer("returner.demons", "population_cap_per_cell", integer("demons", "population_cap_per_cell", 96)); }
    public static int spawnIntervalTicks() { return integer("returner.demons", "spawn_interval_ticks", integer("demons", "spawn_interval_ticks", 20)); }
    public static int lowerWeight() { return integer("returner.demons", "lower_demon_weight", integer("demons", "lower_weight", 70)); }
    public static int greaterWeight() { return integer("returner.demons", "greater_demon_weight", integer("demons", "greater_weight", 25)); }
    public static int archWeight() { return integer("returner.demons", "arch_demon_weight", integer("demons", "arch_weight", 5)); }
    public static double epSoftCap() { return decimal("returner.world.buffs", "ep_soft_cap", decimal("blessing", "ep_soft_cap", 5000000.0)); }
    public static double ordinaryEpMultiplier() { return decimal("returner.world.buffs", "ep_multiplier", decimal("blessing", "ep_multiplier", 3.0)); }
    public static double masteryMultiplier() { return decimal("returner.world.buffs", "mastery_multiplier", decimal("blessing", "mastery_multiplier", 2.0)); }
    public static double masteredMasteryMultiplier() { return decimal("returner.world.buffs", "mastered_mastery_multiplier", decimal("blessing", "mastered_mastery_multiplier", 2.5)); }
    public static double resistanceMultiplier() { return decimal("returner.world.buffs", "resistance_learning_multiplier", decimal("blessing", "resistance_progress_multiplier", 2.0)); }
    public static double energyRegenMultiplier() { return decimal("returner.world.buffs", "mp_regeneration_multiplier", decimal("blessing", "mp_and_aura_regeneration_multiplier", 1.5)); }
    /**
     * Falls back to whatever energyRegenMultiplier resolves to, so when the aura key is absent,
     * changing only the MP key changes aura regeneration too.
     */
    public static double auraRegenMultiplier() { return decimal("returner.world.buffs", "aura_regeneration_multiplier", energyRegenMultiplier()); }
    public static int resistanceAmplifier() { return integer("returner.world.buffs", "resistance_amplifier", 2); }
    public static int regenerationAmplifier() { return integer("returner.world.buffs", "regeneration_amplifier", 0); }
    public static int subspaceSlots() { return integer("returner.subspace", "base_slots", integer("subspace", "base_slots", 27)); }
    public static int masteredSubspaceSlots() { return integer("returner.subspace", "mastered_slots", integer("subspace", "mastered_slots", 54)); }
    public static double subspaceCost() { return decimal("returner.subspace", "mp_cost", decimal("subspace", "mp_cost", 5000.0)); }
    public static int subspaceCooldown() { return integer("returner.subspace", "cooldown_seconds", integer("subspace", "cooldown_seconds", 2)); }
    public static double holyWeaponCost() { return decimal("returner.holy_weapon", "designation_cost", decimal("holy_weapon", "designation_cost", 250000.0)); }
    public static double returnCost() { return decimal("returner.return", "mp_cost", decimal("return", "mp_cost", 100000.0)); }
    /**
     * Configured in seconds and converted at 20 ticks per second, so the default 5 becomes 100
     * ticks.
     */
    public static int returnHoldTicks() { return integer("returner.return", "hold_seconds", integer("return", "hold_seconds", 5)) * 20; }
    public static int startingSeals() { return integer("returner.questions", "seal_count", integer("return", "starting_seals", 20)); }
    public static double sealEpPercent() { return decimal("returner.questions", "ep_per_seal", decimal("return", "ep_per_seal_percent", 0.05)); }
    public static int abilitiesPerSeal() { return integer("returner.questions", "abilities_per_seal", integer("return", "abilities_per_seal", 3)); }
    public static double questionCost() { return decimal("returner.questions", "mp_cost", decimal("questions", "mp_cost", 25000.0)); }
    public static int questionRange() { return integer("returner.questions", "range", integer("questions", "range", 8)); }
    public static int questionCooldown() { return integer("returner.questions", "cooldown_seconds", integer("questions", "cooldown_seconds", 180)); }
    public static int masteredQuestionCooldown() { return integer("returner.questions", "mastered_cooldown_seconds", integer("questions", "mastered_cooldown_seconds", 150)); }
    public static double summonWeaponCost() { return decimal("returner.holy_weapon", "summon_cost", decimal("holy_weapon", "summon_cost", 150000.0)); }
    public static int summonWeaponDuration() { return integer("returner.holy_weapon", "summon_duration_seconds", integer("holy_weapon", "summon_duration_seconds", 120)); }
    public static int fullUnsealWeaponDuration() { return integer("returner.holy_weapon", "full_unseal_duration_seconds", integer("holy_weapon", "full_unseal_duration_seconds", 180)); }
    public static int summonWeaponCooldown() { return integer("returner.holy_weapon", "summon_cooldown_seconds", integer("holy_weapon", "summon_cooldown_seconds", 300)); }
    /**
     * Like damage_multiplier below, read only from returner.holy_weapon, with no other-section
     * fallback.
     */
    public static int requiredBrokenSealsForWeapon() { return integer("returner.holy_weapon", "required_broken_seals", 5); }
    public static double holyWeaponDamageMultiplier() { return decimal("returner.holy_weapon", "damage_multiplier", 2.0); }
    public static int fullUnsealWeaponCooldown() { return integer("returner.holy_weapon", "full_unseal_cooldown_seconds", integer("holy_weapon", "full_unseal_cooldown_seconds", 240)); }
    public static boolean wipeExternalInventory() { return bool("returner.return", "wipe_external_inventory", true); }
    public static boolean preserveEnderChest() { return bool("returner.return", "preserve_ender_chest", true); }
    public static boolean resetToHumanOnReturn() { return bool("returner.return", "reset_to_human", false); }
    public static double returnResetEp() { return decimal("returner.return", "reset_ep", 1000.0); }
    public static boolean resetSealsOnDeath() { return bool("returner.return", "reset_seals_on_death", true); }
    public static boolean automaticAnswers() { return bool("returner.questions", "automatic_answers", true); }
    public static boolean silenceBlocksAnswer() { return bool("returner.questions", "silence_blocks_answer", true); }
    public static boolean requiresBothNullificationsToResist() { return bool("returner.questions", "requires_both_nullifications_to_resist", true); }
    public static boolean clearAnsweredTargetsOnDeath() { return bool("returner.questions", "clear_answered_targets_on_death", true); }
    public static double demonLordEpMultiplier() { return decimal("returner.demon_lord", "peak_ep_multiplier", decimal("demon_lord", "peak_ep_multiplier", 1.25)); }
    /**
     * Underscore digit separators in the file, such as 3_000_000, are accepted because decimal
     * strips underscores before parsing.
     */
    public static double demonLordMinimumEp() { return decimal("returner.demon_lord", "minimum_ep", decimal("demon_lord", "minimum_ep", 3_000_000.0)); }
    public static double demonLordMaximumEp() { return decimal("returner.demon_lord", "maximum_ep", decimal("demon_lord", "maximum_ep", 7_500_000.0)); }
    public static boolean structuresEnabled() { return bool("returner.world", "structures", bool("otherworld", "structures", true)); }
    public static boolean physicalBoundaryEnabled() { return bool("returner.world", "bedrock_walls", bool("otherworld", "physical_boundary", true)); }
    public static boolean nativeDemonSpawnsEnabled() { return bool("returner.demons", "native_tensura_demons", bool("demons", "native_tensura_demons", true)); }
    public static boolean bossAbilitiesEnabled() { return bool("returner.demon_lord", "abilities", bool("demon_lord", "abilities", true)); }

    /**
     * An empty result from the returner key, whether the key is absent, malformed or written as
     * [], falls through to the divine_gift section and then to the built-in seven-entry list.
     */
    public static List<String> divineGiftPool() {
        List<String> exact = list("returner.divine_skill_pool", "skills", List.of());
        if (!exact.isEmpty()) {
            return exact;
        }
        return list("divine_gift", "unique_skill_pool", List.of(
                "tensura:survivor", "tensura:great_sage", "tensura:berserk", "tensura:predator",
                "jeremis_tensura:reader", "jeremis_tensura:adaptor", "jeremis_tensura:divine_blessing"));
    }

    /**
     * Unlike divineGiftPool, an explicit [] under returner.structure_loot yields an empty pool,
     * because list returns an empty list for [] instead of its fallback; only an absent or
     * unbracketed value moves on to the structure_loot section and then the built-in list.
     */
    public static List<String> magicBookPool() {
        return list("returner.structure_loot", "magic_books", list("structure_loot", "magic_books", List.of(
                "tensura:fire_aspectual", "tensura:water_aspectual", "tensura:wind", "tensura:earth",
                "tensura:healing", "tensura:barrier", "tensura:black_flame", "tensura:space",
                "jeremis_tensura:red_fire_cannon")));
    }

    /**
     * Resolved the same way as magicBookPool, with its own key in both sections.
     */
    public static List<String> battlewillBookPool() {
        return list("returner.structure_loot", "battlewill_manuals", list("structure_loot", "battlewill_manuals", List.of(
                "tensura:aura_shield", "tensura:aura_slash", "tensura:aura_sword", "tensura:air_flight",
                "tensura:instant_move", "tensura:heavy_slash", "tensura:roaring_lion_punch")));
    }

    // Loads the file lazily on first access.
    private static void ensure() { if (!loaded) load(); }

    /**
     * Line-oriented reader for a TOML subset: section headers, key = value pairs and bracketed
     * arrays that may span lines. VALUES is cleared first, so after a reload no key removed from
     * the file survives.
     */
    private static void parse(List<String> lines) {
        VALUES.clear();
        // Keys before any header land in the root section, which exists even when the file is
        // empty.
        String section = "root";
        String pendingSection = null;
        String pendingKey = null;
        StringBuilder pendingValue = null;
        VALUES.put(section, new LinkedHashMap<>());
        for (String raw : lines) {
            String line = raw;
            // Everything from the first # onward is dropped, including a # inside a quoted value.
            int comment = line.indexOf('#');
            if (comment >= 0) {
                line = line.substring(0, comment);
            }
            line = line.trim();
            // Blank and comment-only lines are skipped here, even while a multi-line array is
            // pending.
            if (line.isEmpty()) {
                continue;
            }
            // Continuation of an array value spanning several lines, closed by a trailing ']'.
            if (pendingValue != null) {
                // Pieces are joined with one space. Example: a line magic_books = ["a", "b",
                // followed by "c"] becomes ["a", "b", "c"]. Any line, even a header, counts as
                // part of the array until one ends in ]; if the file ends first, the value is
                // dropped.
                pendingValue.append(' ').append(line);
                if (line.endsWith("]")) {
                    // Stored under the section that was current when the array opened.
                    VALUES.computeIfAbsent(pendingSection, ignored -> new LinkedHashMap<>()).put(pendingKey, pendingValue.toString());
                    pendingSection = null;
                    pendingKey = null;
                    pendingValue = null;
                }
                continue;
            }
            // Header names are trimmed and lower-cased; a repeated header reuses the existing map
            // so their keys merge, and a later duplicate key overwrites the earlier one.
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim().toLowerCase(Locale.ROOT);
                VALUES.computeIfAbsent(section, ignored -> new LinkedHashMap<>());
                continue;
            }
            int equals = line.indexOf('=');
            // Skips lines with no = and lines that begin with =, which would give an empty key.
            if (equals <= 0) {
                continue;
            }
            // Keys are lower-cased but values keep their case and quotes; unquote and the typed
            // readers deal with those later.
            String key = line.substring(0, equals).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(equals + 1).trim();
            // An opening [ with no closing ] on the same line starts a multi-line array.
            if (value.startsWith("[") && !value.endsWith("]")) {
                pendingSection = section;
                pendingKey = key;
                pendingValue = new StringBuilder(value);
                continue;
            }
            // Single-line values, including a complete [ ... ] array, are stored as they are.
            VALUES.computeIfAbsent(section, ignored -> new LinkedHashMap<>()).put(key, value);
        }
    }

    /**
     * Both arguments are lower-cased to match how parse stored them; a missing section yields an
     * empty map, so the lookup returns fallback. Calling ensure here is what makes the first
     * getter call load the file.
     */
    private static String raw(String section, String key, String fallback) {
        ensure();
        return VALUES.getOrDefault(section.toLowerCase(Locale.ROOT), Map.of()).getOrDefault(key.toLowerCase(Locale.ROOT), fallback);
    }

    private static boolean bool(String section, String key, boolean fallback) {
        // Only true or false, in any letter case and optionally quoted, are accepted; anything
        // else, such as yes or 1, returns fallback.
        String value = unquote(raw(section, key, Boolean.toString(fallback))).toLowerCase(Locale.ROOT);
        return value.equals("true") ? true : value.equals("false") ? false : fallback;
    }

    private static int integer(String section, String key, int fallback) {
        // Underscores are removed before parsing, so 100_000 reads as 100000. A fractional value
        // like 2.5 or one outside the int range throws and returns fallback.
        try { return Integer.parseInt(unquote(raw(section, key, Integer.toString(fallback))).replace("_", "")); } catch (NumberFormatException ignored) { return fallback; }
    }

    private static double decimal(String section, String key, double fallback) {
        try {
            double value = Double.parseDouble(unquote(raw(section, key, Double.toString(fallback))).replace("_", ""));
            // Double.parseDouble accepts NaN and Infinity; those are rejected here, so callers
            // only ever receive finite numbers.
            return Double.isFinite(value) ? value : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Returns fallback when the value is missing, since raw then gives an empty string, or is not
     * wrapped in brackets; an empty array [] yields an empty list instead.
     */
    private static List<String> list(String section, String key, List<String> fallback) {
        String value = raw(section, key, "").trim();
        if (!value.startsWith("[") || !value.endsWith("]")) {
            return fallback;
        }
        String inner = value.substring(1, value.length() - 1).trim();
        if (inner.isEmpty()) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        // Splits on every comma, so an entry cannot itself contain one. Blank pieces are dropped:
        // ["a", , "b",] gives [a, b].
        for (String entry : inner.split(",")) {
            String cleaned = unquote(entry.trim());
            if (!cleaned.isBlank()) {
                out.add(cleaned);
            }
        }
        // The returned list is unmodifiable.
        return List.copyOf(out);
    }

    private static String unquote(String value) {
        // Strips one matching pair of double or single quotes; mismatched quotes or a lone quote
        // character are left as they are.
        if (value.length() >= 2 && ((value.startsWith("\"") && value.endsWith("\"")) || (value.startsWith("'") && value.endsWith("'")))) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * Text written as the whole file when it is absent and passed to the merge when it is present.
     * Its sections and keys are the returner.* ones the getters look up first, each value a getter
     * reads matches that getter's hard-coded default, and magic_books spans two lines, so it also
     * passes through the multi-line array path in parse.
     */
    private static String defaults() {
        return """
                # Returner is an isolated, destructive progression campaign. Registries stay present when disabled.
                [returner]
                enabled = true
                starter_pool_enabled = true
                hidden_scenario_enabled = true
                # 0.01 = 1% after a reset-style reincarnation.
                hidden_scenario_chance = 0.01

                [returner.world]
                cell_radius = 1000
                cell_spacing = 10000
                bedrock_walls = true
                spawn_distance_min = 800
                spawn_distance_max = 900
                terrain_style = "soul_sand_valley"
                other_players_allowed = false
                structures = true

                [returner.world.buffs]
                # Minecraft amplifier 2 is Resistance III; amplifier 0 is Regeneration I.
                resistance_amplifier = 2
                regeneration_amplifier = 0
                ep_multiplier = 3.0
                mastery_multiplier = 2.0
                mastered_mastery_multiplier = 2.5
                resistance_learning_multiplier = 2.0
                mp_regeneration_multiplier = 1.5
                aura_regeneration_multiplier = 1.5
                ep_soft_cap = 5000000

                [returner.demons]
                # Uses Tensura's existing Lesser, Greater and Arch Daemon entities.
                native_tensura_demons = true
                lower_demon_weight = 70
                greater_demon_weight = 25
                arch_demon_weight = 5
                population_cap_per_cell = 96
                spawn_interval_ticks = 20
                owned_entities_give_bonus_ep = false
                command_spawned_entities_give_bonus_ep = false

                [returner.divine_skill_pool]
                skills = ["tensura:survivor", "tensura:great_sage", "tensura:berserk", "tensura:predator", "jeremis_tensura:reader", "jeremis_tensura:adaptor", "jeremis_tensura:divine_blessing"]

                [returner.structure_loot]
                magic_books = ["tensura:fire_aspectual", "tensura:water_aspectual", "tensura:wind", "tensura:earth", "tensura:healing", "tensura:barrier", "tensura:black_flame", "tensura:space",
                "jeremis_tensura:red_fire_cannon"]
                battlewill_manuals = ["tensura:aura_shield", "tensura:aura_slash", "tensura:aura_sword", "tensura:air_flight", "tensura:instant_move", "tensura:heavy_slash", "tensura:roaring_lion_punch"]

                [returner.subspace]
                base_slots = 27
                mastered_slots = 54
                mp_cost = 5000
                cooldown_seconds = 2

                [returner.holy_weapon]
                designation_cost = 250000
                summon_cost = 150000
                summon_duration_seconds = 120
                full_unseal_duration_seconds = 180
                summon_cooldown_seconds = 300
                full_unseal_cooldown_seconds = 240
                required_broken_seals = 5
                damage_multiplier = 2.0

                [returner.return]
                mp_cost = 100000
                hold_seconds = 5
                wipe_external_inventory = true
                preserve_ender_chest = true
                reset_to_human = false
                reset_ep = 1000
                reset_seals_on_death = true

                [returner.questions]
                seal_count = 20
                ep_per_seal = 0.05
                abilities_per_seal = 3
                mp_cost = 25000
                range = 8
                cooldown_seconds = 180
                mastered_cooldown_seconds = 150
                automatic_answers = true
                silence_blocks_answer = true
                requires_both_nullifications_to_resist = true
                clear_answered_targets_on_death = true

                [returner.demon_lord]
                peak_ep_multiplier = 1.25
                minimum_ep = 3000000
                maximum_ep = 7500000
                abilities = true
                """;
    }
}
