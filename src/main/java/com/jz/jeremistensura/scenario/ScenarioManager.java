/*
 * Stores each player's scenarios as an NBT list inside the player's persistent data and moves them
 * from OFFERED to ACTIVE to a terminal status. Commands load the list, change one entry and save
 * the whole list back. The hooks (tick, onKill, onDeath, recordFatalSurvival) go through update,
 * which runs a step on each active scenario, clears those whose progress reaches their amount and
 * saves only when a step reports a change. complete and fail apply the reward or penalty, message
 * the player, dispatch a story event and report to the sponsor. tick rebuilds the PROTECTED and
 * TARGETS sets once a second, and onDeath and isScenarioBoss read them between ticks.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.nebula.NebulaManager;
import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.jz.jeremistensura.story.StoryEffectManager;
import com.jz.jeremistensura.story.StoryEventContext;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;
import com.jz.jeremistensura.util.SponsorAbilityGrantHelper;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Personal scenarios of each Incarnation: offers, acceptance, progress, clear, failure and rewards, kept in the player's persisted data. */
public final class ScenarioManager {
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String DATA = "JeremisScenarios";
    /** Entity tag (persistent data boolean) marking a scenario boss. */
    public static final String BOSS_TAG = "JeremisScenarioBoss";
    private static final int KEEP_FINISHED = 20;
    /**
     * Last sampled position per player UUID, used by tick to measure horizontal travel between
     * one-second samples.
     */
    private static final Map<UUID, Vec3> LAST_POSITION = new HashMap<>();
    /** Entities guarded by PROTECTION and hunted by ASSASSINATION scenarios, refreshed every second. */
    private static final Set<UUID> PROTECTED = new HashSet<>(), TARGETS = new HashSet<>();

    private ScenarioManager() {}

    /** Scenario runtime start: the Scenario Shop reads its two config files. */
    public static void init() { ScenarioShop.load(); }

    public static List<Scenario> scenarios(ServerPlayer player) {
        List<Scenario> out = new ArrayList<>();
        // Missing compounds and lists read as empty, so a player with no data gets an empty list;
        // each call decodes new Scenario objects, and edits to them persist only through save.
        ListTag list = player.getPersistentData().getCompound(PLAYER_PERSISTED).getList(DATA, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) out.add(Scenario.load(list.getCompound(i), player.registryAccess()));
        return out;
    }

    /** Saves the list, keeping every open scenario and the latest finished ones. */
    public static void save(ServerPlayer player, List<Scenario> scenarios) {
        ListTag list = new ListTag();
        int finished = (int) scenarios.stream().filter(Scenario::terminal).count();
        // finished is tested before it is decremented, so only the last KEEP_FINISHED terminal
        // entries in list order survive. With 25 finished, the first five fail the test (counts 25
        // to 21) and the next twenty are kept; open scenarios are always kept.
        for (Scenario s : scenarios) if (!s.terminal() || finished-- <= KEEP_FINISHED) list.add(s.save(player.registryAccess()));
        CompoundTag root = player.getPersistentData();
        // Fetches or creates the outer compound and puts it back, so the list is stored even when
        // that compound did not exist yet.
        CompoundTag persisted = root.getCompound(PLAYER_PERSISTED);
        persisted.put(DATA, list);
        root.put(PLAYER_PERSISTED, persisted);
    }

    public static boolean hasActiveScenario(ServerPlayer player) { return scenarios(player).stream().anyMatch(s -> s.status == Scenario.Status.ACTIVE); }

    /**
     * True for entities marked with BOSS_TAG or named by an active ASSASSINATION scenario at the
     * last tick.
     */
    public static boolean isScenarioBoss(LivingEntity entity) {
        return entity.getPersistentData().getBoolean(BOSS_TAG) || TARGETS.contains(entity.getUUID());
    }

    /** Offered and active scenarios together. */
    public static int activeCount(ServerPlayer player) { return (int) scenarios(player).stream().filter(s -> !s.terminal()).count(); }

    /** One slot; Intermediate Dokkaebis take part in two, Semi-Advanced and higher in three. */
    public static int activeLimit(ServerPlayer player) {
        int grade = DokkaebiRace.maximumScenarioGrade(player);
        // Levels are ordinals from F 0 to S 6, so grade 4 (B) or higher gives 3 slots, 3 (C) gives
        // 2 and anything lower gives 1.
        return grade >= Scenario.Difficulty.B.level ? 3 : grade >= Scenario.Difficulty.C.level ? 2 : 1;
    }

