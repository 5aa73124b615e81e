/*
 * Holds a fixed catalogue of group task templates in two immutable lists, one daily and one
 * weekly. Each template pairs a tracked Event with a numeric target and three rewards: prestige,
 * coins and authority. A static initializer joins the two lists into a combined list, with the
 * daily entries first. Lookup by id scans that combined list. Nothing here stores progress;
 * callers pass their own value to progressText.
 */
package com.jz.jeremistensura.nebula;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class NebulaTasks {
    public enum Period { DAILY, WEEKLY }

    public enum Event {
        SCENARIO, KILL, BOSS_KILL, STORY, DAMAGE, HEALING, DAMAGE_PREVENTED,
        OBJECTIVE, REVIVE, COINS_DONATED, ITEMS_DONATED, FRAGMENTS_DONATED,
        MEMBER_LOGIN, HEADQUARTERS_TIME, DISTANCE, CHAT, PRESTIGE,
        WAR_POINT, AUTHORITY, CONTROL
    }

    public record Template(String id, String name, String description, Period period,
                           Event event, double target, long prestigeReward,
                           long coinReward, int authorityReward) {
        /**
         * Clamps the value into [0, target] before formatting, so a task never shows more than
         * done or less than zero. Both numbers print as doubles: with target 3 and value 5 this
         * gives "3.0 / 3.0", and with value -2 it gives "0.0 / 3.0".
         */
        public String progressText(double value) {
            return Math.min(target, Math.max(0D, value)) + " / " + target;
        }
    }

    /**
     * The order here is the order of daily() and of the first part of all(). Ids must stay unique
     * across both lists, because get returns the first match. The headquarters target is 1_200
     * while its text says 20 minutes (20 × 60).
     */
    private static final List<Template> DAILY = List.of(
            task("daily_scenarios", "Shared Chapters", "Complete 3 scenarios.", Period.DAILY, Event.SCENARIO, 3, 1500, 750, 5),
            task("daily_kills", "Common Hunt", "Defeat 100 eligible entities.", Period.DAILY, Event.KILL, 100, 1000, 500, 2),
            task("daily_boss", "Named Adversary", "Defeat 2 bosses.", Period.DAILY, Event.BOSS_KILL, 2, 2000, 1000, 8),
            task("daily_story", "Fresh Narrative", "Complete 1 Story.", Period.DAILY, Event.STORY, 1, 2500, 1000, 10),
            task("daily_damage", "Front Line", "Deal 25,000 eligible damage.", Period.DAILY, Event.DAMAGE, 25_000, 1250, 500, 3),
            task("daily_healing", "Hands of the Nebula", "Restore 5,000 health.", Period.DAILY, Event.HEALING, 5_000, 1250, 500, 3),
            task("daily_prevention", "Unbroken Guard", "Prevent or endure 5,000 protected damage.", Period.DAILY, Event.DAMAGE_PREVENTED, 5_000, 1250, 500, 3),
            task("daily_objectives", "Objective First", "Complete 5 scenario or war objectives.", Period.DAILY, Event.OBJECTIVE, 5, 1750, 750, 5),
            task("daily_revives", "No One Left Behind", "Record 2 combat revives or fatal survivals.", Period.DAILY, Event.REVIVE, 2, 2000, 750, 6),
            task("daily_coins", "Flowing Treasury", "Donate 2,500 Coins.", Period.DAILY, Event.COINS_DONATED, 2_500, 1250, 500, 3),
            task("daily_items", "Useful Cargo", "Donate 16 approved items.", Period.DAILY, Event.ITEMS_DONATED, 16, 1000, 500, 2),
            task("daily_fragments", "Pieces of a Tale", "Donate 3 Story Fragments.", Period.DAILY, Event.FRAGMENTS_DONATED, 3, 1500, 750, 5),
            task("daily_logins", "Gathered Names", "Have 3 members log in.", Period.DAILY, Event.MEMBER_LOGIN, 3, 1000, 500, 2),
            task("daily_headquarters", "Keep the Lights On", "Spend 20 member-minutes at headquarters.", Period.DAILY, Event.HEADQUARTERS_TIME, 1_200, 1000, 500, 2),
            task("daily_distance", "Messengers", "Travel 10,000 blocks collectively.", Period.DAILY, Event.DISTANCE, 10_000, 1000, 500, 2)
    );

    /**
     * The prestige, coin and authority rewards here are roughly ten times the matching daily
     * rewards, while the targets scale by varying factors.
     */
    private static final List<Template> WEEKLY = List.of(
            task("weekly_scenarios", "Seven Days of Trials", "Complete 25 scenarios.", Period.WEEKLY, Event.SCENARIO, 25, 12_500, 5_000, 30),
            task("weekly_kills", "A Thousand Foes", "Defeat 1,000 eligible entities.", Period.WEEKLY, Event.KILL, 1_000, 10_000, 4_000, 20),
            task("weekly_bosses", "Pantheon Breakers", "Defeat 15 bosses.", Period.WEEKLY, Event.BOSS_KILL, 15, 15_000, 6_000, 40),
            task("weekly_stories", "Woven Chronicle", "Complete 5 Stories.", Period.WEEKLY, Event.STORY, 5, 17_500, 7_500, 50),
            task("weekly_support", "Pillars of the Nebula", "Heal 50,000 health.", Period.WEEKLY, Event.HEALING, 50_000, 10_000, 4_000, 25),
            task("weekly_objectives", "Strategists", "Complete 40 objectives.", Period.WEEKLY, Event.OBJECTIVE, 40, 15_000, 6_000, 40),
            task("weekly_treasury", "Common Fortune", "Donate 50,000 Coins.", Period.WEEKLY, Event.COINS_DONATED, 50_000, 12_500, 5_000, 30),
            task("weekly_fragments", "Archive Contribution", "Donate 25 Story Fragments.", Period.WEEKLY, Event.FRAGMENTS_DONATED, 25, 15_000, 6_000, 40),
            task("weekly_authorities", "Collective Will", "Use 5 Nebula Authorities.", Period.WEEKLY, Event.AUTHORITY, 5, 12_500, 5_000, 35),
            task("weekly_war", "Contested Sky", "Earn 25 war or rivalry objective points.", Period.WEEKLY, Event.WAR_POINT, 25, 20_000, 10_000, 60)
    );

    private static final List<Template> ALL;

    static {
        // Static initializers run in textual order, so DAILY and WEEKLY are already set here;
        // moving this block above their declarations would fail at class load.
        List<Template> all = new ArrayList<>(DAILY);
        all.addAll(WEEKLY);
        // List.copyOf gives an unmodifiable list of 25 entries, 15 daily followed by 10 weekly.
        ALL = List.copyOf(all);
    }

    private NebulaTasks() {
    }

    /**
     * Each accessor hands out the shared unmodifiable list itself, so callers cannot add or remove
     * templates.
     */
    public static List<Template> daily() {
        return DAILY;
    }

    public static List<Template> weekly() {
        return WEEKLY;
    }

    public static List<Template> all() {
        return ALL;
    }

    public static Template get(String id) {
        if (id == null) {
            return null;
        }
        // Locale.ROOT keeps case folding independent of the server's default locale. Because every
        // stored id is lowercase, this makes lookups case-insensitive.
        String value = id.toLowerCase(Locale.ROOT);
        // A linear scan is enough for 25 entries. An unknown id, like a null one, yields null
        // rather than an exception.
        return ALL.stream().filter(task -> task.id().equals(value)).findFirst().orElse(null);
    }

    /**
     * Only forwards to the record constructor, which keeps the table rows above short.
     */
    private static Template task(String id, String name, String description, Period period,
                                 Event event, double target, long prestige, long coins, int authority) {
        return new Template(id, name, description, period, event, target, prestige, coins, authority);
    }
}
