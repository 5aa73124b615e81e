/*
 * The fixed roster of NPC Constellations, each with a display name, a grade, preference themes and
 * zero or more Stigma kind names. Other code finds one by its lower-case id or its display name
 * and stores only that id. Grade ordinals also index per-grade tables elsewhere, so the order of
 * both enums carries meaning.
 */
package com.jz.jeremistensura.npc;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/** The twelve NPC Constellations that sponsor Incarnations and manifest as bosses. */
public enum NpcConstellation {
    /**
     * Six Historical entries with one Stigma each, then two Narrative and four Myth entries.
     */
    MASS_PRODUCTION_MAKER("Mass Production Maker", Grade.HISTORICAL, List.of("Crafting", "Efficiency", "Mass production"), "INDUSTRIAL_REPLICATION"),
    QUEEN_OF_THE_DARKEST_SPRING("Queen of the Darkest Spring", Grade.HISTORICAL, List.of("Death", "Mercy", "The underworld"), "AUTHORITY_OF_THE_UNDERWORLD"),
    DEMON_LIKE_JUDGE_OF_FIRE("Demon-like Judge of Fire", Grade.HISTORICAL, List.of("Justice", "Fire", "Punishing evil"), "FLAMES_OF_JUDGMENT"),
    ABYSSAL_BLACK_FLAME_DRAGON("Abyssal Black Flame Dragon", Grade.HISTORICAL, List.of("Destruction", "Pride", "Black flames"), "ABYSSAL_DRAGON_FLAME"),
    SUPREME_GOD_OF_LIGHT("Supreme God of Light", Grade.HISTORICAL, List.of("Light", "Protection", "Healing"), "DIVINE_RADIANCE"),
    PRISONER_OF_THE_GOLDEN_HEADBAND("Prisoner of the Golden Headband", Grade.HISTORICAL, List.of("Freedom", "Rebellion", "Martial arts"), "UNRESTRAINED_HEAVEN"),
    FATHER_OF_THE_RICH_NIGHT("Father of the Rich Night", Grade.NARRATIVE, List.of("Wealth", "Trade", "The night"), "SOUL_TITHE", "TREASURY_BENEATH_THE_NIGHT"),
    SCRIBE_OF_HEAVEN("Scribe of Heaven", Grade.NARRATIVE, List.of("Records", "Knowledge", "Observation"), "CELESTIAL_ANNOTATION", "RECORDED_WEAKNESS"),
    LIGHTNING_THRONE("Lightning Throne", Grade.MYTH, List.of("Storms", "Authority", "Decisive battles"), "STORM_CROWN", "THUNDEROUS_DECREE"),
    MOST_ANCIENT_LIBERATOR("Most Ancient Liberator", Grade.MYTH, List.of("Liberation", "Endurance", "Defying heaven"), "BROKEN_SHACKLES", "HEAVEN_DEFYING_BODY"),
    /**
     * The last two entries have no Stigmas, so their stigmas() list is empty.
     */
    WITCH_WHO_CONSUMED_HALF_THE_WORLD("Witch Who Consumed Half the World", Grade.MYTH, List.of("Love", "Obsession", "Returning from death")),
    SECRETIVE_PLOTTER("Secretive Plotter", Grade.MYTH, List.of("Schemes", "Secrets", "Twisted endings"));

    private final String displayName;
    private final Grade grade;
    private final List<String> preferences;
    private final List<String> stigmas;

    NpcConstellation(String displayName, Grade grade, List<String> preferences, String... stigmas) {
        this.displayName = displayName;
        this.grade = grade;
        this.preferences = preferences;
        // List.of turns the varargs into an immutable list, empty when no kinds are given.
        this.stigmas = List.of(stigmas);
    }

    /**
     * For example, LIGHTNING_THRONE gives "lightning_throne".
     */
    public String id() { return name().toLowerCase(Locale.ROOT); }
    public String displayName() { return displayName; }
    public Grade grade() { return grade; }
    public List<String> preferences() { return preferences; }
    /** Names of this Constellation's ConstellationStigmaSkill kinds, weakest first. */
    public List<String> stigmas() { return stigmas; }

    /**
     * Trims the input, then matches either form case-insensitively, so "lightning throne" and
     * "LIGHTNING_THRONE" both resolve. No entry has an empty id or name, so a blank input gives an
     * empty Optional.
     */
    public static Optional<NpcConstellation> byIdOrName(String raw) {
        String key = raw.trim();
        return Arrays.stream(values()).filter(c -> c.id().equalsIgnoreCase(key) || c.displayName.equalsIgnoreCase(key)).findFirst();
    }

    /**
     * Declaration order matters: the ordinal indexes ManifestationManager's requirement rows.
     */
    public enum Grade {
        HISTORICAL("Historical-grade"), NARRATIVE("Narrative-grade"), MYTH("Myth-grade");

        private final String display;

        Grade(String display) { this.display = display; }

        public String display() { return display; }
    }
}
