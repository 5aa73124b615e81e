/*
 * Lists the recognised objective type names and answers whether a given type is one of them.
 */
package com.jz.jeremistensura.story;

import java.util.Set;

public final class StoryObjectiveRegistry {
    private StoryObjectiveRegistry() {}

    /**
     * Set.of gives an immutable set and throws at class initialisation on a duplicate entry, so
     * each name must appear once. Matching is exact and case-sensitive, which lines up with
     * StoryObjective lowercasing its type.
     */
    private static final Set<String> TYPES = Set.of(
            "kill_entities", "kill_boss", "kill_player", "kill_entity_type",
            "kill_while_low_hp", "kill_last_killer", "kill_in_time_window", "kill_without_dying",
            "consecutive_hits", "survive_fatal_damage", "take_damage", "deal_damage", "deal_shp_damage",
            "heal_hp", "heal_shp", "protect_player", "revive_player", "complete_scenario",
            "complete_scenario_grade", "complete_scenario_above_grade", "complete_scenario_bonus",
            "complete_scenario_last_alive", "complete_hidden_modifier", "fail_scenario", "win_domain_clash",
            "lose_domain_clash", "open_domain", "break_domain_barrier", "kill_inside_domain", "use_skill",
            "master_skill", "obtain_skill", "appraise_entity", "appraise_mythical_entity",
            "reveal_hidden_stat", "detect_invisible_entity", "discover_hidden_story", "gain_ep", "reach_ep",
            "gain_sponsor_favor", "reach_sponsor_favor", "lose_sponsor_favor", "summon_sponsor",
            "reject_sponsor", "host_scenario", "spend_probability", "evolve_race", "become_true_hero",
            "become_true_demon_lord", "place_blocks", "destroy_blocks", "craft_item", "travel_distance",
            "survive_time", "regress", "accept_contract", "break_contract", "protect_unique_players",
            "obtain_unique_skills", "master_unique_skills", "kill_unique_bosses", "kill_unique_entity_types",
            "craft_unique_items", "any_awakening", "discover_god_class_skill", "possess_acquisition_skill",
            "constellation_without_sponsor"
    );

    /**
     * Null is reported unknown instead of reaching contains, which throws on a Set.of set.
     */
    public static boolean isKnown(String type) {
        return type != null && TYPES.contains(type);
    }

    /**
     * Returns the immutable set itself, so callers cannot modify it.
     */
    public static Set<String> types() {
        return TYPES;
    }
}
