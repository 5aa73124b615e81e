/*
 * Handles Story progress for server players: completing a Story grants its rewards, Giant Stories
 * are announced when their requirements are met, and equipment changes and awakenings finish after
 * a delay. Equip and remove requests are validated and then passed to begin. begin refuses during
 * combat, scenarios, a Domain clash or frozen time, otherwise it stores a Pending entry and slows
 * the player. tick applies the entry once its game time arrives, and onDamaged cancels any entry
 * that is not a formation. requestAwakening stores its formation entry directly and charges the
 * fragment cost only when the formation completes. LAST_COMBAT and PENDING hold game times of a
 * single server, so forServer empties both when a player's server changes.
 */
package com.jz.jeremistensura.story;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.domain.DomainManager;
import com.jz.jeremistensura.gui.StoryArchiveMenus;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.nebula.NebulaManager;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.jz.jeremistensura.skill.TemporalStasisManager;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/** Story completion, Giant Story formation and awakening, and the equipment rules (three safe seconds per change). */
public final class StoryManager {
    private StoryManager() {}

    /**
     * These are game ticks, and Minecraft runs 20 per second. A change takes 60 ticks (three
     * seconds), a formation takes 200 ticks (ten seconds), and combat blocks changes for 200
     * ticks.
     */
    private static final int CHANGE_TICKS = 60, FORMATION_TICKS = 200, COMBAT_TICKS = 200;
    /**
     * Stores the last game time each player was marked in combat; begin reads it.
     */
    private static final Map<UUID, Long> LAST_COMBAT = new HashMap<>();
    /**
     * Holds one entry per player; a newer request replaces the older one, including a formation
     * that is under way.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /**
     * The server whose game times the maps hold; forServer compares it by identity.
     */
    private static MinecraftServer runtimeServer;

    /** A pending equipment change (giant or ordinary Story, equip or remove) or a Giant Story formation. */
    private record Pending(ResourceLocation id, boolean giant, boolean equip, boolean formation, long readyAt) {}

    /**
     * Four minor slots, plus one for every 20 completed Stories (integer division). For example,
     * 19 completed gives 4 slots, 20 gives 5 and 45 gives 6.
     */
    public static int minorSlots(PlayerStoryData data) { return 4 + data.completedStories().size() / 20; }
    /**
     * Two Mythical slots, plus one for every 5 awakened Giant Stories. For example, 4 awakened
     * gives 2 slots and 5 gives 3.
     */
    public static int majorSlots(PlayerStoryData data) { return 2 + data.awakenedGiants().size() / 5; }

