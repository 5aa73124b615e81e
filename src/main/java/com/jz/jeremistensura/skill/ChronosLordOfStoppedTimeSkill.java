/*
 * Extends TheWorldSkill as an ultimate skill with four modes (0–3), each run on the server from
 * onPressed; any other mode index falls back to the parent for its id, press and hold handling,
 * while its cost here is zero. onTick runs the parent tick, then on the server clears slowness
 * while the skill is slotted and once a second stores a state snapshot under "ChronosSnapshot"
 * through TemporalAuthorityHelper. Return to the Moment later restores that snapshot under the
 * same key. Most modes check their own cooldown slot first, set a short cooldown on failure, and
 * add mastery plus a longer cooldown on success.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSounds;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * Ultimate time skill built on {@link TheWorldSkill} with four time-control modes.
 */
public class ChronosLordOfStoppedTimeSkill extends TheWorldSkill {
    /** Mode indices. */
    public static final int MODE_ABSOLUTE_TIME_STOP = 0;
    /**
     * The mode indices also serve as the cooldown slot numbers passed to onCoolDown and
     * setCoolDown, so each mode has an independent cooldown.
     */
    public static final int MODE_FROZEN_MOMENT = 1;
    public static final int MODE_RETURN_TO_THE_MOMENT = 2;
    public static final int MODE_TIME_BEYOND_TIME = 3;

    /** Creates the skill. */
    public ChronosLordOfStoppedTimeSkill() {
        // The skill type goes to the TheWorldSkill constructor, which passes it up the chain.
        super(Skill.SkillType.ULTIMATE);
    }