    public static int listForIncarnation(ServerPlayer player) {
        // Only open scenarios are listed; the header reads like "[Scenarios] 2/3".
        List<Scenario> open = scenarios(player).stream().filter(s -> !s.terminal()).toList();
        if (open.isEmpty()) return fail(player, "You have no offered or active scenarios.");
        player.sendSystemMessage(Component.literal("[Scenarios] " + open.size() + "/" + activeLimit(player)).withStyle(ChatFormatting.AQUA));
        for (Scenario s : open) player.sendSystemMessage(Component.literal(line(s)).withStyle(s.status == Scenario.Status.OFFERED ? ChatFormatting.YELLOW : ChatFormatting.GREEN));
        return open.size();
    }

    public static int view(ServerPlayer player, String id) {
        Scenario s = find(scenarios(player), id);
        if (s == null) return fail(player, "No scenario matches '" + id + "'.");
        // The menu is opened by the full short id, not by the prefix that was typed.
        ScenarioTensuraMenus.openScenario(player, s.shortId());
        return 1;
    }

    public static int accept(ServerPlayer player, String id) {
        // Accepting needs the paid service; declining below does not.
        if (!PaidServiceManager.requireActive(player, "Scenarios")) return 0;
        List<Scenario> list = scenarios(player);
        Scenario s = find(list, id);
        if (s == null || s.status != Scenario.Status.OFFERED) return fail(player, "No offered scenario matches '" + id + "'.");
        // Hidden modifiers are rolled at acceptance, before the status becomes ACTIVE and before
        // the save, so they persist with the scenario.
        ScenarioModifier.assignHiddenModifiers(s, player.getRandom());
        s.status = Scenario.Status.ACTIVE;
        // The deadline is absolute game time of the player's level: accepted at 10000 with a
        // 6000-tick limit gives 16000, and no limit stores 0, which tick reads as no deadline.
        s.deadlineGameTime = s.timeLimitTicks > 0 ? player.level().getGameTime() + s.timeLimitTicks : 0L;
        save(player, list);
        player.sendSystemMessage(Component.literal("Scenario accepted: " + s.title() + ". " + objectiveText(s)).withStyle(ChatFormatting.GREEN));
        if (!s.modifiers.isBlank()) player.sendSystemMessage(Component.literal(StoryEffectManager.revealsHiddenScenarioInfo(player)
                ? "Hidden modifiers: " + ScenarioModifier.debugString(s) : "This scenario carries hidden modifiers.").withStyle(ChatFormatting.DARK_PURPLE));
        notifySponsor(player, s, player.getName().getString() + " accepted " + s.title() + ".");
        return 1;
    }

    public static int decline(ServerPlayer player, String id) {
        List<Scenario> list = scenarios(player);
        Scenario s = find(list, id);
        // Only OFFERED scenarios can be declined; an ACTIVE one is rejected with the same message.
        if (s == null || s.status != Scenario.Status.OFFERED) return fail(player, "No offered scenario matches '" + id + "'.");
        s.status = Scenario.Status.CANCELLED;
        save(player, list);
        player.sendSystemMessage(Component.literal("Declined " + s.title() + ".").withStyle(ChatFormatting.YELLOW));
        notifySponsor(player, s, player.getName().getString() + " declined " + s.title() + ".");
        return 1;
    }

    public static int listForSponsor(ServerPlayer sponsor, ServerPlayer target) {
        // Lists every scenario this sponsor issued, matched by sponsor UUID, with finished ones
        // shown in gray.
        List<Scenario> issued = scenarios(target).stream().filter(s -> sponsor.getUUID().equals(s.sponsor)).toList();
        if (issued.isEmpty()) return fail(sponsor, "You have issued no scenarios to " + target.getName().getString() + ".");
        for (Scenario s : issued) sponsor.sendSystemMessage(Component.literal(line(s)).withStyle(s.terminal() ? ChatFormatting.GRAY : ChatFormatting.AQUA));
        return issued.size();
    }

