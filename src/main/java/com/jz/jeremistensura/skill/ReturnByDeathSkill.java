/*
 * Declares a unique skill with four modes whose server-side behaviour is handed to
 * ReturnByDeathManager. Every action hook except onHeld returns early on the client or when
 * PaidServiceManager.isActive reports false for the server. It then forwards to a manager method
 * picked by mode. Pressing drives invisible grasp and invisible punch. Holding drives forced
 * return and heart stopper. Release forwards every mode to releaseChannel. Ticks and incoming
 * damage reach the manager whatever the mode. Learning and forgetting are mirrored into the
 * manager, so its per-entity handling starts and stops with the skill.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.starstream.PaidServiceManager;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class ReturnByDeathSkill extends Skill {
    public static final int MODE_FORCED_RETURN = 0;
    public static final int MODE_INVISIBLE_GRASP = 1;
    public static final int MODE_INVISIBLE_PUNCH = 2;
    public static final int MODE_HEART_STOPPER = 3;

    public ReturnByDeathSkill() {
        super(SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/return_by_death.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 400_000.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            // Forced return has no case here, so it falls to the default and costs nothing, as
            // does any out-of-range mode.
            case MODE_INVISIBLE_GRASP -> 25_000.0D;
            case MODE_INVISIBLE_PUNCH -> 40_000.0D;
            case MODE_HEART_STOPPER -> 250_000.0D;
            default -> 0.0D;
        };
    }

    public int getMaxMastery() {
        return 100;
    }

    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // floorMod keeps the wrap non-negative. Reversing from mode 0 gives -1 floorMod 4 = 3, and
        // advancing from mode 3 gives 4 floorMod 4 = 0.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_FORCED_RETURN -> "return_by_death.forced_return";
            case MODE_INVISIBLE_GRASP -> "return_by_death.invisible_grasp";
            case MODE_INVISIBLE_PUNCH -> "return_by_death.invisible_punch";
            case MODE_HEART_STOPPER -> "return_by_death.heart_stopper";
            default -> super.getModeId(instance, mode);
        };
    }

    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        return 401;
    }

    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int heldTicks,
                                                       int mode) {
        // Only the two held modes ask for release when a hold is interrupted, so a cut-short hold
        // in those modes is still routed to onRelease. The pressed modes return false.
        return mode == MODE_FORCED_RETURN || mode == MODE_HEART_STOPPER;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Returning true makes onTick eligible on every tick, so tickSkill is reached whenever the
        // server-side and active checks pass.
        return true;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // The manager is set up after the superclass learn logic has run.
        ReturnByDeathManager.onLearn(instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Manager cleanup runs before the superclass forget hook, the reverse of the order used in
        // onLearnSkill.
        ReturnByDeathManager.onForget(instance, entity);
        super.onForgetSkill(instance, entity);
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide() || !PaidServiceManager.isActive(entity.level().getServer())) return;
        ReturnByDeathManager.tickSkill(instance, entity);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide() || !PaidServiceManager.isActive(entity.level().getServer())) return;
        if (mode == MODE_INVISIBLE_GRASP) {
            ReturnByDeathManager.useInvisibleGrasp(instance, entity);
        } else if (mode == MODE_INVISIBLE_PUNCH) {
            ReturnByDeathManager.useInvisiblePunch(instance, entity);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // The client always returns true so its view of the hold continues. On the server, an
        // inactive PaidServiceManager returns false and ends the hold.
        if (entity.level().isClientSide()) return true;
        if (!PaidServiceManager.isActive(entity.level().getServer())) return false;
        if (mode == MODE_FORCED_RETURN) {
            return ReturnByDeathManager.holdForcedReturn(instance, entity, heldTicks);
        }
        if (mode == MODE_HEART_STOPPER) {
            return ReturnByDeathManager.holdHeartStopper(instance, entity, heldTicks);
        }
        // Invisible grasp and invisible punch act on press, so holding them stops immediately.
        return false;
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, int maxHeldTime) {
        if (entity.level().isClientSide() || !PaidServiceManager.isActive(entity.level().getServer())) return;
        // Every mode reaches releaseChannel, including the pressed ones, and the mode is passed
        // along so the manager can tell them apart.
        ReturnByDeathManager.releaseChannel(instance, entity, heldTicks, mode);
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source,
                                 Changeable<Float> amount) {
        if (!entity.level().isClientSide() && PaidServiceManager.isActive(entity.level().getServer())) {
            // The damage value is only read here and the Changeable is not modified. The method
            // returns true on both sides whether or not the manager was called.
            ReturnByDeathManager.onSkillDamage(instance, entity, source, amount.get());
        }
        return true;
    }
}