    public static void onStoryCompleted(ServerPlayer player, PlayerStoryData data, StoryDefinition story) {
        // Adds each category reward in the definition to the player's per-category totals.
        story.fragmentRewards().forEach(data::addCategoryFragments);
        if (story.titleReward() != null) data.grantTitle(story.titleReward());
        // Records one fragment of the completed Story under the player's UUID, with its grade and
        // categories.
        data.addStoryFragments(story.id(), player.getUUID(), story.grade(), story.categories(), 1, true);
        SkillAPI.getSkillsFrom(player).learnSkill(ModSkills.STORY_COLLECTION.get().createDefaultInstance(), Component.literal("Your first Story was written"));
        player.sendSystemMessage(Component.literal("Story completed: “" + story.name() + "” (" + story.grade().display() + ")")
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        // The title is granted above whenever one is set, but this message is sent only if the
        // title registry knows it.
        if (story.titleReward() != null) StoryTitleRegistry.get(story.titleReward()).ifPresent(title ->
                player.sendSystemMessage(Component.literal("Title earned: " + title.name()).withStyle(ChatFormatting.GOLD)));
        // Runs after every data change above, so the rebuilt effects include the new rewards.
        StoryEffectManager.reapply(player);
        NebulaManager.onStoryCompleted(player);
    }

    /** A Giant Story forms from required Stories, category history, its conditions and enough distinct contributors. */
    public static boolean isAvailable(ServerPlayer player, PlayerStoryData data, GiantStoryDefinition giant) {
        // Every required Story must be completed; an empty requirement list passes.
        if (!data.completedStories().containsAll(giant.requiredStories())) return false;
        for (Map.Entry<StoryCategory, Integer> need : giant.requiredCategoryCounts().entrySet()) {
            // Counts completed Stories that carry the category. An id missing from StoryRegistry
            // yields an empty Optional and adds nothing. For example, a need of COMBAT 3 against
            // two combat Stories counts 2, and 2 < 3 fails.
            long count = data.completedStories().stream().flatMap(id -> StoryRegistry.get(id).stream())
                    .filter(story -> story.categories().contains(need.getKey())).count();
            if (count < need.getValue()) return false;
        }
        // Each condition must reach its amount. reach_ep reads the current maximum EP, so it can
        // fall back below the amount later.
        for (StoryObjective condition : giant.conditions()) if (conditionValue(player, data, giant, condition) < condition.amount()) return false;
        return data.contributors(giant.id()) >= giant.minimumContributors();
    }

    /** A condition's progress; reach_ep is read from the player's current maximum EP. */
    public static double conditionValue(ServerPlayer player, PlayerStoryData data, GiantStoryDefinition giant, StoryObjective condition) {
        // Every type other than "reach_ep" reads stored progress, keyed by the Giant's id and the
        // condition's key.
        return condition.type().equals("reach_ep") ? EnergyHelper.getMaxEP(player) : data.objectiveProgress(giant.id(), condition.key());
    }

    /** Announces each Giant Story that has newly formed; awakening stays the player's choice. */
    public static void checkGiantAvailability(ServerPlayer player) {
        if (!FeatureConfig.giantStoriesEnabled()) return;
        PlayerStoryData data = PlayerStoryData.get(player);
        for (GiantStoryDefinition giant : GiantStoryRegistry.all()) {
            // discover is reached only for a Giant that is not awakened and is available. The
            // announcement is sent only when discover returns true.
            if (data.isGiantAwakened(giant.id()) || !isAvailable(player, data, giant) || !data.discover(giant.id())) continue;
            player.sendSystemMessage(Component.literal("The Giant Story “" + giant.name() + "” has formed. Awaken it from the Story Archive.")
                    .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD));
        }
    }

    /**
     * Goes through forServer, so stale times from another server are cleared before the new time
     * is stored.
     */
    public static void markCombat(ServerPlayer player) { forServer(player).put(player.getUUID(), player.level().getGameTime()); }

    /** Combat marks and pending changes hold game times of one server: another world (same session) starts afresh. */
    private static Map<UUID, Long> forServer(ServerPlayer player) {
        // On the first call runtimeServer is null, so this clears the two maps, which are still
        // empty, and records the server.
        if (player.getServer() != runtimeServer) {
            LAST_COMBAT.clear();
            PENDING.clear();
            runtimeServer = player.getServer();
        }
        return LAST_COMBAT;
    }

    /** Taking damage marks combat and interrupts a pending equipment change. */
    public static void onDamaged(ServerPlayer player) {
        // Combat is marked even when nothing is pending, so new requests are blocked for
        // COMBAT_TICKS.
        markCombat(player);
        Pending pending = PENDING.get(player.getUUID());
        // Damage never interrupts a formation.
        if (pending == null || pending.formation()) return;
        PENDING.remove(player.getUUID());
        fail(player, "Story equipment change interrupted by damage.");
    }

