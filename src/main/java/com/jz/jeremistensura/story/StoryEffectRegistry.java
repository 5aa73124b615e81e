/*
 * Holds the fixed set of effect type names that StoryDefinition.parseEffects accepts, plus
 * per-type caps that callers read through cap along with their own fallback. Both collections are
 * immutable and built when the class loads; no instances are created.
 */
package com.jz.jeremistensura.story;

import java.util.Map;
import java.util.Set;

/** The complete, explicit whitelist of mechanical Story effects. */
public final class StoryEffectRegistry {
    private StoryEffectRegistry() {}

    /**
     * Set.of throws on a duplicate name, so adding a type twice fails when the class loads.
     */
    private static final Set<String> TYPES = Set.of(
            "damage_multiplier", "damage_reduction", "damage_against_entity_type",
            "damage_against_boss_or_manifestation", "scenario_solo_damage_multiplier",
            "healing_received_multiplier", "healing_done_multiplier", "life_steal",
            "max_hp_multiplier", "max_shp_multiplier", "mp_regeneration_multiplier",
            "aura_regeneration_multiplier", "ep_gain_multiplier", "mastery_gain_multiplier",
            "movement_speed_multiplier", "attack_speed_multiplier", "sponsor_favor_multiplier",
            "scenario_reward_multiplier", "probability_cost_multiplier", "cooldown_reduction",
            "fatal_survival", "temporary_buff_on_kill",
            "temporary_buff_on_low_hp", "temporary_buff_on_fatal_survival",
            "reveal_hidden_scenario_info", "summon_stat_multiplier",
            "appraisal_range_multiplier", "mp_restore_on_fatal_survival",
            "ally_damage_reduction", "domain_barrier_damage_reduction",
            "domain_clash_mp_restore", "skill_acquisition_multiplier",
            "copied_skill_cost_multiplier", "restore_lost_copied_skill",
            "show_giant_story_grade", "scenario_failure_grace_seconds");

    /**
     * Covers only nine of the types; any other type gets the fallback that the caller passes to
     * cap.
     */
    private static final Map<String, Double> CAPS = Map.ofEntries(
            Map.entry("ep_gain_multiplier", 0.25),
            Map.entry("mastery_gain_multiplier", 0.30),
            Map.entry("damage_multiplier", 0.30),
            Map.entry("damage_reduction", 0.25),
            Map.entry("cooldown_reduction", 0.20),
            Map.entry("healing_received_multiplier", 0.50),
            Map.entry("healing_done_multiplier", 0.50),
            Map.entry("life_steal", 0.25),
            Map.entry("movement_speed_multiplier", 0.25));

    /**
     * The match is exact and case-sensitive, and null is never known; parseEffects lowercases the
     * type before it checks.
     */
    public static boolean isKnown(String type) { return type != null && TYPES.contains(type); }
    /**
     * Returns the immutable set itself, so callers cannot change it.
     */
    public static Set<String> types() { return TYPES; }
    public static double cap(String type, double fallback) { return CAPS.getOrDefault(type, fallback); }
}
