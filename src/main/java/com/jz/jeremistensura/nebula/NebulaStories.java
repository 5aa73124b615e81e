/*
 * Defines a fixed, immutable catalogue of nebula story templates. Each template ties a trigger
 * counter and threshold to effect text and numeric bonus fractions. Templates are found by id
 * through a case-insensitive linear search.
 */
package com.jz.jeremistensura.nebula;

import com.jz.jeremistensura.story.StoryGrade;

import java.util.List;
import java.util.Locale;

public final class NebulaStories {
    public enum Trigger {
        CREATED, MEMBERS, SCENARIOS, PLAYER_STORIES, BOSS_KILLS, COINS_DONATED,
        HEADQUARTERS_UPGRADES, PRESTIGE, RIVALRIES, WAR_VICTORIES, SURVIVED_DEFEATS, LEVEL
    }

    /**
     * target is the count the trigger must reach, such as 5 members or 100,000 donated coins. The
     * bonus fields are fractions, so 0.05 means 5%. effect is display text kept separate from
     * those numbers.
     */
    public record Template(
        String id,
        String name,
        StoryGrade grade,
        Trigger trigger,
        int target,
        String effect,
        double epBonus,
        double coinBonus,
        double damageBonus,
        double damageReduction,
        double prestigeBonus
    ) {}

    /**
     * List.of makes the catalogue immutable, and its order is declaration order. Every id is lower
     * case, which get relies on.
     */
    private static final List<Template> ALL = List.of(
        story("founding_light", "Founding Light", StoryGrade.HISTORICAL, Trigger.CREATED, 1, "+2% member EP gain.", 0.02, 0.0, 0.0, 0.0, 0.0),
        story("many_names_one_sky", "Many Names, One Sky", StoryGrade.HISTORICAL, Trigger.MEMBERS, 5, "+5% scenario Coin rewards.", 0.0, 0.05, 0.0, 0.0, 0.0),
        story("thirty_shared_trials", "Thirty Shared Trials", StoryGrade.LEGENDARY, Trigger.SCENARIOS, 30, "+5% Prestige from scenarios.", 0.0, 0.0, 0.0, 0.0, 0.05),
        story("archive_of_companions", "Archive of Companions", StoryGrade.LEGENDARY, Trigger.PLAYER_STORIES, 20, "+3% member EP gain and Story Authority rewards.", 0.03, 0.0, 0.0, 0.0, 0.0),
        story("thrones_brought_low", "Thrones Brought Low", StoryGrade.LEGENDARY, Trigger.BOSS_KILLS, 25, "+4% damage against bosses and war constructs.", 0.0, 0.0, 0.04, 0.0, 0.0),
        story("river_of_coins", "River of Coins", StoryGrade.LEGENDARY, Trigger.COINS_DONATED, 100_000, "+10% scenario Coins paid into personal wallets.", 0.0, 0.10, 0.0, 0.0, 0.0),
        story("fortress_between_worlds", "Fortress Between Worlds", StoryGrade.QUASI_MYTHICAL, Trigger.HEADQUARTERS_UPGRADES, 3, "5% damage reduction inside a headquarters.", 0.0, 0.0, 0.0, 0.05, 0.0),
        story("name_heard_by_the_stream", "Name Heard by the Stream", StoryGrade.QUASI_MYTHICAL, Trigger.PRESTIGE, 250_000, "+8% Prestige from capped progression sources.", 0.0, 0.0, 0.0, 0.0, 0.08),
        story("rivals_under_one_sky", "Rivals Under One Sky", StoryGrade.QUASI_MYTHICAL, Trigger.RIVALRIES, 10, "+5% damage and support contribution in rivalries.", 0.0, 0.0, 0.05, 0.0, 0.0),
        story("banner_that_did_not_fall", "The Banner That Did Not Fall", StoryGrade.MYTHICAL, Trigger.WAR_VICTORIES, 3, "+8% war damage and 5% war damage reduction.", 0.0, 0.0, 0.08, 0.05, 0.0),
        story("survivors_of_the_closed_field", "Survivors of the Closed Field", StoryGrade.MYTHICAL, Trigger.SURVIVED_DEFEATS, 3, "+10% defensive contribution and recovery rewards.", 0.0, 0.0, 0.0, 0.08, 0.0),
        story("transcendent_nebula", "Transcendent Nebula", StoryGrade.MYTHICAL, Trigger.LEVEL, 5, "+5% EP, Coins, damage, defense and Prestige while members fight together.", 0.05, 0.05, 0.05, 0.05, 0.05)
    );

    private NebulaStories() {
    }

    public static List<Template> all() {
        return ALL;
    }

    /**
     * A null id returns null. The input is lower-cased so that mixed-case ids still match, and an
     * id that is not found returns null.
     */
    public static Template get(String id) {
        if (id == null) {
            return null;
        }
        String value = id.toLowerCase(Locale.ROOT);
        return ALL.stream().filter(story -> story.id().equals(value)).findFirst().orElse(null);
    }

    /**
     * Arguments are positional and pass straight through in record component order, so swapping
     * two bonus doubles would go unnoticed.
     */
    private static Template story(String id, String name, StoryGrade grade, Trigger trigger, int target,
                                  String effect, double ep, double coins, double damage, double reduction,
                                  double prestige) {
        return new Template(id, name, grade, trigger, target, effect, ep, coins, damage, reduction, prestige);
    }
}