    public static int cancel(ServerPlayer sponsor, ServerPlayer target, String id) {
        List<Scenario> list = scenarios(target);
        Scenario s = find(list, id);
        // A sponsor can cancel only its own open scenarios; cancelling only sets the status and
        // applies no reward or penalty.
        if (s == null || s.terminal() || !sponsor.getUUID().equals(s.sponsor)) return fail(sponsor, "You have no open scenario '" + id + "' for that player.");
        s.status = Scenario.Status.CANCELLED;
        save(target, list);
        sponsor.sendSystemMessage(Component.literal("Cancelled " + s.title() + ".").withStyle(ChatFormatting.YELLOW));
        target.sendSystemMessage(Component.literal("Your Sponsor cancelled " + s.title() + ".").withStyle(ChatFormatting.YELLOW));
        return 1;
    }

    /** A fatal blow was survived: SURVIVAL scenarios count it. */
    public static void recordFatalSurvival(ServerPlayer player) {
        // The step returns true only for SURVIVAL, so other scenarios do not cause a save; update
        // then clears the scenario once progress reaches its amount.
        update(player, s -> { if (s.type == Scenario.Type.SURVIVAL) s.progress++; return s.type == Scenario.Type.SURVIVAL; });
    }

    /** Hook (server tick): progress of held items, travel and protection, hidden modifiers, deadlines. */
    public static void tick(MinecraftServer server) {
        // Once a second on the world's clock, which the modifiers and waves count in.
        if (server.overworld().getGameTime() % 20 != 0 || !PaidServiceManager.isActive(server)) return;
        // The sets are emptied and rebuilt below from each online player's active scenarios, so an
        // ended scenario or a departed player stops protecting or marking its entity within a
        // second.
        PROTECTED.clear();
        TARGETS.clear();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Vec3 last = LAST_POSITION.put(player.getUUID(), player.position());
            // Horizontal distance only, capped at 40 blocks per sample so a teleport counts at
            // most 40; a player's first sample counts 0. Moving 3 east and 4 north adds 5.
            double moved = last == null ? 0 : Math.min(40, Math.sqrt(Math.pow(player.getX() - last.x, 2) + Math.pow(player.getZ() - last.z, 2)));
            long now = player.level().getGameTime();
            // Seconds of grace converted to ticks; a deadline fails a scenario only after it has
            // been passed by this much.
            long grace = StoryEffectManager.scenarioFailureGraceSeconds(player) * 20L;
            update(player, s -> {
                ScenarioModifier.tick(player, s, now);
                switch (s.type) {
                    // Collection progress is recounted from the inventory each second rather than
                    // added to, so dropping items lowers it.
                    case COLLECTION -> s.progress = countItems(player, s.target);
                    case EXPLORATION -> s.progress += moved;
                    case PROTECTION -> {
                        // The early return skips the deadline check for a scenario that has just
                        // failed, and a fallen target is not added to PROTECTED.
                        if (fallen(server, s.trackedEntity)) { fail(player, s, "the protected target fell"); return true; }
                        PROTECTED.add(s.trackedEntity);
                    }
                    case ASSASSINATION -> { if (s.trackedEntity != null) TARGETS.add(s.trackedEntity); }
                    default -> { }
                }
                // A deadlineGameTime of 0 means no limit; with a deadline of 16000 and 5 seconds
                // of grace, the check fires from 16100 on.
                if (s.deadlineGameTime > 0 && now >= s.deadlineGameTime + grace) {
                    // Protection is cleared by outlasting the deadline, since update never clears
                    // PROTECTION on progress.
                    if (s.type == Scenario.Type.PROTECTION) complete(player, s); else fail(player, s, "the time limit ran out");
                }
                // Every active scenario reports a change, so any player with an active scenario
                // has the list saved every second.
                return true;
            });
        }
    }

    /** Hook (a living entity killed by a player): HUNT and ASSASSINATION progress. */
    public static void onKill(ServerPlayer killer, LivingEntity victim) {
        update(killer, s -> switch (s.type) {
            // Each matching kill adds one toward the amount.
            case HUNT -> { boolean hit = matches(s.target, victim); if (hit) s.progress++; yield hit; }
            // A kill of the tracked entity sets progress to the amount, so update clears the
            // scenario at once.
            case ASSASSINATION -> { boolean hit = victim.getUUID().equals(s.trackedEntity); if (hit) s.progress = s.amount; yield hit; }
            default -> false;
        });
    }

    /** Hook (a living entity died): a dying Incarnation spends a life; a protected target's death fails its protectors. */
    public static void onDeath(LivingEntity dead) {
        MinecraftServer server = dead.getServer();
        // Nothing is done for an entity that has no server.
        if (server == null) return;
        if (dead instanceof ServerPlayer player) update(player, s -> {
            // lives 0 means deaths are not counted, so those scenarios are left unchanged and
            // unsaved.
            if (s.lives <= 0) return false;
            // The life is spent before the test: with 1 life one death fails the scenario, and
            // with 3 the player is told 2 remain.
            if (--s.lives == 0) fail(player, s, "no lives remain");
            else player.sendSystemMessage(Component.literal(s.title() + ": " + s.lives + " li" + (s.lives == 1 ? "fe" : "ves") + " left.").withStyle(ChatFormatting.RED));
            return true;
        });
        // PROTECTED holds ids from the last tick, so only the death of one of those entities leads
        // to the scan of every online player below.
        if (!PROTECTED.contains(dead.getUUID())) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers())
            update(player, s -> { boolean hit = s.type == Scenario.Type.PROTECTION && dead.getUUID().equals(s.trackedEntity); if (hit) fail(player, s, "the protected target fell"); return hit; });
    }

    /**
     * A change to one scenario; returns whether the scenario was touched and the list must be
     * saved.
     */
    private interface Step { boolean apply(Scenario scenario); }

    /** Runs a step on every active scenario not run by its owner, clears finished objectives and saves if anything changed. */
    private static void update(ServerPlayer player, Step step) {
        List<Scenario> list = scenarios(player);
        boolean changed = false;
        for (Scenario s : list) {
            // Only ACTIVE non-SKILL_TRIAL scenarios are stepped, and one whose step returns false
            // skips the clear check.
            if (s.status != Scenario.Status.ACTIVE || s.type == Scenario.Type.SKILL_TRIAL || !step.apply(s)) continue;
            changed = true;
            // Status is checked again because the step may have failed or completed the scenario
            // already; PROTECTION is left out because it clears on its deadline.
            if (s.status == Scenario.Status.ACTIVE && s.type != Scenario.Type.PROTECTION && s.progress >= s.amount) complete(player, s);
        }
        // complete and fail change only the Scenario objects, so this save is what makes their new
        // status stick.
        if (changed) save(player, list);
    }

    private static void complete(ServerPlayer player, Scenario s) {
        s.status = Scenario.Status.COMPLETED;
        // Raises progress to at least the amount, so a PROTECTION clear with no counted progress
        // still shows a full bar.
        s.progress = Math.max(s.progress, s.amount);
        // The reward is granted before restore and the coin payout; its text ends with ", " so it
        // joins the coin count in the message.
        String reward = reward(player, s, StoryEffectManager.scenarioRewardMultiplier(player));
        restore(player);
        // Removes the effect only if that id is registered; otherwise nothing happens.
        BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.fromNamespaceAndPath("tensura", "magicule_poisoning")).ifPresent(player::removeEffect);
        int coins = CoinManager.scenarioReward(s.difficulty.name());
        CoinManager.add(player, coins);
        NebulaManager.onScenarioCompleted(player);
        // With an EP reward of 500, a multiplier of 1.5 and 12 coins paid, this reads "+750 EP, 12
        // Coins.".
        player.sendSystemMessage(Component.literal("[Scenario Cleared] " + s.title() + " — " + reward + coins + " Coins.").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SCENARIO_COMPLETED, player).grade(grade(s)).text("scenario", name(s))
                .flag("hidden_modifier", !s.modifiers.isBlank()).flag("sponsor_scenario", s.sponsor != null && !s.dokkaebiHosted).build());
        sponsorResult(player, s, true);
        HostingConfig.customResult(player, s.customName, true);
    }

    private static void fail(ServerPlayer player, Scenario s, String reason) {
        s.status = Scenario.Status.FAILED;
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        switch (s.penaltyType) {
            // penaltyId names a mob effect, and an unparsable or unregistered id falls back to
            // Weakness. The duration is penaltyAmount seconds in ticks (30 gives 600), or 1200
            // ticks when the amount is 0.
            case DEBUFF -> player.addEffect(new MobEffectInstance(Optional.ofNullable(ResourceLocation.tryParse(s.penaltyId)).flatMap(BuiltInRegistries.MOB_EFFECT::getHolder).<Holder<MobEffect>>map(h -> h).orElse(MobEffects.WEAKNESS),
                    (int) (s.penaltyAmount > 0 ? s.penaltyAmount * 20 : 1200), 0));
            // Losses are clamped at 0, so EP and magicules never go negative.
            case EP_LOSS -> existence.setEP(Math.max(0, existence.getEP() - s.penaltyAmount));
            case MP_LOSS -> existence.setMagicule(Math.max(0, existence.getMagicule() - s.penaltyAmount));
        }
        // Marked dirty for every penalty type, including DEBUFF, which does not touch existence.
        existence.markDirty();
        player.sendSystemMessage(Component.literal("[Scenario Failed] " + s.title() + ": " + reason + ".").withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SCENARIO_FAILED, player).grade(grade(s)).text("scenario", name(s))
                .flag("sponsor_scenario", s.sponsor != null && !s.dokkaebiHosted).build());
        sponsorResult(player, s, false);
        HostingConfig.customResult(player, s.customName, false);
    }

    private static String reward(ServerPlayer player, Scenario s, double multiplier) {
        // multiplier scales the saved amount, so 200 at 1.25 gives 250; the fraction is dropped
        // only in the text.
        double amount = s.rewardAmount * multiplier;
        return switch (s.rewardType) {
            case EP -> ScenarioStatRewardHelper.addExistencePoints(player, amount) ? "+" + (long) amount + " EP, " : "";
            case MP -> ScenarioStatRewardHelper.addToMaximum(player, "magicule", amount) ? "+" + (long) amount + " maximum MP, " : "";
            case ITEM -> {
                if (s.rewardStack.isEmpty()) yield "";
                ItemStack stack = s.rewardStack.copy();
                String text = stack.getCount() + "x " + stack.getHoverName().getString() + ", ";
                // When the inventory cannot take it all, what is left is dropped at the player's
                // feet; the text above was built first, so it shows the full count.
                if (!player.getInventory().add(stack)) player.drop(stack, false);
                yield text;
            }
            // rewardId is resolved to a skill and granted; an unknown id or a refused grant yields
            // no reward text.
            case PERMANENT_ABILITY -> SponsorAbilityGrantHelper.resolve(s.rewardId).filter(skill -> SponsorAbilityGrantHelper.grantPermanent(player, skill))
                    .map(skill -> skill + ", ").orElse("");
        };
    }

    /** Full HP, MP and Aura (a clear, or the Shop's Full Restoration). */
    static void restore(ServerPlayer player) {
        // Fills health, magicules and aura to their maximums.
        player.setHealth(player.getMaxHealth());
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        existence.setMagicule(EnergyHelper.getMaxMagicule(player));
        existence.setAura(EnergyHelper.getMaxAura(player));
        existence.markDirty();
    }

    /** Dokkaebi hosts count hosted results; player Constellations count quest results. */
    private static void sponsorResult(ServerPlayer player, Scenario s, boolean success) {
        // An offline sponsor receives nothing, neither the record nor the message.
        ServerPlayer sponsor = s.sponsor == null ? null : player.getServer().getPlayerList().getPlayer(s.sponsor);
        if (sponsor == null) return;
        // Dokkaebi-hosted results go to the host's hosted tally, with a story event on success.
        // For other sponsors who are not the player, a quest result is recorded, and EP rewards
        // add the unmultiplied rewardAmount to their total.
        if (s.dokkaebiHosted) {
            DokkaebiRace.recordHostedScenario(sponsor, player, success);
            if (success) StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SCENARIO_HOSTED, sponsor).grade(grade(s)).text("scenario", name(s)).build());
        } else if (sponsor != player) {
            ConstellationData.recordQuestResult(sponsor, success);
            if (success && s.rewardType == Scenario.RewardType.EP) ConstellationData.recordRewardedEp(sponsor, s.rewardAmount);
        }
        // A self-sponsored scenario sends no second message to the player.
        if (sponsor != player) sponsor.sendSystemMessage(Component.literal(player.getName().getString() + (success ? " cleared " : " failed ") + s.title() + ".")
                .withStyle(success ? ChatFormatting.GOLD : ChatFormatting.RED));
    }

    private static void notifySponsor(ServerPlayer player, Scenario s, String text) {
        ServerPlayer sponsor = s.sponsor == null ? null : player.getServer().getPlayerList().getPlayer(s.sponsor);
        if (sponsor != null && sponsor != player) sponsor.sendSystemMessage(Component.literal(text).withStyle(ChatFormatting.GRAY));
    }

    /** The one scenario whose id starts with the given text; ambiguous prefixes match nothing. */
    public static Scenario find(List<Scenario> scenarios, String id) {
        String wanted = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        // An empty id matches nothing; the prefix "3f" finds a scenario only if no other id starts
        // with it, and two hits return null.
        List<Scenario> hits = scenarios.stream().filter(s -> !wanted.isEmpty() && s.id.toString().startsWith(wanted)).toList();
        return hits.size() == 1 ? hits.get(0) : null;
    }

    public static String line(Scenario s) {
        return "[" + s.status + "] " + s.shortId() + " " + s.title() + " (" + s.difficulty.display() + ") " + progressText(s);
    }

    /**
     * Progress is capped for display, so 7 of 5 shows "5/5".
     */
    public static String progressText(Scenario s) { return fmtAmount(Math.min(s.progress, s.amount)) + "/" + fmtAmount(s.amount); }

    public static String objectiveText(Scenario s) {
        // who gets a leading space when present, so a HUNT for 5 "hostile" reads "Defeat 5 hostile
        // creatures.".
        String who = s.target == null || s.target.isBlank() ? "" : " " + s.target;
        return switch (s.type) {
            case HUNT -> "Defeat " + fmtAmount(s.amount) + who + (s.target.equals("hostile") ? " creatures." : ".");
            case COLLECTION -> "Hold " + fmtAmount(s.amount) + who + ".";
            case EXPLORATION -> "Travel " + fmtAmount(s.amount) + " blocks.";
            case SURVIVAL -> "Survive " + fmtAmount(s.amount) + " fatal blow(s).";
            case ASSASSINATION -> "Defeat" + who + ".";
            case PROTECTION -> "Keep" + who + " alive until the time limit ends.";
            case SKILL_TRIAL -> s.target + ".";
        };
    }

    /**
     * Whole minutes, then the leftover seconds: 3700 ticks is 185 seconds, shown as "3m 5s".
     */
    public static String timeText(Scenario s) { return s.timeLimitTicks <= 0 ? "None" : (s.timeLimitTicks / 1200) + "m " + (s.timeLimitTicks / 20 % 60) + "s"; }

    private static boolean matches(String target, LivingEntity victim) {
        if (target == null || target.isBlank() || target.equals("any")) return true;
        // Hostile means any Monster, or any other Mob that currently has an attack target.
        if (target.equals("hostile")) return victim instanceof Monster || victim instanceof Mob mob && mob.getTarget() != null;
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType());
        // Accepts the full id or only its path, so "zombie" and "minecraft:zombie" both match.
        return type != null && (type.toString().equals(target) || type.getPath().equals(target));
    }

    private static int countItems(ServerPlayer player, String item) {
        int count = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
            // Compares the full namespaced id string and sums the counts across all slots.
            if (!stack.isEmpty() && key != null && key.toString().equals(item)) count += stack.getCount();
        }
        return count;
    }

    static boolean alive(MinecraftServer server, UUID id) {
        // Returns false for an entity not loaded in any level.
        for (ServerLevel level : server.getAllLevels()) { Entity e = level.getEntity(id); if (e != null) return e.isAlive(); }
        return false;
    }

    /** True when the entity is loaded and dead, or no entity is tracked; an unloaded entity has not fallen. */
    private static boolean fallen(MinecraftServer server, UUID id) {
        // The first level that holds the entity decides.
        for (ServerLevel level : server.getAllLevels()) { Entity e = level.getEntity(id); if (e != null) return !e.isAlive(); }
        return id == null;
    }

    private static String grade(Scenario s) { return s.difficulty.name().toLowerCase(Locale.ROOT); }
    private static String name(Scenario s) { return s.customName == null || s.customName.isBlank() ? s.id.toString() : s.customName; }
    /**
     * Whole values print without decimals and others to one place: 3.0 gives "3" and 37.46 gives
     * "37.5".
     */
    public static String fmtAmount(double value) { return value == Math.rint(value) ? Long.toString((long) value) : String.format(Locale.ROOT, "%.1f", value); }

    /**
     * Returns 0 so command handlers can use it directly as their result.
     */
    private static int fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }
}
