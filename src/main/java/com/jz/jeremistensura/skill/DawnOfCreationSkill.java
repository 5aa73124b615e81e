/*
 * Defines an intrinsic seven-mode skill that keeps only mode numbering, ids, magicule costs and
 * hold rules itself and hands all behaviour to DawnOfCreationManager. Ticks, presses, holds and
 * releases reach the manager only on the server side; the client side either does nothing or, for
 * holds, answers without consulting it. Toggling on and off sets the manager's retaliatory
 * authority flag to true or false. Learning runs the parent first and then the manager, while
 * forgetting runs the manager first and the parent last, so the manager's setup and cleanup sit
 * inside the parent's lifecycle.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class DawnOfCreationSkill extends Skill {
    /**
     * Modes are the indices 0 to 6 shared by getModeId, getMagiculeCost and
     * shouldTriggerReleaseOnHeldInterrupt, matching the count of 7 returned by getModes.
     */
    public static final int MODE_AND_THEN_IT_STOPPED = 0;
    public static final int MODE_DIVINE_SMITE = 1;
    public static final int MODE_WORLD_CREATOR = 2;
    public static final int MODE_DISCARD = 3;
    public static final int MODE_JUDGEMENT_DAY = 4;
    public static final int MODE_IN_GODS_IMAGE = 5;
    public static final int MODE_DESCEND = 6;

    public DawnOfCreationSkill() { super(SkillType.INTRINSIC); }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/intrinsic/dawn_of_creation.png");
    }

    @Override public double getDefaultAcquiringMagiculeCost() { return 0; }
    public int getMaxMastery() { return 1; }
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }
    public int getModes(ManasSkillInstance instance) { return 7; }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // floorMod wraps in both directions: going forward from 6 gives 0, and going back from 0
        // gives floorMod(-1, 7) = 6, where the % operator would give -1.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_AND_THEN_IT_STOPPED -> "dawn_of_creation.and_then_it_stopped";
            case MODE_DIVINE_SMITE -> "dawn_of_creation.divine_smite";
            case MODE_WORLD_CREATOR -> "dawn_of_creation.world_creator";
            case MODE_DISCARD -> "dawn_of_creation.discard";
            case MODE_JUDGEMENT_DAY -> "dawn_of_creation.judgement_day";
            case MODE_IN_GODS_IMAGE -> "dawn_of_creation.in_gods_image";
            case MODE_DESCEND -> "dawn_of_creation.descend";
            // Mode numbers outside 0 to 6 fall back to the parent's id.
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            // Divine Smite and In God's Image share one price; And Then It Stopped, Discard,
            // Descend and any unknown mode fall to the default and cost nothing.
            case MODE_DIVINE_SMITE, MODE_IN_GODS_IMAGE -> 100_000;
            case MODE_WORLD_CREATOR -> 250_000;
            case MODE_JUDGEMENT_DAY -> 200_000;
            default -> 0;
        };
    }

    /**
     * 72,000 ticks is one hour at the game's 20 ticks per second.
     */
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) { return 72_000; }

    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity,
                                                       int heldTicks, int mode) {
        // Only these four modes ask for a release when a hold is interrupted; World Creator,
        // Discard and In God's Image return false.
        return mode == MODE_AND_THEN_IT_STOPPED || mode == MODE_DIVINE_SMITE
                || mode == MODE_JUDGEMENT_DAY || mode == MODE_DESCEND;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        DawnOfCreationManager.setRetaliatoryAuthority(instance, entity, true);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        DawnOfCreationManager.setRetaliatoryAuthority(instance, entity, false);
    }

    @Override public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        DawnOfCreationManager.onLearn(instance, entity);
    }

    @Override public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        DawnOfCreationManager.onForget(instance, entity);
        super.onForgetSkill(instance, entity);
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().isClientSide()) DawnOfCreationManager.tickSkill(instance, entity);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) return;
        DawnOfCreationManager.press(instance, entity, mode);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // The client reports true without asking the manager, so only the server's call to hold
        // decides the result.
        if (entity.level().isClientSide()) return true;
        return DawnOfCreationManager.hold(instance, entity, heldTicks, mode);
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, int maxHeldTime) {
        if (!entity.level().isClientSide()) DawnOfCreationManager.release(instance, entity, heldTicks, mode);
    }
}
