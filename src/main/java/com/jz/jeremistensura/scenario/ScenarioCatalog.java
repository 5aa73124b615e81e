/*
 * Holds a fixed, read-only table of scenario preview records and lets callers list them all or
 * look one up by id. Each entry is built through a private factory that turns a page name into a
 * full source address, so the table itself stores only page names. Lookups normalise the requested
 * id before an exact match against the lowercase ids.
 */
package com.jz.jeremistensura.scenario;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/** Read-only preview metadata imported from the public Omniscient Reader's Viewpoint wiki. */
public final class ScenarioCatalog {
    private ScenarioCatalog() {}
    /**
     * Every field is a display string, and placeholders such as "???", "—" and "None" are kept as
     * literal text rather than as nulls.
     */
    public record Preview(String id, String title, String category, String difficulty, String clearConditions, String timeLimit, String reward, String failure, String source) {}
    /**
     * Built once at class load with List.of, so the list is immutable and rejects null elements.
     * The ids are unique and lowercase, which get relies on. Source page names can repeat, as the
     * two Main Scenario #9 entries share one page.
     */
    private static final List<Preview> PREVIEWS = List.of(
        preview("main_1_proof_of_value", "Main Scenario #1 – Proof of Value", "Main", "F", "Kill one or more creatures.", "30 minutes", "300 coins", "Death", "Main_Scenario_1"),
        preview("main_2_meeting", "Main Scenario #2 – Meeting", "Main", "E", "Cross the tunnel and meet the survivors in the first main base.", "None", "500 coins", "???", "Main_Scenario_2"),
        preview("sub_food_acquisition", "Sub Scenario – Food Acquisition", "Sub", "E", "Directly hunt monsters that can be used as food and cook them.", "None", "500 coins", "???", "Sub_Scenario:_Food_Acquisition"),
        preview("sub_phantom_prison", "Sub Scenario – Phantom Prison", "Sub", "D~F", "Escape from Phantom Prison within the time limit.", "1 hour", "300 coins", "???", "Sub_Scenario:_Phantom_Prison"),
        preview("sub_elect_representative", "Sub Scenario – Elect a Representative", "Sub", "C", "Take the white flag installed in the centre of the platform.", "30 minutes", "1,000 coins; Chungmuro representative", "—", "Sub_Scenario:_Elect_a_Representative"),
        preview("main_3_green_zone", "Main Scenario #3 – Green Zone", "Main", "C / B-", "Occupy a green zone and survive the nightly monsters for seven days; the updated phase becomes Emergency Defense.", "8 hours", "1,000 coins", "—", "Main_Scenario_3"),
        preview("main_4_struggle_for_flag", "Main Scenario #4 – Struggle for the Flag", "Main", "C", "Protect your station flag and occupy the target station's flagpole.", "12 days", "2,000 coins", "???", "Main_Scenario_4"),
        preview("hidden_theatre_dungeon", "Hidden Scenario – Theatre Dungeon", "Hidden", "A-", "Defeat the master of Theatre Dungeon.", "None", "4,000 coins", "—", "Hidden_Scenario:_Theatre_Dungeon"),
        preview("hidden_united_scattered", "Hidden Scenario – United You Die, Scattered You Die", "Hidden", "A", "Hunt the lesser dragon Igneel or survive its attacks within the time limit.", "20 minutes", "3,000 coins", "Death", "Hidden_Scenario:_United_You_Die,_Scattered_You_Die"),
        preview("main_8_strongest_sacrifice", "Main Scenario #8 – The Strongest Sacrifice", "Main", "S", "Survive monster waves whose rank rises every four hours; additional clear conditions apply.", "—", "???", "Death", "Main_Scenario_8"),
        preview("main_9_demons_proof", "Main Scenario #9 – Demon's Proof", "Main", "A++", "Hunt demon species, collect nine Demon's Proofs, and place them on the second-floor altar.", "23 days", "50,000 coins", "—", "Main_Scenario_9"),
        preview("main_9_73rd_demon_king", "Main Scenario #9 – 73rd Demon King", "Main", "SS", "Gather four rankers, ascend to Dark Castle's third floor, and enter the final scenario.", "30 days", "100,000 coins", "Death", "Main_Scenario_9"));
    /**
     * Takes a page name in place of the source and passes every other field through unchanged. The
     * source becomes a fixed wiki base address followed by that page name, so the page name must
     * already be in the wiki's underscore form.
     */
    private static Preview preview(String id, String title, String category, String difficulty, String clear, String time, String reward, String failure, String source) {
        return new Preview(id, title, category, difficulty, clear, time, reward, failure, "https://omniscient-readers-viewpoint.fandom.com/wiki/" + source);
    }
    /**
     * Returns the shared immutable list itself, so callers see entries in declaration order and
     * any attempt to modify it throws.
     */
    public static List<Preview> all() { return PREVIEWS; }
    public static Optional<Preview> get(String id) {
        // A null id yields an empty result instead of failing inside trim.
        if (id == null) return Optional.empty();
        // Normalising lets input such as " MAIN_1_Proof_of_Value " become main_1_proof_of_value
        // and match. This works only because every stored id is already lowercase with no
        // surrounding spaces.
        String wanted = id.trim().toLowerCase(Locale.ROOT);
        // A linear scan over the twelve entries; an unknown id gives an empty Optional.
        return PREVIEWS.stream().filter(entry -> entry.id().equals(wanted)).findFirst();
    }
}