    /** Uses the Chronos skill icon. */
    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/chronos_lord_of_stopped_time.png");
    }

    /** Acquisition cost of the skill. */
    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 2_000_000.0D;
    }

    /** Extends mastery cap. */
    @Override
    public int getMaxMastery() {
        return 5000;
    }

    /** Exposes four modes. */
    @Override
    public int getModes(ManasSkillInstance instance) {
        // This count must stay in step with the four constants, since getModeId, getMagiculeCost
        // and onPressed only special-case indices 0–3.
        return 4;
    }

    /** Translation keys for the modes. */
    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_ABSOLUTE_TIME_STOP -> "chronos.absolute_time_stop";
            case MODE_FROZEN_MOMENT -> "chronos.frozen_moment";
            case MODE_RETURN_TO_THE_MOMENT -> "chronos.return_to_the_moment";
            case MODE_TIME_BEYOND_TIME -> "chronos.time_beyond_time";
            // Indices outside 0–3 reuse the parent's keys.
            default -> super.getModeId(instance, mode);
        };
    }

    /** Higher costs for the ultimate modes. */
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_ABSOLUTE_TIME_STOP -> 400_000.0D;
            case MODE_FROZEN_MOMENT -> 100_000.0D;
            case MODE_RETURN_TO_THE_MOMENT -> 250_000.0D;
            case MODE_TIME_BEYOND_TIME -> 50_000.0D;
            // Unlike getModeId and onPressed, unknown modes do not delegate to the parent here, so
            // they cost nothing.
            default -> 0.0D;
        };
    }

    /** Clears slowness while slotted and snapshots the user's state every second. */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // The parent tick runs before the client-side return, so it executes on both sides.
        super.onTick(instance, entity);
        if (entity.level().isClientSide()) {
            return;
        }
        if (isInSlot(entity, instance)) {
            // A short slowness is added and then the whole effect is removed, so any slowness the
            // entity carried is gone by the end of every slotted tick.
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0, false, false));
            entity.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        }
        // tickCount advances 20 times a second, so a snapshot is taken once per second; the key
        // must match the one read in useReturnToMoment.
        if (entity.tickCount % 20 == 0) {
            TemporalAuthorityHelper.snapshotState(instance, entity, "ChronosSnapshot", 10);
        }
    }

    /** Dispatches to mode handlers. */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) {
            return;
        }
        switch (mode) {
            case MODE_ABSOLUTE_TIME_STOP -> useAbsoluteTimeStop(instance, entity);
            case MODE_FROZEN_MOMENT -> useFrozenMoment(instance, entity);
            case MODE_RETURN_TO_THE_MOMENT -> useReturnToMoment(instance, entity);
            case MODE_TIME_BEYOND_TIME -> useTimeBeyondTime(instance, entity);
            default -> super.onPressed(instance, entity, heldTicks, mode);
        }
    }

    /** Allows Time Beyond Time to become a constant aura. */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // On the client the hold is reported as continuing but no effects are applied.
        if (entity.level().isClientSide()) {
            return true;
        }
        if (mode == MODE_TIME_BEYOND_TIME) {
            // Each held tick re-applies 10-tick effects (amplifier 1, so level II), so the aura
            // lasts only while the key is held and lapses half a second after release.
            TemporalAuthorityHelper.resistStasis(entity, TemporalAuthorityHelper.TIER_ULTIMATE);
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 10, 1, false, true));
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 10, 1, false, true));
            return true;
        }
        return super.onHeld(instance, entity, heldTicks, mode);
    }

    /** Applies a 100-block absolute time stop if the user wins the temporal clash. */
    protected void useAbsoluteTimeStop(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_ABSOLUTE_TIME_STOP)) {
            return;
        }
        // The clash covers a 100-block radius at ultimate tier; its result carries success, a
        // message and a duration multiplier.
        TemporalAuthorityHelper.ClashResult clash = TemporalAuthorityHelper.resolveTemporalClash(entity, 100.0D, TemporalAuthorityHelper.TIER_ULTIMATE, true);
        if (!clash.success) {
            TemporalAuthorityHelper.sendAction(entity, clash.message, ChatFormatting.RED);
            // A lost clash still costs a cooldown of 30, far below the 300 charged on success.
            instance.setCoolDown(30, MODE_ABSOLUTE_TIME_STOP);
            return;
        }
        // Duration is 200 ticks scaled by the clash multiplier and rounded, with a floor of 40
        // ticks; for example 0.5 gives 100 ticks, while 0.1 rounds to 20 and is raised to 40.
        int ticks = (int) Math.max(40, Math.round(200 * clash.durationMultiplier));
        TemporalAuthorityHelper.applyStasis(entity, 100.0D, ticks, TemporalAuthorityHelper.TIER_ULTIMATE, ModSounds.CHRONOS_TIME_STOP_START.get(), ModSounds.CHRONOS_TIME_STOP_END.get());
        instance.addMasteryPoint(entity);
        instance.setCoolDown(300, MODE_ABSOLUTE_TIME_STOP);
        // Dividing by 20 turns ticks into seconds, so 100 ticks reads as "5.00 seconds".
        TemporalAuthorityHelper.sendAction(entity, "Absolute Time Stop established across 100 blocks for " + String.format("%.2f", ticks / 20.0D) + " seconds.", ChatFormatting.GOLD);
    }

    /** Imprisons a targeted enemy as a frozen moment. */
    protected void useFrozenMoment(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_FROZEN_MOMENT)) {
            return;
        }
        // Only an entity within 30 blocks can be chosen.
        LivingEntity target = TemporalAuthorityHelper.getTarget(entity, 30.0D);
        if (target == null) {
            TemporalAuthorityHelper.sendAction(entity, "No target selected.", ChatFormatting.YELLOW);
            // A missed selection costs a cooldown of only 10 instead of the full 90.
            instance.setCoolDown(10, MODE_FROZEN_MOMENT);
            return;
        }
        // All three effects last 300 ticks (15 seconds); slowness uses amplifier 255, and
        // resistance amplifier 4 is level V, which in vanilla blocks all damage, so the target is
        // both held in place and protected.
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 300, 255, false, true));
        target.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 300, 5, false, true));
        target.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 300, 4, false, true));
        instance.addMasteryPoint(entity);
        instance.setCoolDown(90, MODE_FROZEN_MOMENT);
        TemporalAuthorityHelper.sendAction(entity, "Frozen Moment imprisoned the target.", ChatFormatting.AQUA);
    }

    /** Restores a previous state snapshot. */
    protected void useReturnToMoment(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_RETURN_TO_THE_MOMENT)) {
            return;
        }
        // restoreSnapshot reports whether a stored state was found and applied; when none is
        // found, only a cooldown of 15 is set.
        if (TemporalAuthorityHelper.restoreSnapshot(instance, entity, "ChronosSnapshot")) {
            instance.addMasteryPoint(entity);
            instance.setCoolDown(180, MODE_RETURN_TO_THE_MOMENT);
            TemporalAuthorityHelper.sendAction(entity, "Returned to a prior moment.", ChatFormatting.AQUA);
        } else {
            TemporalAuthorityHelper.sendAction(entity, "No stored moment is available.", ChatFormatting.YELLOW);
            instance.setCoolDown(15, MODE_RETURN_TO_THE_MOMENT);
        }
    }

    /** Grants a personal overdrive that can break out of stopped time and survive hits better. */
    protected void useTimeBeyondTime(ManasSkillInstance instance, LivingEntity entity) {
        // This mode neither checks nor sets a cooldown, and the message depends on whether
        // resistStasis reported breaking out.
        boolean resisted = TemporalAuthorityHelper.resistStasis(entity, TemporalAuthorityHelper.TIER_ULTIMATE);
        // Each press grants 100 ticks (5 seconds) of Speed II and Resistance II.
        entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 100, 1, false, true));
        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 1, false, true));
        instance.addMasteryPoint(entity);
        TemporalAuthorityHelper.sendAction(entity, resisted ? "You broke out of stopped time; stored damage was released." : "You move beyond time itself.", ChatFormatting.LIGHT_PURPLE);
    }
}