    /** Finishes a pending equipment change or formation once its time has passed. */
    public static void tick(ServerPlayer player) {
        // Called only for its reset, so entries from an earlier server are never read here.
        forServer(player);
        Pending pending = PENDING.get(player.getUUID());
        // For example, a change requested at game time 1000 gets readyAt 1060 and is applied on
        // the first tick at 1060 or later.
        if (pending == null || player.level().getGameTime() < pending.readyAt()) return;
        PENDING.remove(player.getUUID());
        PlayerStoryData data = PlayerStoryData.get(player);
        if (pending.formation()) {
            GiantStoryDefinition giant = GiantStoryRegistry.get(pending.id()).orElse(null);
            // The cost is checked again because fragments can be spent during the ten seconds. If
            // the Giant or the fragments are gone, nothing is paid.
            if (giant == null || missingCost(data, giant) != null) { fail(player, "The formation collapsed: its fragments are gone."); return; }
            // The cost is paid by adding the negative of each amount.
            giant.awakeningCost().forEach((category, amount) -> data.addCategoryFragments(category, -amount));
            awaken(player, data, giant);
        } else if (pending.giant()) {
            // Equipping replaces any equipped Giant; removing sets the slot to null.
            data.setEquippedGiant(pending.equip() ? pending.id() : null);
            player.sendSystemMessage(Component.literal(pending.equip() ? "Giant Story equipped." : "Giant Story removed.").withStyle(ChatFormatting.LIGHT_PURPLE));
        } else {
            // A Mythical grade selects the major slots, as in the request. An id unknown to
            // StoryRegistry falls back to minor.
            boolean major = StoryRegistry.get(pending.id()).map(story -> story.grade() == StoryGrade.MYTHICAL).orElse(false);
            data.setEquipped(pending.id(), major, pending.equip());
            player.sendSystemMessage(Component.literal(pending.equip() ? "Story equipped." : "Story removed.").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        // Reached only when a change or formation succeeds; the failed formation returned above.
        StoryEffectManager.reapply(player);
        // If the Story list menu is open, it is reopened with its context so it shows the new
        // state.
        if (player.containerMenu instanceof TensuraListMenu menu && menu.kind() == TensuraListMenu.Kind.STORY) StoryArchiveMenus.open(player, menu.context());
    }

    public static boolean requestStoryEquipment(ServerPlayer player, ResourceLocation id, boolean equip) {
        StoryDefinition story = StoryRegistry.get(id).orElse(null);
        if (story == null) return fail(player, "Unknown Story.");
        PlayerStoryData data = PlayerStoryData.get(player);
        boolean major = story.grade() == StoryGrade.MYTHICAL;
        // Mythical Stories use the major slots and every other grade uses the minor slots.
        var slots = major ? data.equippedMajor() : data.equippedMinor();
        // Comparing equip with contains refuses equipping an equipped Story and removing one that
        // is not equipped.
        if (equip == slots.contains(id)) return fail(player, equip ? "That Story is already equipped." : "That Story is not equipped.");
        // Equipping needs a completed Story or at least one fragment of it; removing checks
        // neither.
        if (equip && !data.isCompleted(id) && data.fragmentCount(id) <= 0) return fail(player, "You hold neither that Story nor a fragment of it.");
        // For example, with 10 completed Stories there are 4 minor slots, so a fifth minor Story
        // is refused because 4 >= 4.
        if (equip && slots.size() >= (major ? majorSlots(data) : minorSlots(data))) return fail(player, "No free " + (major ? "Mythical" : "minor") + " Story slot.");
        // The situation checks in begin run only after every check above has passed.
        return begin(player, new Pending(id, false, equip, false, player.level().getGameTime() + CHANGE_TICKS));
    }

    public static boolean requestGiantEquipment(ServerPlayer player, ResourceLocation id, boolean equip) {
        if (!FeatureConfig.giantStoriesEnabled()) return fail(player, "Giant Stories are disabled by server config.");
        PlayerStoryData data = PlayerStoryData.get(player);
        // An unknown id and an unawakened Giant get the same refusal.
        if (GiantStoryRegistry.get(id).isEmpty() || !data.isGiantAwakened(id)) return fail(player, "You have not awakened that Giant Story.");
        // equippedGiant may be null, and id.equals(null) is false, so removing when nothing is
        // equipped is refused.
        if (equip == id.equals(data.equippedGiant())) return fail(player, equip ? "That Giant Story is already equipped." : "That Giant Story is not equipped.");
        return begin(player, new Pending(id, true, equip, false, player.level().getGameTime() + CHANGE_TICKS));
    }

    public static boolean requestTitle(ServerPlayer player, ResourceLocation title) {
        boolean shown = StoryTitleManager.display(player, title);
        // A null title that display accepts shows the hidden message.
        player.sendSystemMessage(shown ? Component.literal(title == null ? "Title hidden." : "Title displayed.").withStyle(ChatFormatting.GOLD)
                : Component.literal("You cannot display that title.").withStyle(ChatFormatting.RED));
        return shown;
    }

    /** Starts the ten-second formation of an available Giant Story; its category fragments are paid when it completes. */
    public static boolean requestAwakening(ServerPlayer player, ResourceLocation id) {
        if (!FeatureConfig.giantStoriesEnabled()) return fail(player, "Giant Stories are disabled by server config.");
        GiantStoryDefinition giant = GiantStoryRegistry.get(id).orElse(null);
        if (giant == null) return fail(player, "Unknown Giant Story.");
        PlayerStoryData data = PlayerStoryData.get(player);
        if (data.isGiantAwakened(id)) return fail(player, "That Giant Story is already awakened.");
        if (!isAvailable(player, data, giant)) return fail(player, "“" + giant.name() + "” has not formed yet.");
        String missing = missingCost(data, giant);
        if (missing != null) return fail(player, "Awakening requires " + missing + ".");
        // Stored without begin, so the combat, scenario, Domain and frozen-time checks and the
        // slowness do not apply. The entry replaces any pending equipment change.
        PENDING.put(player.getUUID(), new Pending(id, true, true, true, player.level().getGameTime() + FORMATION_TICKS));
        player.sendSystemMessage(Component.literal("The formation of “" + giant.name() + "” begins. Ten seconds remain.").withStyle(ChatFormatting.DARK_PURPLE));
        return true;
    }

    /** Awakens a Giant Story at once, without cost or formation. */
    public static boolean adminAwaken(ServerPlayer player, ResourceLocation id) {
        // Skips the config switch, availability, cost and the already-awakened check.
        GiantStoryDefinition giant = GiantStoryRegistry.get(id).orElse(null);
        if (giant != null) awaken(player, PlayerStoryData.get(player), giant);
        return giant != null;
    }

    private static void awaken(ServerPlayer player, PlayerStoryData data, GiantStoryDefinition giant) {
        data.awakenGiant(giant.id(), player.level().getGameTime());
        Component line = Component.literal("The Giant Story “" + giant.name() + "” has awakened in " + player.getGameProfile().getName() + ".")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
        // When the Giant's global formation flag is set the line goes to every online player,
        // otherwise only to this player.
        if (giant.globalScenarioFormation()) player.getServer().getPlayerList().broadcastSystemMessage(line, false);
        else player.sendSystemMessage(line);
    }

    private static String missingCost(PlayerStoryData data, GiantStoryDefinition giant) {
        for (Map.Entry<StoryCategory, Integer> cost : giant.awakeningCost().entrySet()) {
            // Returns the first shortfall in the cost map's iteration order. For example, a COMBAT
            // cost of 50 with 30 held gives "50 Combat fragment power". A null result means the
            // cost can be paid.
            if (data.categoryFragments(cost.getKey()) < cost.getValue()) return cost.getValue() + " " + cost.getKey().display() + " fragment power";
        }
        return null;
    }

    private static boolean begin(ServerPlayer player, Pending pending) {
        Long combat = forServer(player).get(player.getUUID());
        // Only the first matching reason is reported, checked in this order. For example, combat
        // marked at 1000 blocks a request at 1150 (150 < 200) but not one at 1200.
        String blocked = combat != null && player.level().getGameTime() - combat < COMBAT_TICKS ? "in combat"
                : ScenarioManager.hasActiveScenario(player) || WorldScenarioManager.isActiveParticipant(player) ? "during a scenario"
                : DomainManager.isInClash(player) ? "inside a Domain"
                : TemporalStasisManager.isFrozen(player) ? "in frozen time" : null;
        if (blocked != null) return fail(player, "Story equipment cannot change " + blocked + ".");
        PENDING.put(player.getUUID(), pending);
        // Slowness for the same 60 ticks; amplifier 1 is level II.
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, CHANGE_TICKS, 1));
        player.sendSystemMessage(Component.literal("Rewriting your Story equipment: three safe seconds.").withStyle(ChatFormatting.GRAY));
        return true;
    }

    /**
     * Always returns false, so callers can return its result directly as a refusal.
     */
    public static boolean fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return false;
    }
}
