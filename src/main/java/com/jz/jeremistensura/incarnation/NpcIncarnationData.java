/*
 * Holds fixed data for NPC incarnations: pools of names, races and skins, scenario scopes, class
 * types, and personalities with grudge durations. It also defines named custom presets that
 * combine a display name, skin, race, class and personality, and can be looked up by a lowercase
 * id. canJoinScenario gates scenario entry by grade.
 */
package com.jz.jeremistensura.incarnation;

import com.jz.jeremistensura.scenario.WorldScenarioManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/** NPC Incarnation presets, classes, personalities, name/race/skin pools and scenario rules. */
public final class NpcIncarnationData {
    public static final List<String> NAMES = List.of("HollowLantern", "V3SP3RK1N", "Nightquill", "Ember_Vale", "Grimsworth", "Saltmarrow", "Quietfang",
            "Lumen404", "Brackenhollow", "Ashen_Kite", "Morrowind7", "Tidewarden", "Rookmere", "Velvet_Oath");
    public static final List<String> RACES = List.of("Human", "Elf", "Dwarf", "Lizardman", "Ogre", "Goblin", "Orc", "Lycanthrope", "Vampire", "Majin", "Dragonewt");
    public static final List<String> SKINS = List.of("skin_bravo", "skin_charlie", "skin_delta", "skin_echo", "skin_foxtrot", "skin_golf", "skin_hotel",
            "skin_india", "skin_juliet", "Nightquill", "Grimsworth", "Saltmarrow");

    private NpcIncarnationData() {}

    public enum ScenarioScope { PERSONAL, REGIONAL, GLOBAL }

    /** Each class has a functional fallback cast: damage, ranged damage, healing or control. */
    public enum ClassType { WARRIOR, MAGE, HEALER, CONTROLLER }

    public enum Personality {
        /**
         * At Minecraft's 20 ticks per second, 6000 ticks is five minutes, 600 is thirty seconds,
         * and 12000 is ten minutes.
         */
        LOYAL_DEFENDER(6000), BOSS_HUNTER(2400), COWARD(600), LAST_HIT_THIEF(1200), BETRAYER(12000), SPONSOR_FANATIC(6000);

        /** Ticks a hostile player is remembered; Boss Hunters, Betrayers and Sponsor Fanatics keep an attacker until it dies. */
        public final int grudgeTicks;

        Personality(int grudgeTicks) { this.grudgeTicks = grudgeTicks; }

        /**
         * True for exactly three personalities; LOYAL_DEFENDER, COWARD and LAST_HIT_THIEF are not
         * aggressive.
         */
        public boolean aggressive() { return this == BOSS_HUNTER || this == BETRAYER || this == SPONSOR_FANATIC; }
    }

    /**
     * Constructor arguments run in the order display name, skin, race, class type, personality.
     */
    public enum CustomPreset {
        KYRGIOS("Kyrgios Rodgraim", "skin_hotel", "Tiny Human", ClassType.WARRIOR, Personality.BOSS_HUNTER),
        WARDEN7201_DEFENDER("Warden7201", "skin_alpha_", "Human", ClassType.WARRIOR, Personality.LOYAL_DEFENDER),
        WARDEN7201_BERSERKER("Warden7201", "skin_alpha", "Human", ClassType.WARRIOR, Personality.BOSS_HUNTER),
        TIDECALLER("Tidecaller", "skin_bravo", "Merfolk", ClassType.MAGE, Personality.SPONSOR_FANATIC),
        PEBBLE404("Pebble404", "skin_charlie", "Dwarf", ClassType.CONTROLLER, Personality.COWARD),
        IRONFERN("Ironfern", "skin_delta", "Treant", ClassType.HEALER, Personality.LOYAL_DEFENDER),
        MOONWISP("Moonwisp", "skin_echo", "Spirit", ClassType.MAGE, Personality.LAST_HIT_THIEF),
        SACRIFICED_SHADOW("Sacrificed Shadow", "skin_foxtrot", "Majin", ClassType.CONTROLLER, Personality.BETRAYER),
        ASHGROVE("Ashgrove", "skin_golf", "Ogre", ClassType.WARRIOR, Personality.BOSS_HUNTER),
        MASTER_OF_THE_THEATRE("Master of the Theatre", "master_of_the_theatre", "Majin", ClassType.CONTROLLER, Personality.BOSS_HUNTER);

        public final String displayName, skin, race;
        public final ClassType classType;
        public final Personality personality;

        CustomPreset(String displayName, String skin, String race, ClassType classType, Personality personality) {
            this.displayName = displayName;
            this.skin = skin;
            this.race = race;
            this.classType = classType;
            this.personality = personality;
        }

        /**
         * The id is the lowercase constant name, for example WARDEN7201_DEFENDER becomes
         * "warden7201_defender".
         */
        public String id() { return name().toLowerCase(Locale.ROOT); }

        public static List<String> ids() { return Arrays.stream(values()).map(CustomPreset::id).toList(); }

        public static Optional<CustomPreset> byId(String id) {
            // Matching trims the input and ignores case, so " Kyrgios " finds KYRGIOS; an unknown
            // id gives an empty Optional.
            return Arrays.stream(values()).filter(preset -> preset.id().equalsIgnoreCase(id.trim())).findFirst();
        }
    }

    /** NPC Incarnations join Regional scenarios of grade C and above. */
    public static boolean canJoinScenario(WorldScenarioManager.Grade grade) {
        // Depends on the declaration order of WorldScenarioManager.Grade: a grade passes when it
        // is declared at or after C.
        return grade.ordinal() >= WorldScenarioManager.Grade.C.ordinal();
    }
}
