/*
 * Turns a player's equipped stories, awakened giant story and displayed title into gameplay
 * effects. activeEffects gathers the matching effect definitions and weights them. bonus folds
 * them by each one's stacking rule into one capped fraction, which the public getters, attribute
 * modifiers, damage and healing hooks and skill event listeners then use. init must run once to
 * register the listeners, and reapply or clear keep the attribute modifiers in line with the
 * current bonuses. Copied-skill refunds are static state keyed by player UUID: they are queued
 * when a skill activates and settled by tickSpecialEffects, which must be called every tick.
 */
package com.jz.jeremistensura.story;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.StoryConfig;
import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.WorldScenarioManager;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Holds only static members; the private constructor keeps it from being created.
 */
public final class StoryEffectManager {
    /**
     * Makes init idempotent. Registering the listeners twice would roll the extra cooldown step
     * twice and add the acquisition bonus twice.
     */
    private static boolean initialized;

    private StoryEffectManager() {
    }

    /**
     * Holds at most one pending refund per player, so a second activation before settlement
     * replaces the first. The map is emptied whenever a different server instance is seen.
     */
    private static final Map<UUID, PendingRefund> COPIED_SKILL_REFUNDS = new HashMap<>();
    /**
     * Compared by identity in ensureRuntimeServer to detect that the server instance has changed.
     */
    private static MinecraftServer activeRuntimeServer;
    /**
     * Fixed modifier ids let apply find and replace the modifier it added earlier, so repeated
     * reapply calls never stack modifiers.
     */
    private static final ResourceLocation MAX_HP = id("story_max_hp");
    private static final ResourceLocation MAX_SHP = id("story_max_shp");
    private static final ResourceLocation MOVE_SPEED = id("story_movement_speed");
    private static final ResourceLocation ATTACK_SPEED = id("story_attack_speed");
    private static final ResourceLocation MP_REGEN = id("story_mp_regeneration");
    private static final ResourceLocation AURA_REGEN = id("story_aura_regeneration");
    private static final ResourceLocation MASTERY_GAIN = id("story_mastery_gain");

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        // Speeds cooldowns by sometimes taking one extra tick off. With reduction r the chance is
        // r/(1-r): r = 0.25 gives 0.333, so about 1.333 steps per tick, and the cooldown lasts
        // 0.75 of its time. From r = 0.5 the chance is 1, so cooldowns never run faster than
        // double. The 0.01 floor keeps the division finite as r nears 1.
        SkillEvents.SKILL_UPDATE_COOLDOWN.register((instance, entity, message, current, cooldown) -> {
            if (!(entity instanceof ServerPlayer player) || cooldown == null || cooldown.isEmpty() || current <= 0) {
                return EventResult.pass();
            }
            double reduction = cooldownReduction(player);
            if (reduction <= 0) {
                return EventResult.pass();
            }
            double extraStepChance = Math.min(1, reduction / Math.max(0.01, 1 - reduction));
            if (player.getRandom().nextDouble() < extraStepChance) {
                cooldown.set(Math.max(0, cooldown.get() - 1));
            }
            return EventResult.pass();
        });
        // Scales gain only while mastery is negative, that is still being learned, and rising.
        // Example: before -10, after -8, multiplier 1.5 gives bonus 0.5, so progress becomes -8 +
        // 2 * 0.5 = -7.
        TensuraSkillEvents.SKILL_LEARNING.register((instance, entity, message, learning, progress) -> {
            if (!(entity instanceof ServerPlayer player) || progress == null || progress.isEmpty()) {
                return EventResult.pass();
            }
            double before = instance.getMastery();
            double after = progress.get();
            if (before < 0 && after > before) {
                double bonus = Math.max(0.0, skillAcquisitionMultiplier(player) - 1);
                if (bonus > 0) {
                    progress.set(after + (after - before) * bonus);
                }
            }
            return EventResult.pass();
        });
        // Stores a removed temporary skill as NBT, but only when the player has a
        // restore_lost_copied_skill effect. tickSpecialEffects can later give it back.
        SkillEvents.REMOVE_SKILL.register((instance, entity, message) -> {
            if (entity instanceof ServerPlayer player
                    && instance.isTemporarySkill()
                    && rawValue(player, "restore_lost_copied_skill") > 0) {
                PlayerStoryData data = PlayerStoryData.get(player);
                data.rememberLostCopiedSkill(instance.toNBT());
                data.save();
            }
            return EventResult.pass();
        });
        // Handles only activations where current is 0, on temporary skills, when the cost
        // multiplier gives a real discount (below 0.999).
        SkillEvents.ACTIVATE_SKILL.register((selected, entity, current, message) -> {
            if (!(entity instanceof ServerPlayer player)
                    || selected == null
                    || selected.isEmpty()
                    || current != 0) {
                return EventResult.pass();
            }
            ManasSkillInstance instance = selected.get();
            double multiplier = copiedSkillCostMultiplier(player);
            if (!instance.isTemporarySkill() || multiplier >= 0.999) {
                return EventResult.pass();
            }
            if (!(instance.getSkill() instanceof Skill skill)) {
                return EventResult.pass();
            }

            // The refund is cost times (1 - multiplier). A cost of 100 with multiplier 0.7 queues
            // a refund of up to 30.
            double cost = Math.max(0.0, skill.getMagiculeCost(player, instance, message));
            if (cost <= 0) {
                return EventResult.pass();
            }
            // Called before the put so that a refund queued on a new server is not wiped by the
            // next tick's server check.
            ensureRuntimeServer(player.getServer());
            // The refund is settled on the next tick, against what the skill actually spent.
            double before = TensuraStorages.getExistenceFrom(player).getMagicule();
            COPIED_SKILL_REFUNDS.put(
                    player.getUUID(),
                    new PendingRefund(player.level().getGameTime() + 1L, before, cost * (1 - multiplier))
            );
            return EventResult.pass();
        });
    }

    /**
     * A null server changes nothing. A new server instance drops every pending refund from the
     * previous one before it is tracked.
     */
    private static void ensureRuntimeServer(MinecraftServer server) {
        if (server == null || activeRuntimeServer == server) {
            return;
        }
        COPIED_SKILL_REFUNDS.clear();
        activeRuntimeServer = server;
    }

    /**
     * Drops the player's pending refund without paying it.
     */
    public static void clearTransient(ServerPlayer player) {
        if (player == null) {
            return;
        }
        ensureRuntimeServer(player.getServer());
        COPIED_SKILL_REFUNDS.remove(player.getUUID());
    }

    /**
     * Replaces each story modifier with the current bonus as ADD_MULTIPLIED_TOTAL, so the final
     * value is scaled by 1 + bonus. A max_hp bonus of 0.2 turns 20 health into 24.
     */
    public static void reapply(ServerPlayer player) {
        if (player == null) {
            return;
        }
        apply(player.getAttribute(Attributes.MAX_HEALTH), MAX_HP, bonus(player, "max_hp_multiplier"));
        apply(player.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH), MAX_SHP, bonus(player, "max_shp_multiplier"));
        apply(player.getAttribute(Attributes.MOVEMENT_SPEED), MOVE_SPEED, bonus(player, "movement_speed_multiplier"));
        apply(player.getAttribute(Attributes.ATTACK_SPEED), ATTACK_SPEED, bonus(player, "attack_speed_multiplier"));
        apply(player.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER), MP_REGEN, bonus(player, "mp_regeneration_multiplier"));
        apply(player.getAttribute(TensuraAttributes.AURA_REGENERATION_MULTIPLIER), AURA_REGEN, bonus(player, "aura_regeneration_multiplier"));
        apply(player.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN), MASTERY_GAIN, bonus(player, "mastery_gain_multiplier"));
        // Max health may have just dropped, so current health is clamped to it.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    /**
     * Removes all seven story modifiers. The effects come back on the next reapply.
     */
    public static void clear(ServerPlayer player) {
        if (player == null) {
            return;
        }
        remove(player.getAttribute(Attributes.MAX_HEALTH), MAX_HP);
        remove(player.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH), MAX_SHP);
        remove(player.getAttribute(Attributes.MOVEMENT_SPEED), MOVE_SPEED);
        remove(player.getAttribute(Attributes.ATTACK_SPEED), ATTACK_SPEED);
        remove(player.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER), MP_REGEN);
        remove(player.getAttribute(TensuraAttributes.AURA_REGENERATION_MULTIPLIER), AURA_REGEN);
        remove(player.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN), MASTERY_GAIN);
    }

    /**
     * Multiplies in order: general bonus, solo-scenario bonus, boss or manifestation bonus, then
     * per-entity-type bonuses, and then the defender's capped reduction. Example: 10 damage, +0.2
     * general, +0.5 boss and 0.3 reduction gives 10 * 1.2 * 1.5 * 0.7 = 12.6. When attacker is not
     * null, target must not be null.
     */
    public static float modifyDamage(ServerPlayer attacker, LivingEntity target, float amount) {
        double changed = Math.max(0.0, amount);
        if (attacker != null) {
            changed *= 1 + bonus(attacker, "damage_multiplier");
            if (isAloneInScenario(attacker)) {
                changed *= 1 + bonus(attacker, "scenario_solo_damage_multiplier");
            }
            // Any target with at least 100 max health counts as a boss here, besides
            // manifestations and scenario bosses.
            if (target.getMaxHealth() >= 100.0F
                    || ManifestationManager.isManifestation(target)
                    || ScenarioManager.isScenarioBoss(target)
                    || WorldScenarioManager.isScenarioBoss(target)) {
                changed *= 1 + bonus(attacker, "damage_against_boss_or_manifestation");
            }
            ResourceLocation targetId = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
            // The entity value matches either the full id or the path alone. Each matching effect
            // multiplies in on its own, outside bonus(), so stacking rules and type caps do not
            // apply to it.
            for (WeightedEffect effect : activeEffects(attacker, "damage_against_entity_type")) {
                String wanted = StoryDefinition.string(effect.effect().config(), "entity", "");
                if (targetId != null
                        && (wanted.equals(targetId.toString()) || wanted.equals(targetId.getPath()))) {
                    changed *= 1 + interpreted(effect.effect()) * effect.weight();
                }
            }
        }
        // The defender's own reduction and the best nearby ally reduction are added and then
        // capped together. 0.3 plus 0.2 with a cap of 0.4 leaves 60% of the damage.
        if (target instanceof ServerPlayer defender) {
            double reduction = bonus(defender, "damage_reduction")
                    + nearbyAllyReduction(defender, attacker);
            changed *= 1 - Math.min(StoryConfig.damageReductionCap(), reduction);
        }
        return (float) Math.max(0.0, changed);
    }

    public static float modifyHealing(ServerPlayer player, float amount) {
        return (float) Math.max(0.0, amount * (1 + bonus(player, "healing_received_multiplier")));
    }

    /**
     * The heal is a fraction of the final damage, limited by the registry cap (0.25 if none is
     * set). 20 damage at ratio 0.1 heals 2.
     */
    public static void applyLifeSteal(ServerPlayer attacker, float finalDamage) {
        if (attacker == null || finalDamage <= 0 || !attacker.isAlive()) {
            return;
        }
        double ratio = Math.min(
                StoryEffectRegistry.cap("life_steal", 0.25),
                bonus(attacker, "life_steal")
        );
        if (ratio <= 0) {
            return;
        }
        attacker.heal((float) Math.max(0.0, finalDamage * ratio));
    }

    public static float modifyHealingDone(ServerPlayer healer, float amount) {
        return (float) Math.max(0.0, amount * (1 + bonus(healer, "healing_done_multiplier")));
    }

    /**
     * Returns a fraction, not a factor: 0.15 means 15% more EP.
     */
    public static double epGainBonus(ServerPlayer player) {
        return Math.min(StoryConfig.epGainCap(), bonus(player, "ep_gain_multiplier"));
    }

    /**
     * Uses the higher of the player's own bonus and that of any story ally within 64 blocks who is
     * also in a scenario. Own 0.1 with an ally's 0.3 returns 1.3.
     */
    public static double scenarioRewardMultiplier(ServerPlayer player) {
        double value = bonus(player, "scenario_reward_multiplier");
        if (ScenarioManager.hasActiveScenario(player)
                || WorldScenarioManager.isActiveParticipant(player)) {
            for (ServerPlayer ally : player.serverLevel().players()) {
                if (ally == player
                        || ally.distanceToSqr(player) > 64 * 64
                        || (!ScenarioManager.hasActiveScenario(ally)
                        && !WorldScenarioManager.isActiveParticipant(ally))
                        || !isStoryAlly(player, ally)) {
                    continue;
                }
                value = Math.max(value, bonus(ally, "scenario_reward_multiplier"));
            }
        }
        return 1 + value;
    }

    public static double sponsorFavorMultiplier(ServerPlayer player) {
        return 1 + bonus(player, "sponsor_favor_multiplier");
    }

    /**
     * Turns a bonus into a cost factor that never drops below 0.05. A bonus of 0.3 gives 0.7.
     */
    public static double probabilityCostMultiplier(ServerPlayer player) {
        return Math.max(0.05, 1 - bonus(player, "probability_cost_multiplier"));
    }

    /**
     * The ACTIVATE_SKILL listener uses this. Only values below 0.999 lead to a refund.
     */
    public static double copiedSkillCostMultiplier(ServerPlayer player) {
        return Math.max(0.05, 1 - bonus(player, "copied_skill_cost_multiplier"));
    }

    public static double skillAcquisitionMultiplier(ServerPlayer player) {
        return 1 + bonus(player, "skill_acquisition_multiplier");
    }

    public static double summonStatMultiplier(ServerPlayer player) {
        return 1 + bonus(player, "summon_stat_multiplier");
    }

    public static double appraisalRangeMultiplier(ServerPlayer player) {
        return 1 + bonus(player, "appraisal_range_multiplier");
    }

    /**
     * A reduction of 1 or more makes barrier damage zero.
     */
    public static double domainBarrierDamageMultiplier(ServerPlayer player) {
        return Math.max(0.0, 1 - bonus(player, "domain_barrier_damage_reduction"));
    }

    /**
     * Uses rawValue, so the values are summed without interpretation or caps, then rounded and
     * floored at zero.
     */
    public static int scenarioFailureGraceSeconds(ServerPlayer player) {
        return (int) Math.round(Math.max(
                0.0,
                rawValue(player, "scenario_failure_grace_seconds")
        ));
    }

    public static double cooldownReduction(ServerPlayer player) {
        return Math.min(StoryConfig.cooldownReductionCap(), bonus(player, "cooldown_reduction"));
    }

    public static boolean showsGiantStoryGrade(ServerPlayer player) {
        return rawValue(player, "show_giant_story_grade") > 0;
    }

    public static boolean revealsHiddenScenarioInfo(ServerPlayer player) {
        return rawValue(player, "reveal_hidden_scenario_info") > 0;
    }

    /**
     * Tries the effects in activeEffects order and fires the first one whose cooldown has expired.
     * It sets and saves the cooldown first (24000 ticks unless set otherwise), then sets health to
     * a share of max health, at least 1. Max health 40 at 0.01 gives 0.4, raised to 1.0.
     */
    public static boolean tryFatalSurvival(ServerPlayer player) {
        List<WeightedEffect> effects = activeEffects(player, "fatal_survival");
        if (effects.isEmpty()) {
            return false;
        }
        long now = player.level().getGameTime();
        PlayerStoryData data = PlayerStoryData.get(player);
        for (WeightedEffect weighted : effects) {
            StoryEffectDefinition effect = weighted.effect();
            // The key comes from the source id, so several fatal_survival effects from one story
            // share a single cooldown.
            String cooldownKey = "Fatal_" + weighted.source().getNamespace()
                    + "_" + weighted.source().getPath();
            if (data.cooldown(cooldownKey) > now) {
                continue;
            }
            int cooldown = intValue(effect.config(), "cooldown", 24000);
            double remaining = decimalValue(effect.config(), "remaining_hp_percent", 0.01);
            data.setCooldown(cooldownKey, now + Math.max(1, cooldown));
            data.save();
            player.setHealth(Math.max(1.0F, (float) (player.getMaxHealth() * Math.max(0.0, remaining))));
            return true;
        }
        return false;
    }

    /**
     * Restores a fraction of max magicule, capped at max. Max 1000, current 200 and restore 0.25
     * give 450.
     */
    public static void onFatalSurvival(ServerPlayer player) {
        double mpRestore = bonus(player, "mp_restore_on_fatal_survival");
        if (mpRestore > 0) {
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            existence.setMagicule(Math.min(
                    EnergyHelper.getMaxMagicule(player),
                    existence.getMagicule() + EnergyHelper.getMaxMagicule(player) * mpRestore
            ));
            existence.markDirty();
        }
        applyConfiguredBuffs(player, "temporary_buff_on_fatal_survival");
    }

    public static void onKill(ServerPlayer player) {
        applyConfiguredBuffs(player, "temporary_buff_on_kill");
    }

    /**
     * Max health is floored at 1 to keep the ratio finite. Each call at or below 20% health
     * applies the buffs again.
     */
    public static void tickLowHealth(ServerPlayer player) {
        if (player.getHealth() / Math.max(1.0F, player.getMaxHealth()) <= 0.20F) {
            applyConfiguredBuffs(player, "temporary_buff_on_low_hp");
        }
    }

    /**
     * Pays a queued refund only up to the magicule that actually fell since activation. Before
     * 500, now 400 and refund 30 pays 30; now 490 pays only 10; no drop pays nothing. Any
     * non-finite value cancels the refund.
     */
    public static void tickSpecialEffects(ServerPlayer player) {
        if (player == null || player.getServer() == null) {
            return;
        }
        ensureRuntimeServer(player.getServer());
        PendingRefund pending = COPIED_SKILL_REFUNDS.get(player.getUUID());
        long now = player.level().getGameTime();
        if (pending != null && now >= pending.readyAt()) {
            // Removing the entry before paying means each refund is settled exactly once.
            COPIED_SKILL_REFUNDS.remove(player.getUUID());
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            double current = existence.getMagicule();
            double spent = Double.isFinite(current) && Double.isFinite(pending.magiculeBefore())
                    ? Math.max(0.0, pending.magiculeBefore() - current)
                    : 0.0;
            double refund = Double.isFinite(pending.refund())
                    ? Math.min(spent, Math.max(0.0, pending.refund()))
                    : 0.0;
            if (refund > 0) {
                existence.setMagicule(Math.min(
                        EnergyHelper.getMaxMagicule(player),
                        existence.getMagicule() + refund
                ));
                existence.markDirty();
            }
        }
        // Gives back a saved copied skill when a restore effect is active and the cooldown has
        // passed. If the player already has that skill, the saved copy is kept for later.
        List<WeightedEffect> restore = activeEffects(player, "restore_lost_copied_skill");
        if (restore.isEmpty()) {
            return;
        }
        PlayerStoryData data = PlayerStoryData.get(player);
        CompoundTag saved = data.lostCopiedSkill();
        if (saved.isEmpty() || data.cooldown("RestoreLostCopy") > now) {
            return;
        }
        try {
            ManasSkillInstance copy = ManasSkillInstance.fromNBT(saved);
            ResourceLocation id = copy.getSkillId();
            if (id == null || SkillAPI.getSkillsFrom(player).getSkill(id).isPresent()) {
                return;
            }
            // Only the first restore effect sets the duration (1200 ticks unless set) and the
            // cooldown after success (72000).
            StoryEffectDefinition effect = restore.getFirst().effect();
            copy.setRemoveTime(intValue(effect.config(), "duration", 1200));
            // If learning fails, the saved copy stays and is tried again on the next tick.
            if (SkillAPI.getSkillsFrom(player).learnSkill(copy,
                    Component.literal("Giant Story: restored copy"))) {
                data.clearLostCopiedSkill();
                data.setCooldown("RestoreLostCopy",
                        now + intValue(effect.config(), "cooldown", 72000));
                data.save();
            }
        } catch (RuntimeException ignored) {
            // A saved tag that cannot be rebuilt is thrown away, so it is not retried every tick.
            data.clearLostCopiedSkill();
            data.save();
        }
    }

    /**
     * Each value is interpreted and then weighted. ADDITIVE values add up; NON_STACKING counts
     * only the first in list order; MULTIPLICATIVE values combine as a product minus 1;
     * HIGHEST_ONLY adds the largest (floored at 0); LOWEST_ONLY adds the smallest. Example:
     * additive 0.1 + 0.2, multiplicative 0.1 and 0.1, and highest 0.3 and 0.5 give 0.3 + 0.21 +
     * 0.5 = 1.01, then clamped to [0, cap].
     */
    public static double bonus(ServerPlayer player, String type) {
        if (player == null || type == null) {
            return 0.0;
        }
        List<WeightedEffect> effects = activeEffects(player, type);
        double additive = 0.0;
        double multiplicative = 1.0;
        double highest = 0.0;
        double lowest = Double.POSITIVE_INFINITY;
        boolean nonStacked = false;
        for (WeightedEffect weighted : effects) {
            double value = interpreted(weighted.effect()) * weighted.weight();
            switch (weighted.effect().stacking()) {
                case HIGHEST_ONLY -> highest = Math.max(highest, value);
                case LOWEST_ONLY -> lowest = Math.min(lowest, value);
                case MULTIPLICATIVE -> multiplicative *= 1 + value;
                case NON_STACKING -> {
                    if (!nonStacked) {
                        additive += value;
                        nonStacked = true;
                    }
                }
                case ADDITIVE -> additive += value;
                default -> {
                }
            }
        }
        double total = additive + (multiplicative - 1)
                + highest + (lowest == Double.POSITIVE_INFINITY ? 0.0 : lowest);
        double cap = switch (type) {
            case "ep_gain_multiplier" -> StoryConfig.epGainCap();
            case "mastery_gain_multiplier" -> StoryConfig.masteryGainCap();
            case "damage_multiplier" -> StoryConfig.damageBonusCap();
            case "damage_reduction" -> StoryConfig.damageReductionCap();
            case "cooldown_reduction" -> StoryConfig.cooldownReductionCap();
            // Types with no config cap use the registry cap, with 10.0 as the fallback.
            default -> StoryEffectRegistry.cap(type, 10.0);
        };
        return Math.max(0.0, Math.min(cap, total));
    }

    /**
     * Sums value times weight with no interpretation, stacking or cap. Used for flags tested with
     * > 0 and for the grace seconds.
     */
    private static double rawValue(ServerPlayer player, String type) {
        double result = 0.0;
        for (WeightedEffect effect : activeEffects(player, type)) {
            result += effect.effect().value(0.0) * effect.weight();
        }
        return result;
    }

    /**
     * Collects effects of one type in this order: minor stories, major stories, giant story,
     * title. With either config switch off it returns an empty list, so every bonus is 0 and every
     * flag is false.
     */
    private static List<WeightedEffect> activeEffects(ServerPlayer player, String type) {
        if (!StoryConfig.storiesEnabled() || !FeatureConfig.storyEffectsEnabled()) {
            return List.of();
        }
        List<WeightedEffect> result = new ArrayList<>();
        PlayerStoryData data = PlayerStoryData.get(player);
        List<ResourceLocation> stories = new ArrayList<>(data.equippedMinor());
        stories.addAll(data.equippedMajor());
        for (ResourceLocation id : stories) {
            StoryDefinition definition = StoryRegistry.get(id).orElse(null);
            // A story counts only if it is registered and has at least one fragment. Its weight
            // then comes from fragmentPower.
            if (definition == null || data.fragmentCount(id) <= 0) {
                continue;
            }
            double weight = fragmentPower(data.fragmentCount(id));
            for (StoryEffectDefinition effect : definition.effects()) {
                if (effect.type().equals(type)) {
                    result.add(new WeightedEffect(id, effect, weight));
                }
            }
        }
        ResourceLocation giantId = data.equippedGiant();
        GiantStoryDefinition giant = FeatureConfig.giantStoriesEnabled()
                ? GiantStoryRegistry.get(giantId).orElse(null) : null;
        if (giant != null && data.isGiantAwakened(giantId)) {
            StoryGrade authority = data.authorityGrade(giantId);
            for (StoryEffectDefinition original : giant.effects()) {
                if (!original.type().equals(type)) {
                    continue;
                }
                // Works on a deep copy, so the level override never changes the shared giant
                // definition.
                JsonObject config = original.config().deepCopy();
                if (config.has("levels") && config.get("levels").isJsonObject()) {
                    JsonObject levels = config.getAsJsonObject("levels");
                    // A primitive level replaces "value", and an object level adds or replaces
                    // keys. An effect that has levels but none for this grade is skipped.
                    JsonElement levelValue = authorityLevel(levels, authority);
                    if (levelValue == null) {
                        continue;
                    }
                    if (levelValue.isJsonPrimitive()) {
                        config.add("value", levelValue.deepCopy());
                    } else if (levelValue.isJsonObject()) {
                        for (Map.Entry<String, JsonElement> entry
                                : levelValue.getAsJsonObject().entrySet()) {
                            config.add(entry.getKey(), entry.getValue().deepCopy());
                        }
                    }
                }
                result.add(new WeightedEffect(giantId,
                        new StoryEffectDefinition(original.type(), original.stacking(), config), 1.0));
            }
        }
        ResourceLocation titleId = data.displayedTitle();
        StoryTitleDefinition title = FeatureConfig.storyTitlesEnabled()
                ? StoryTitleRegistry.get(titleId).orElse(null) : null;
        if (title != null) {
            for (StoryEffectDefinition effect : title.effects()) {
                if (effect.type().equals(type)) {
                    result.add(new WeightedEffect(titleId, effect, 1.0));
                }
            }
        }
        return result;
    }

    /**
     * Looks up the lowercase grade name first. LEGENDARY falls back to "narrative". QUASI_MYTHICAL
     * falls back to "legendary" and then "narrative". Any other missing grade gives null.
     */
    private static JsonElement authorityLevel(JsonObject levels, StoryGrade authority) {
        if (levels == null || authority == null) {
            return null;
        }
        String key = authority.name().toLowerCase(Locale.ROOT);
        if (levels.has(key)) {
            return levels.get(key);
        }
        if (authority == StoryGrade.LEGENDARY && levels.has("narrative")) {
            return levels.get("narrative");
        }
        if (authority == StoryGrade.QUASI_MYTHICAL) {
            if (levels.has("legendary")) {
                return levels.get("legendary");
            }
            if (levels.has("narrative")) {
                return levels.get("narrative");
            }
        }
        return null;
    }

    /**
     * Takes the single strongest ally within 16 blocks, without summing, and leaves out the
     * attacker.
     */
    private static double nearbyAllyReduction(ServerPlayer target, ServerPlayer attacker) {
        if (target.getServer() == null) {
            return 0.0;
        }
        double reduction = 0.0;
        for (ServerPlayer ally : target.serverLevel().players()) {
            if (ally == target
                    || ally == attacker
                    || ally.distanceToSqr(target) > 16 * 16
                    || !isStoryAlly(target, ally)) {
                continue;
            }
            reduction = Math.max(reduction, bonus(ally, "ally_damage_reduction"));
        }
        return reduction;
    }

    /**
     * Both players must be in the same level. && binds tighter than ||, so each scenario check
     * needs both players to be in a scenario.
     */
    private static boolean isStoryAlly(ServerPlayer first, ServerPlayer second) {
        return first != null
                && second != null
                && first.level() == second.level()
                && (first.isAlliedTo(second)
                || second.isAlliedTo(first)
                || RegressorCommand.isSponsorOf(first, second)
                || RegressorCommand.isSponsorOf(second, first)
                || ScenarioManager.hasActiveScenario(first)
                && ScenarioManager.hasActiveScenario(second)
                || WorldScenarioManager.isActiveParticipant(first)
                && WorldScenarioManager.isActiveParticipant(second));
    }

    /**
     * Skips an effect when its scenario or last-alive requirement fails, or when its effect id
     * cannot be parsed or is not registered. Otherwise it applies the effect for 200 ticks at
     * amplifier 0 unless set, not ambient, with particles shown.
     */
    private static void applyConfiguredBuffs(ServerPlayer player, String type) {
        for (WeightedEffect weighted : activeEffects(player, type)) {
            JsonObject config = weighted.effect().config();
            if (config.has("requires_active_scenario")
                    && config.get("requires_active_scenario").getAsBoolean()
                    && !ScenarioManager.hasActiveScenario(player)
                    && !WorldScenarioManager.isActiveParticipant(player)) {
                continue;
            }
            if (config.has("requires_last_alive")
                    && config.get("requires_last_alive").getAsBoolean()
                    && !isAloneInScenario(player)) {
                continue;
            }
            ResourceLocation effectId = ResourceLocation.tryParse(
                    StoryDefinition.string(config, "effect", "")
            );
            if (effectId == null) {
                continue;
            }
            BuiltInRegistries.MOB_EFFECT.getHolder(effectId).ifPresent(effect ->
                    player.addEffect(new MobEffectInstance(
                            effect,
                            intValue(config, "duration", 200),
                            intValue(config, "amplifier", 0),
                            false,
                            true
                    ))
            );
        }
    }

    /**
     * A multiplier value of 1 or more is read as a factor: 1.25 becomes 0.25, while 0.25 stays
     * 0.25 (and 1.0 becomes 0). The listed reduction types subtract 1 only above 1.0, so 1.0 still
     * means full reduction. All other types pass through unchanged.
     */
    private static double interpreted(StoryEffectDefinition effect) {
        double value = effect.value(0.0);
        String type = effect.type();
        if (type.endsWith("_multiplier") && !type.equals("damage_multiplier")) {
            return value >= 1.0 ? value - 1.0 : value;
        }
        if (type.equals("damage_multiplier")) {
            return value >= 1.0 ? value - 1.0 : value;
        }
        if (type.equals("damage_reduction")
                || type.equals("cooldown_reduction")
                || type.equals("probability_cost_multiplier")
                || type.equals("domain_barrier_damage_reduction")
                || type.equals("ally_damage_reduction")) {
            return value > 1.0 ? value - 1 : value;
        }
        return value;
    }

    /**
     * True only while the player is in a scenario and no other living, non-spectator scenario
     * participant in the same level is within 96 blocks, whatever scenario that player is in.
     */
    private static boolean isAloneInScenario(ServerPlayer player) {
        boolean active = ScenarioManager.hasActiveScenario(player)
                || WorldScenarioManager.isActiveParticipant(player);
        if (!active) {
            return false;
        }
        for (ServerPlayer other : player.serverLevel().players()) {
            if (other != player
                    && other.isAlive()
                    && !other.isSpectator()
                    && other.distanceToSqr(player) <= 96 * 96
                    && (ScenarioManager.hasActiveScenario(other)
                    || WorldScenarioManager.isActiveParticipant(other))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gives 0.5 plus 0.1 per fragment, up to 1.0: one fragment gives 0.6, five or more give 1.0.
     */
    private static double fragmentPower(int fragments) {
        return Math.min(1.0, 0.5 + Math.max(0, fragments) * 0.1);
    }

    /**
     * Returns the fallback when the key is missing or its value cannot be read as an int.
     */
    private static int intValue(JsonObject object, String key, int fallback) {
        try {
            return object.has(key) ? object.get(key).getAsInt() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static double decimalValue(JsonObject object, String key, double fallback) {
        try {
            return object.has(key) ? object.get(key).getAsDouble() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Always removes the old modifier first, and adds a new one only when the value is not
     * negligible, so a zero bonus leaves nothing behind. Transient modifiers are not saved, so
     * reapply has to put them back.
     */
    private static void apply(
            AttributeInstance attribute,
            ResourceLocation id,
            double value
    ) {
        if (attribute == null) {
            return;
        }
        remove(attribute, id);
        if (Math.abs(value) > 1.0E-9) {
            attribute.addTransientModifier(new AttributeModifier(
                    id,
                    value,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
            ));
        }
    }

    private static void remove(AttributeInstance attribute, ResourceLocation id) {
        if (attribute != null && attribute.getModifier(id) != null) {
            attribute.removeModifier(id);
        }
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
    }

    /**
     * source is used as the fatal survival cooldown key and as the id for giant and title effects.
     */
    private record WeightedEffect(
            ResourceLocation source,
            StoryEffectDefinition effect,
            double weight
    ) {
    }

    /**
     * readyAt is the game tick to settle on, magiculeBefore is the magicule at activation, and
     * refund is the most that can be paid back.
     */
    private record PendingRefund(
            long readyAt,
            double magiculeBefore,
            double refund
    ) {
    }
}
