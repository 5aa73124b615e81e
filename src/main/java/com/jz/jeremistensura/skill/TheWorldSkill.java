/*
 * Unique skill with three modes that the user cycles through: a forward dash, a projectile freeze
 * and a time stop, each pressed only on the server. While the skill sits in a slot, every tick
 * call refreshes speed and haste and strips weak slowness from the holder. Press handlers check
 * the cooldown slot of their own mode and call TemporalAuthorityHelper for the effect. They then
 * grant mastery, start the cooldown and report to the user in chat. The time stop first wins or
 * loses a clash, and the result scales its duration.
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

public class TheWorldSkill extends Skill {
    public static final int MODE_TIME_SKIP = 0;
    public static final int MODE_FROZEN_PROJECTILES = 1;
    public static final int MODE_TIME_STOP = 2;

    /**
     * The public constructor makes a UNIQUE skill. The protected one lets subclasses pass another
     * skill type.
     */
    public TheWorldSkill() {
        this(SkillType.UNIQUE);
    }

    protected TheWorldSkill(SkillType type) {
        super(type);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/the_world.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 250_000.0D;
    }

    @Override
    public int getMaxMastery() {
        return 1000;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // The skill cannot be toggled, so its passive effect depends only on the slot check in
        // onTick.
        return false;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // floorMod wraps in both directions: forward from 2 gives 0, and reverse from 0 gives
        // floorMod(-1, 3) = 2. The modulus comes from getModes, so a subclass that overrides the
        // mode count wraps at its own count.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), this.getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_TIME_SKIP -> "the_world.time_skip";
            case MODE_FROZEN_PROJECTILES -> "the_world.frozen_projectiles";
            case MODE_TIME_STOP -> "the_world.time_stop";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_TIME_SKIP -> 10_000.0D;
            case MODE_FROZEN_PROJECTILES -> 2_500.0D;
            case MODE_TIME_STOP -> 150_000.0D;
            default -> 0.0D;
        };
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Returning true lets onTick run for this skill.
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;

        // The passive buffs apply only while the skill is in one of the entity's slots.
        if (isInSlot(entity, instance)) {
            // The buffs last 40 ticks and are re-applied on each tick call, so they end about two
            // seconds after the skill leaves the slot.
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, 0, false, true));
            entity.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 40, 0, false, true));

            if (entity.hasEffect(MobEffects.MOVEMENT_SLOWDOWN)) {
                MobEffectInstance slow = entity.getEffect(MobEffects.MOVEMENT_SLOWDOWN);
                if (slow != null && slow.getAmplifier() <= 1) {
                    entity.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
                }
            }
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) return;

        // There is no default branch, so a press in any other mode number does nothing.
        switch (mode) {
            case MODE_TIME_SKIP -> useTimeSkip(instance, entity);
            case MODE_FROZEN_PROJECTILES -> useFrozenProjectiles(instance, entity);
            case MODE_TIME_STOP -> useTimeStop(instance, entity);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) return true;

        // A held press refreezes projectiles within 12 blocks on each call, with no cooldown check
        // and no mastery point.
        if (mode == MODE_FROZEN_PROJECTILES) {
            TemporalAuthorityHelper.freezeNearbyProjectiles(entity, 12.0D);
        }

        return true;
    }

    protected void useTimeSkip(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_TIME_SKIP)) {
            return;
        }

        // Dashes the user forward 15 blocks.
        TemporalAuthorityHelper.dashForward(entity, 15.0D);
        // Max keeps any longer invulnerability window and only raises a shorter one to 5 ticks.
        entity.invulnerableTime = Math.max(entity.invulnerableTime, 5);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(15, MODE_TIME_SKIP);
        TemporalAuthorityHelper.sendAction(entity, "Time skipped.", ChatFormatting.AQUA);
    }

    protected void useFrozenProjectiles(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_FROZEN_PROJECTILES)) {
            return;
        }

        TemporalAuthorityHelper.freezeNearbyProjectiles(entity, 12.0D);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(30, MODE_FROZEN_PROJECTILES);
        TemporalAuthorityHelper.sendAction(entity, "Nearby projectiles were frozen in place.", ChatFormatting.AQUA);
    }

    protected void useTimeStop(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_TIME_STOP)) {
            return;
        }

        TemporalAuthorityHelper.ClashResult clash = TemporalAuthorityHelper.resolveTemporalClash(entity, 100.0D, TemporalAuthorityHelper.TIER_UNIQUE, true);
        if (!clash.success) {
            TemporalAuthorityHelper.sendAction(entity, clash.message, ChatFormatting.RED);
            // A lost clash costs a 30-tick cooldown instead of the full 300.
            instance.setCoolDown(30, MODE_TIME_STOP);
            return;
        }

        // The base duration is 100 ticks, scaled by the clash multiplier and floored at 20. A
        // multiplier of 1.0 gives 100 ticks (5 s), and 0.15 gives 15, which is raised to 20 (1 s).
        int durationTicks = (int) Math.max(20L, Math.round(100.0D * clash.durationMultiplier));
        TemporalAuthorityHelper.applyStasis(entity, 100.0D, durationTicks, TemporalAuthorityHelper.TIER_UNIQUE,
            ModSounds.THE_WORLD_TIME_STOP_START.get(),
            ModSounds.THE_WORLD_TIME_STOP_END.get());
        instance.addMasteryPoint(entity);
        instance.setCoolDown(300, MODE_TIME_STOP);
        TemporalAuthorityHelper.sendAction(entity, "ZA WARUDO! Time has stopped in a 100-block radius for " + String.format("%.2f", durationTicks / 20.0) + " seconds.", ChatFormatting.GOLD);
    }
}
