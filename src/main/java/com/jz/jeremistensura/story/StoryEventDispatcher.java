/*
 * Routes a gameplay event for one player to every story objective and giant-story condition it
 * satisfies, and advances their stored progress. dispatch first gates on the stories config and
 * the player's paid-service status, then loads PlayerStoryData. It asks matches to filter each
 * objective, first by event type and then by the objective's JSON config. New progress comes from
 * one of three paths: a timed kill window, a distinct-key count, or an added amount. When a story
 * advances, dispatch records context, discovery and giant contributors, and checks completion.
 * Data is saved once per event, and the shared volatile debug flag switches on chat traces.
 */
package com.jz.jeremistensura.story;

import com.google.gson.JsonObject;
import com.jz.jeremistensura.config.StoryConfig;
import com.jz.jeremistensura.starstream.PaidServiceManager;

import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class StoryEventDispatcher {
    /**
     * Volatile so that a toggle made on one thread is seen by threads running dispatch; when true,
     * dispatch sends one gray line per advanced story objective and one dark-gray summary per
     * event.
     */
    private static volatile boolean debugEvents;

    private StoryEventDispatcher() {}

    public static void setDebugEvents(boolean enabled) {
        debugEvents = enabled;
    }

    public static boolean debugEvents() {
        return debugEvents;
    }

    /**
     * Returns how many story objectives and giant conditions strictly increased during this event;
     * returns 0 without touching any data when the gate fails, and in that case the conflict
     * manager is not notified either.
     */
    public static int dispatch(StoryEventContext context) {
        if (context == null || context.player() == null || !StoryConfig.storiesEnabled() || !PaidServiceManager.isActive(context.player())) {
            return 0;
        }
        ServerPlayer player = context.player();
        PlayerStoryData data = PlayerStoryData.get(player);
        // Counts every objective that passes matches, including ones that then make no progress;
        // it is read only by the debug summary.
        int[] matched = {0};
        int progressed = 0;
        // The reset runs before the story loop, so a damage event breaks every open
        // consecutive_hits streak before any take_damage objective in the same pass is counted.
        if (context.type() == StoryEventType.PLAYER_DAMAGED) {
            resetConsecutiveHits(data);
        }
        for (StoryDefinition story : StoryRegistry.all()) {
            // Because && binds tighter than ||, a story is skipped when it is secret while secrets
            // are disabled, or when it is already completed.
            if (story.visibility() == StoryDefinition.Visibility.SECRET && !StoryConfig.secretStoriesEnabled()
                    || data.isCompleted(story.id())) {
                continue;
            }
            boolean changedStory = false;
            for (StoryObjective objective : story.objectives()) {
                if (!StoryEventDispatcher.matches(objective, context, player, data)) {
                    continue;
                }
                ++matched[0];
                int before = data.objectiveProgress(story.id(), objective.key());
                int after;
                // Timed kill objectives take their progress from a per-objective window counter,
                // not from an added amount, so their progress can drop back.
                if (objective.type().equals("kill_in_time_window")) {
                    after = StoryEventDispatcher.updateWindowedKills(data, story, objective, context);
                } else if (objective.unique() || StoryEventDispatcher.isImplicitUnique(objective.type())) {
                    String unique = context.uniqueKey();
                    if (unique.isBlank() || !data.addUnique(story.id(), objective.key(), unique)) {
                        continue;
                    }
                    after = data.setObjectiveProgress(story.id(), objective.key(), Math.min(objective.amount(), data.uniqueCount(story.id(), objective.key())));
                } else {
                    int delta = StoryEventDispatcher.progressAmount(objective, context);
                    // Only the reach_ep and reach_sponsor_favor thresholds can yield 0 here, and
                    // they do so when the event value is still below amount.
                    if (delta <= 0) {
                        continue;
                    }
                    after = data.addObjectiveProgress(story.id(), objective.key(), delta, objective.amount());
                }
                // Only a strict increase counts. An objective already at its cap gives after ==
                // before, and a kill window that restarted sets progress to 1, which can be below
                // before.
                if (after <= before) continue;
                changedStory = true;
                ++progressed;
                if (!debugEvents) continue;
                StoryEventDispatcher.debug(player, story.id(), before, after, objective.amount());
            }
            if (!changedStory) continue;
            // This bookkeeping runs once per story per event, even when several of its objectives
            // advanced in the same pass.
            data.recordProgressContext(story.id(), context);
            StoryEventDispatcher.discoverIfVisible(player, data, story);
            StoryEventDispatcher.recordContributors(data, story, context);
            // onStoryCompleted fires only when every objective meets its amount and data.complete
            // returns true for this story and the event's game time.
            if (!StoryEventDispatcher.isComplete(data, story) || !data.complete(story.id(), context.gameTime())) continue;
            StoryManager.onStoryCompleted(player, data, story);
        }
        for (GiantStoryDefinition giant : GiantStoryRegistry.all()) {
            // Awakened giants are skipped entirely. reach_ep conditions are excluded from this
            // event-driven path, and windowed kills get no special handling here.
            if (data.isGiantAwakened(giant.id())) continue;
            for (StoryObjective condition : giant.conditions()) {
                if (condition.type().equals("reach_ep") || !StoryEventDispatcher.matches(condition, context, player, data)) continue;
                int before = data.objectiveProgress(giant.id(), condition.key());
                int after;
                if (condition.unique() || StoryEventDispatcher.isImplicitUnique(condition.type())) {
                    String unique = context.uniqueKey();
                    if (unique.isBlank() || !data.addUnique(giant.id(), condition.key(), unique)) {
                        continue;
                    }
                    after = data.setObjectiveProgress(giant.id(), condition.key(), Math.min(condition.amount(), data.uniqueCount(giant.id(), condition.key())));
                } else {
                    // Unlike the story loop, a zero delta is not filtered out here, so a
                    // reach_sponsor_favor condition below its threshold adds 0 and is then dropped
                    // by the after > before check.
                    after = data.addObjectiveProgress(giant.id(), condition.key(), StoryEventDispatcher.progressAmount(condition, context), condition.amount());
                }
                if (after > before) {
                    ++progressed;
                }
                if (after <= before) continue;
                data.recordProgressContext(giant.id(), context);
            }
        }
        // Save and giant-availability checks happen once, and only when at least one story
        // objective or giant condition advanced.
        if (progressed > 0) {
            data.save();
            StoryManager.checkGiantAvailability(player);
        }
        // Called for every event that passed the opening gate, whether or not anything progressed.
        StoryConflictManager.onStoryEvent(context);
        if (debugEvents) {
            player.sendSystemMessage(Component.literal("[Story Debug] Event: " + context.type() + " | Matching Fables: " + matched[0] + " | Progressed: " + progressed).withStyle(ChatFormatting.DARK_GRAY));
        }
        return progressed;
    }

    public static int fire(ServerPlayer player, StoryEventType type) {
        return StoryEventDispatcher.dispatch(StoryEventContext.builder(type, player).build());
    }

    /**
     * Works in two stages. The switch maps each objective type to the event types it accepts;
     * unlisted types never match. Then each present config key can veto the match: resource ids,
     * scenario name, grade, required event flags, the weaker-target rule, the HP limit and the
     * last-killer flag.
     */
    private static boolean matches(StoryObjective objective, StoryEventContext context, ServerPlayer player, PlayerStoryData data) {
        String type = objective.type();
        boolean generic = switch (type) {
            case "kill_entities", "kill_entity_type", "kill_unique_entity_types", "kill_while_low_hp", "kill_last_killer", "kill_in_time_window" ->
                    context.type() == StoryEventType.ENTITY_KILLED;
            case "kill_boss", "kill_unique_bosses" -> context.type() == StoryEventType.BOSS_KILLED;
            case "kill_without_dying" -> context.type() == StoryEventType.ENTITY_KILLED || context.type() == StoryEventType.BOSS_KILLED || context.type() == StoryEventType.PLAYER_KILLED;
            case "kill_player" -> context.type() == StoryEventType.PLAYER_KILLED;
            case "consecutive_hits", "deal_damage" -> context.type() == StoryEventType.DAMAGE_DEALT;
            case "deal_shp_damage" -> context.type() == StoryEventType.SHP_DAMAGE_DEALT;
            case "survive_fatal_damage" -> context.type() == StoryEventType.FATAL_DAMAGE_SURVIVED;
            case "take_damage" -> context.type() == StoryEventType.PLAYER_DAMAGED;
            case "heal_hp" -> context.type() == StoryEventType.PLAYER_HEALED;
            case "heal_shp" -> context.type() == StoryEventType.SHP_HEALED;
            case "protect_player", "protect_unique_players" -> context.type() == StoryEventType.PLAYER_PROTECTED;
            case "revive_player" -> context.type() == StoryEventType.PLAYER_REVIVED;
            case "complete_scenario" -> context.type() == StoryEventType.SCENARIO_COMPLETED;
            case "complete_scenario_grade" -> context.type() == StoryEventType.SCENARIO_COMPLETED;
            case "complete_scenario_above_grade" -> context.type() == StoryEventType.SCENARIO_COMPLETED && context.flag("above_grade");
            case "complete_scenario_bonus" -> context.type() == StoryEventType.SCENARIO_COMPLETED && context.flag("all_bonus_objectives");
            case "complete_scenario_last_alive" -> context.type() == StoryEventType.SCENARIO_COMPLETED && context.flag("last_alive");
            case "complete_hidden_modifier" -> context.type() == StoryEventType.SCENARIO_COMPLETED && context.flag("hidden_modifier");
            case "fail_scenario" -> context.type() == StoryEventType.SCENARIO_FAILED;
            case "win_domain_clash" -> context.type() == StoryEventType.DOMAIN_CLASH_WON;
            case "lose_domain_clash" -> context.type() == StoryEventType.DOMAIN_CLASH_LOST;
            case "open_domain" -> context.type() == StoryEventType.DOMAIN_OPENED;
            case "break_domain_barrier" -> context.type() == StoryEventType.DOMAIN_BARRIER_BROKEN;
            case "kill_inside_domain" -> context.type() == StoryEventType.ENTITY_KILLED_IN_DOMAIN;
            case "use_skill" -> context.type() == StoryEventType.SKILL_USED;
            case "master_skill", "master_unique_skills" -> context.type() == StoryEventType.SKILL_MASTERED;
            case "obtain_skill", "obtain_unique_skills" -> context.type() == StoryEventType.SKILL_OBTAINED;
            case "appraise_entity" -> context.type() == StoryEventType.APPRAISAL_USED;
            case "appraise_mythical_entity" -> context.type() == StoryEventType.APPRAISAL_USED && context.flag("mythical_entity");
            case "reveal_hidden_stat" -> context.type() == StoryEventType.HIDDEN_STAT_REVEALED;
            case "discover_god_class_skill" -> context.type() == StoryEventType.HIDDEN_STAT_REVEALED && context.flag("god_class_skill");
            case "detect_invisible_entity" -> context.type() == StoryEventType.INVISIBLE_ENTITY_DETECTED;
            case "discover_hidden_story" -> context.type() == StoryEventType.SKILL_USED && context.flag("hidden_story_discovered");
            case "gain_ep" -> context.type() == StoryEventType.EP_GAINED;
            case "reach_ep" -> context.type() == StoryEventType.EP_REACHED;
            case "gain_sponsor_favor", "reach_sponsor_favor" -> context.type() == StoryEventType.SPONSOR_FAVOR_GAINED;
            case "lose_sponsor_favor" -> context.type() == StoryEventType.SPONSOR_FAVOR_LOST;
            case "summon_sponsor" -> context.type() == StoryEventType.SPONSOR_SUMMONED;
            case "reject_sponsor" -> context.type() == StoryEventType.SPONSOR_REJECTED;
            case "host_scenario" -> context.type() == StoryEventType.SCENARIO_HOSTED;
            case "spend_probability" -> context.type() == StoryEventType.PROBABILITY_SPENT;
            case "evolve_race" -> context.type() == StoryEventType.RACE_EVOLVED;
            case "become_true_hero" -> context.type() == StoryEventType.TRUE_HERO_AWAKENED;
            case "become_true_demon_lord" -> context.type() == StoryEventType.TRUE_DEMON_LORD_AWAKENED;
            case "any_awakening" -> context.type() == StoryEventType.TRUE_HERO_AWAKENED || context.type() == StoryEventType.TRUE_DEMON_LORD_AWAKENED;
            case "place_blocks" -> context.type() == StoryEventType.BLOCK_PLACED;
            case "destroy_blocks" -> context.type() == StoryEventType.BLOCK_DESTROYED;
            case "craft_item", "craft_unique_items" -> context.type() == StoryEventType.ITEM_CRAFTED;
            case "travel_distance" -> context.type() == StoryEventType.DISTANCE_TRAVELED;
            case "survive_time" -> context.type() == StoryEventType.TIME_SURVIVED;
            case "regress" -> context.type() == StoryEventType.REGRESSION;
            case "accept_contract" -> context.type() == StoryEventType.CONTRACT_ACCEPTED;
            case "break_contract" -> context.type() == StoryEventType.CONTRACT_BROKEN;
            default -> false;
        };
        if (!generic) {
            return false;
        }
        JsonObject config = objective.config();
        // The entity and skill filters both compare against the same context.resourceId(), so an
        // event without a resource id fails either one.
        if (config.has("entity") && (context.resourceId() == null || !StoryEventDispatcher.matchesId(context.resourceId(), config.get("entity").getAsString()))) {
            return false;
        }
        if (config.has("skill") && (context.resourceId() == null || !StoryEventDispatcher.matchesId(context.resourceId(), config.get("skill").getAsString()))) {
            return false;
        }
        if (config.has("scenario") && !context.text("scenario").equalsIgnoreCase(config.get("scenario").getAsString())) {
            return false;
        }
        // gradePower gives -1 for null or unknown text, so an event with no grade fails any
        // minimum set to a known grade. For example, event grade "b" (3) fails a minimum of "a"
        // (4).
        if (config.has("minimum_grade") && StoryEventDispatcher.gradePower(context.grade()) < StoryEventDispatcher.gradePower(config.get("minimum_grade").getAsString())) {
            return false;
        }
        // This is an exact rank comparison, so aliases match each other: "history" equals
        // "historical", both rank 6.
        if (config.has("grade") && StoryEventDispatcher.gradePower(context.grade()) != StoryEventDispatcher.gradePower(config.get("grade").getAsString())) {
            return false;
        }
        // requiredFlag returns true when a check fails, so each of these calls is a rejection.
        if (StoryEventDispatcher.requiredFlag(config, "sponsor_only", context, "sponsor_scenario")) {
            return false;
        }
        if (StoryEventDispatcher.requiredFlag(config, "global_only", context, "global")) {
            return false;
        }
        if (StoryEventDispatcher.requiredFlag(config, "stayed_behind", context, "stayed_behind")) {
            return false;
        }
        if (StoryEventDispatcher.requiredFlag(config, "all_three_hands", context, "all_three_hands")) {
            return false;
        }
        if (StoryEventDispatcher.requiredFlag(config, "skill_bearing", context, "skill_bearing")) {
            return false;
        }
        if (StoryEventDispatcher.requiredFlag(config, "manifestation_only", context, "manifestation")) {
            return false;
        }
        // The target must be a LivingEntity whose max EP is strictly below the player's; equal EP
        // is rejected.
        if (config.has("weaker_only") && config.get("weaker_only").getAsBoolean() && (!(context.target() instanceof LivingEntity target) || EnergyHelper.getMaxEP(target) >= EnergyHelper.getMaxEP(player))) {
            return false;
        }
        if (type.equals("kill_while_low_hp")) {
            // Defaults to 0.2. Max health is floored at 1 to avoid dividing by zero. With 3/20 =
            // 0.15 the kill counts; with 5/20 = 0.25 it is rejected, since only ratios above the
            // limit fail.
            double limit = config.has("below_hp_percent") ? config.get("below_hp_percent").getAsDouble() : 0.2;
            if (player.getHealth() / Math.max(1.0f, player.getMaxHealth()) > limit) {
                return false;
            }
        }
        if (type.equals("kill_last_killer") && !context.flag("last_killer")) {
            return false;
        }
        if (config.has("requires_protecting_ally") && config.get("requires_protecting_ally").getAsBoolean() && !context.flag("protecting_ally")) {
            return false;
        }
        return true;
    }

    /**
     * True means the objective must be rejected: the config key is present and true, but the event
     * lacks the matching flag. A key set to false never rejects.
     */
    private static boolean requiredFlag(JsonObject config, String configKey, StoryEventContext context, String eventFlag) {
        return config.has(configKey) && config.get(configKey).getAsBoolean() && !context.flag(eventFlag);
    }

    /**
     * Measured types add the floored event value, with a minimum of 1; 7.9 adds 7, and 0.4 or a
     * negative value still adds 1. reach_ep and reach_sponsor_favor act as thresholds that add the
     * whole amount at once or nothing. All other types add floor(max(1, value)), so a value of 3.5
     * adds 3.
     */
    private static int progressAmount(StoryObjective objective, StoryEventContext context) {
        switch (objective.type()) {
            case "take_damage", "deal_damage", "deal_shp_damage", "heal_hp", "heal_shp", "protect_player", "gain_ep", "gain_sponsor_favor", "lose_sponsor_favor", "spend_probability", "travel_distance", "survive_time" -> {
                return Math.max(1, (int)Math.floor(Math.max(0.0, context.value())));
            }
            case "reach_ep" -> {
                // reach_ep compares the primary value, while reach_sponsor_favor uses
                // secondaryValue; both must be at least amount to count.
                return context.value() >= objective.amount() ? objective.amount() : 0;
            }
            case "reach_sponsor_favor" -> {
                return context.secondaryValue() >= objective.amount() ? objective.amount() : 0;
            }
        }
        return Math.max(1, (int)Math.floor(Math.max(1.0, context.value())));
    }

    /**
     * These types are counted by distinct keys even when the objective's unique setting is false.
     */
    private static boolean isImplicitUnique(String type) {
        return type.equals("appraise_entity") || type.equals("protect_unique_players") || type.equals("obtain_unique_skills") || type.equals("master_unique_skills") || type.equals("kill_unique_bosses") || type.equals("kill_unique_entity_types") || type.equals("craft_unique_items");
    }

    /**
     * Only consecutive_hits objectives with positive progress in unfinished stories are written,
     * each back to zero.
     */
    private static void resetConsecutiveHits(PlayerStoryData data) {
        for (StoryDefinition story : StoryRegistry.all()) {
            if (data.isCompleted(story.id())) continue;
            for (StoryObjective objective : story.objectives()) {
                if (!objective.type().equals("consecutive_hits") || data.objectiveProgress(story.id(), objective.key()) <= 0) continue;
                data.setObjectiveProgress(story.id(), objective.key(), 0);
            }
        }
    }

    private static int updateWindowedKills(PlayerStoryData data, StoryDefinition story, StoryObjective objective, StoryEventContext context) {
        // The counter keys come from the story path and the objective key, with unsafe characters
        // replaced. Story path "first_blood" and key "kills" give "Window_first_blood_kills", plus
        // the Tick and Count suffixes.
        String storyKey = "Window_" + StoryEventDispatcher.safe(story.id().getPath() + "_" + objective.key());
        long last = data.longCounter(storyKey + "Tick");
        int window = objective.config().has("window_ticks") ? objective.config().get("window_ticks").getAsInt() : 600;
        // The window defaults to 600 ticks. Kills at ticks 100 and 500 give count 2; a next kill
        // at 1200 is 700 ticks after the last one, more than 600, so the count restarts at 1.
        int count = context.gameTime() - last > window ? 0 : data.counter(storyKey + "Count");
        ++count;
        data.setCounter(storyKey + "Count", count);
        data.setLongCounter(storyKey + "Tick", context.gameTime());
        return data.setObjectiveProgress(story.id(), objective.key(), Math.min(objective.amount(), count));
    }

    private static void discoverIfVisible(ServerPlayer player, PlayerStoryData data, StoryDefinition story) {
        if (data.isDiscovered(story.id())) {
            return;
        }
        StoryProgress progress = data.progress(story);
        // Secret stories reveal themselves once three quarters of the required progress is reached.
        boolean secretReady = story.visibility() != StoryDefinition.Visibility.SECRET || progress.progress() * 4 >= progress.requiredProgress() * 3;
        // discover returns false when the story was already discovered, which stops the message
        // and rewards from running twice.
        if (!secretReady || !data.discover(story.id())) {
            return;
        }
        // Stories with VISIBLE visibility are marked discovered silently; any other visibility
        // gets the message and the collector rewards below.
        if (story.visibility() == StoryDefinition.Visibility.VISIBLE) {
            return;
        }
        player.sendSystemMessage(Component.literal("A forgotten fragment of your story has begun to take shape.").withStyle(ChatFormatting.DARK_PURPLE));
        // Each newly revealed story adds 1 to every discover_hidden_story objective in every
        // unfinished story. It then checks completion using the level's current game time, because
        // no event context is available here.
        for (StoryDefinition collector : StoryRegistry.all()) {
            if (data.isCompleted(collector.id())) continue;
            for (StoryObjective objective : collector.objectives()) {
                if (!objective.type().equals("discover_hidden_story")) continue;
                data.addObjectiveProgress(collector.id(), objective.key(), 1, objective.amount());
            }
            if (!StoryEventDispatcher.isComplete(data, collector) || !data.complete(collector.id(), player.level().getGameTime())) continue;
            StoryManager.onStoryCompleted(player, data, collector);
        }
    }

    private static void recordContributors(PlayerStoryData data, StoryDefinition story, StoryEventContext context) {
        // Credit goes to the event's explicit contributor, or else to the UUID of a player target;
        // events with neither record nothing.
        UUID owner = context.contributor();
        if (owner == null && context.target() instanceof ServerPlayer target) {
            owner = target.getUUID();
        }
        if (owner == null) {
            return;
        }
        for (GiantStoryDefinition giant : GiantStoryRegistry.all()) {
            // A giant receives the contributor when it lists this story as required, or when it
            // shares at least one category with the story.
            if (!giant.requiredStories().contains(story.id()) && Collections.disjoint(giant.categories(), story.categories())) continue;
            data.addContributor(giant.id(), owner);
        }
    }

    /**
     * Compares each objective's stored progress with its amount; a story with no objectives counts
     * as complete.
     */
    private static boolean isComplete(PlayerStoryData data, StoryDefinition story) {
        for (StoryObjective objective : story.objectives()) {
            if (data.objectiveProgress(story.id(), objective.key()) < objective.amount()) {
                return false;
            }
        }
        return true;
    }

    private static boolean matchesId(ResourceLocation actual, String wanted) {
        // An id containing ':' must match both namespace and path exactly. Text with no colon, or
        // text that fails to parse, is compared case-insensitively against the path only, so
        // "Zombie" matches "minecraft:zombie".
        ResourceLocation expected = wanted.indexOf(':') >= 0 ? ResourceLocation.tryParse(wanted) : null;
        if (expected != null) {
            return expected.equals(actual);
        }
        return actual.getPath().equalsIgnoreCase(wanted);
    }

    /**
     * Maps grade text, case-insensitively, to an ordered rank where aliases share a rank; null and
     * unknown text give -1.
     */
    private static int gradePower(String raw) {
        if (raw == null) {
            return -1;
        }
        return switch (raw.toLowerCase(Locale.ROOT)) {
            case "f" -> 0;
            case "d" -> 1;
            case "c" -> 2;
            case "b" -> 3;
            case "a" -> 4;
            case "s" -> 5;
            case "historical", "history" -> 6;
            case "narrative", "legendary" -> 7;
            case "myth", "mythical" -> 8;
            default -> -1;
        };
    }

    /**
     * Replaces every character outside ASCII letters, digits and underscore with '_', so "a/b-c"
     * becomes "a_b_c".
     */
    private static String safe(String value) {
        return value.replaceAll("[^A-Za-z0-9_]", "_");
    }

    /**
     * Prints the story id and the progress change as before/required -> after/required.
     */
    private static void debug(ServerPlayer player, ResourceLocation story, int before, int after, int required) {
        player.sendSystemMessage(Component.literal("[Story Debug] " + story + ": " + before + "/" + required + " -> " + after + "/" + required).withStyle(ChatFormatting.GRAY));
    }
}
