/*
 * Runs a toggled, three-mode skill whose passive tick keeps a Momentum count from 0 to 20 in the
 * skill instance's tag and turns it into Speed and Haste levels. onTick works only on the server:
 * it raises Momentum while the holder keeps moving, lowers it after a stretch of stillness, and
 * reapplies short effects on every tick. A press dispatches on the mode to a dash strike, an area
 * buff for the holder and its allies, or Heaven's Motion. Heaven's Motion writes Momentum and an
 * expiry time into the same tag that onTick reads.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class HeavenlyAccelerationSkill extends Skill {
    public static final int MODE_ACCELERATED_STEP = 0;
    public static final int MODE_TIME_COMPRESSION = 1;
    public static final int MODE_HEAVENS_MOTION = 2;

    /**
     * NBT keys in the instance tag that onTick and the mode methods share; useAcceleratedStep also
     * reads the momentum value for its damage bonus.
     */
    protected static final String TAG_MOMENTUM = "HeavenlyMomentum";
    protected static final String TAG_LAST_MOVE = "HeavenlyLastMove";
    protected static final String TAG_STILL_SINCE = "HeavenlyStillSince";
    protected static final String TAG_HEAVENS_MOTION_UNTIL = "HeavenlyMotionUntil";

    public HeavenlyAccelerationSkill() {
        this(SkillType.UNIQUE);
    }

    /**
     * Lets subclasses register the same behaviour under another SkillType; the public constructor
     * uses UNIQUE.
     */
    protected HeavenlyAccelerationSkill(SkillType type) {
        super(type);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/heavenly_acceleration.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 250000;
    }

    public int getMaxMastery() {
        return 1000;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // floorMod keeps the index in 0..2 when stepping backwards: reverse from 0 gives -1 mod 3
        // = 2.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_ACCELERATED_STEP -> "heavenly_acceleration.accelerated_step";
            case MODE_TIME_COMPRESSION -> "heavenly_acceleration.time_compression";
            case MODE_HEAVENS_MOTION -> "heavenly_acceleration.heavens_motion";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_ACCELERATED_STEP -> 10000;
            case MODE_TIME_COMPRESSION -> 50000;
            case MODE_HEAVENS_MOTION -> 150000;
            default -> 0;
        };
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();

        // While toggled off, Momentum is zeroed on each tick and nothing below runs, so effects
        // already applied simply run out.
        if (!instance.isToggled()) {
            tag.putInt(TAG_MOMENTUM, 0);
            instance.markDirty();
            return;
        }

        Vec3 delta = entity.getDeltaMovement();
        // Counts as moving when horizontal speed is above 0.05 blocks per tick (0.0025 is its
        // square) or when the absolute vertical speed is above 0.0025.
        boolean moving = delta.horizontalDistanceSqr() > 0.0025 || Math.abs(delta.y) > 0.0025;
        int stacks = tag.getInt(TAG_MOMENTUM);

        if (moving) {
            tag.putLong(TAG_LAST_MOVE, now);
            // Gain follows the world clock, not how long the entity has moved: a stack is added
            // only on ticks where game time is a multiple of 200 and the entity is moving at that
            // moment. Going from 0 to 20 therefore takes at least 20 such ticks, which is 4000
            // ticks.
            if (now % 200 == 0 && stacks < 20) {
                tag.putInt(TAG_MOMENTUM, ++stacks);
                instance.markDirty();
            }
        } else {
            // On the first still tick stillSince is set to now, so the decay check fails until 100
            // ticks of stillness have passed. For example, if the entity stops at tick 1000,
            // stacks are lost at 1100, 1120, 1140 and so on.
            long stillSince = tag.contains(TAG_STILL_SINCE) ? tag.getLong(TAG_STILL_SINCE) : now;
            if (!tag.contains(TAG_STILL_SINCE)) {
                tag.putLong(TAG_STILL_SINCE, now);
            }
            if (now - stillSince >= 100 && now % 20 == 0 && stacks > 0) {
                tag.putInt(TAG_MOMENTUM, --stacks);
                instance.markDirty();
            }
        }

        // Clearing the start time on any movement makes the next still stretch wait its full 100
        // ticks again.
        if (moving) {
            tag.remove(TAG_STILL_SINCE);
        }

        // One level per five stacks, capped at 4, so 0–4 stacks give 0 and 20 give 4. Speed is
        // floored at amplifier 1, and Haste trails Speed by one, also floored at 1: 12 stacks give
        // Speed 2 and Haste 1, and 20 stacks give 4 and 3.
        int amp = Math.min(4, Math.max(0, stacks / 5));
        int speedAmplifier = Math.max(1, amp);
        int hasteAmplifier = Math.max(1, amp - 1);
        entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, speedAmplifier, false, true));
        entity.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 40, hasteAmplifier, false, true));
        entity.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        entity.removeEffect(MobEffects.DIG_SLOWDOWN);

        // A missing key reads as 0, so there is no window until Heaven's Motion has been used.
        // Inside the window the amplifiers rise two and one above the base, and Resistance at
        // amplifier 0 is added.
        if (tag.getLong(TAG_HEAVENS_MOTION_UNTIL) > now) {
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, Math.max(2, amp + 2), false, true));
            entity.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 40, Math.max(1, amp + 1), false, true));
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 40, 0, false, true));
        }

        // Uses the entity's own tick counter, not game time, to send the action-bar update once
        // every 20 ticks.
        if (entity.tickCount % 20 == 0) {
            TemporalAuthorityHelper.sendAction(entity, "Momentum: " + stacks + "/20", ChatFormatting.AQUA);
        }
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) {
            return;
        }

        switch (mode) {
            case MODE_ACCELERATED_STEP -> useAcceleratedStep(instance, entity);
            case MODE_TIME_COMPRESSION -> useTimeCompression(instance, entity);
            case MODE_HEAVENS_MOTION -> useHeavensMotion(instance, entity);
            default -> {
            }
        }
    }

    protected void useAcceleratedStep(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_ACCELERATED_STEP)) {
            return;
        }

        TemporalAuthorityHelper.dashForward(entity, 25.0);

        LivingEntity target = TemporalAuthorityHelper.getTarget(entity, 3.0);
        if (target != null) {
            // Damage is 6 plus half a point per Momentum stack, so 20 stacks give 16.
            float bonus = 6.0f + instance.getOrCreateTag().getInt(TAG_MOMENTUM) * 0.5f;
            target.hurt(target.damageSources().mobAttack(entity), bonus);
        }

        instance.addMasteryPoint(entity);
        instance.setCoolDown(10, MODE_ACCELERATED_STEP);
        TemporalAuthorityHelper.sendAction(entity, "Accelerated Step activated.", ChatFormatting.AQUA);
    }

    protected void useTimeCompression(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_TIME_COMPRESSION)) {
            return;
        }

        for (LivingEntity living : TemporalAuthorityHelper.nearbyLiving(entity, 15.0)) {
            // Only the holder and entities allied with it get Speed and Haste at amplifier 1 for
            // 400 ticks; other entities within 15 blocks are skipped.
            if (living == entity || living.isAlliedTo(entity)) {
                living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 20 * 20, 1, false, true));
                living.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 20 * 20, 1, false, true));
            }
        }

        instance.addMasteryPoint(entity);
        instance.setCoolDown(60, MODE_TIME_COMPRESSION);
        TemporalAuthorityHelper.sendAction(entity, "A field of compressed time accelerates allies.", ChatFormatting.AQUA);
    }

    protected void useHeavensMotion(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_HEAVENS_MOTION)) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt(TAG_MOMENTUM, 20);
        // Sets Momentum to its cap of 20 and sets the expiry 600 ticks (30 seconds at 20 ticks per
        // second) past the current game time; onTick applies the boosted effects until then.
        tag.putLong(TAG_HEAVENS_MOTION_UNTIL, entity.level().getGameTime() + 20 * 30);
        instance.markDirty();

        instance.addMasteryPoint(entity);
        instance.setCoolDown(180, MODE_HEAVENS_MOTION);
        TemporalAuthorityHelper.sendAction(entity, "Heaven's Motion fixed Momentum at maximum and raised world time to 6x speed.", ChatFormatting.GOLD);
    }
}
