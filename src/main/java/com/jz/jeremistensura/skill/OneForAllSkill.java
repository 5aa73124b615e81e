/*
 * Defines a free unique skill with three pressed modes; the rules on who may own it live in
 * OneForAllSavedData, and the actions are handed to OneForAllManager. Learning and forgetting
 * notify the manager on the server only: learning runs the parent's handler first, forgetting runs
 * it last. A press by a ServerPlayer on its first tick opens the stockpile or legacy view, or
 * tries to pass the torch, adding mastery only when that succeeds. The skill cannot be toggled and
 * is not affected by status or ability effects.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * One For All skill: stockpile, pass-the-torch and legacy modes, with ownership
 * tracked in {@link OneForAllSavedData}.
 */
public final class OneForAllSkill extends Skill {
    public static final int MODE_STOCKPILE = 0;
    public static final int MODE_PASS_TORCH = 1;
    public static final int MODE_LEGACY = 2;

    public OneForAllSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/one_for_all.png");
    }

    @Override
    public int getMaxMastery() {
        // A single successful pass reaches the cap.
        return 1;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0D;
    }

    @Override
    public double getMagiculeCost(net.minecraft.world.entity.LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0D;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, net.minecraft.world.entity.LivingEntity entity) {
        return false;
    }

    @Override
    protected boolean isAffectedByStatus(ManasSkillInstance instance, net.minecraft.world.entity.LivingEntity entity, int mode) {
        return false;
    }

    @Override
    protected boolean isAffectedByAbility(ManasSkillInstance instance, net.minecraft.world.entity.LivingEntity entity, int mode) {
        return false;
    }

    @Override
    public int nextMode(net.minecraft.world.entity.LivingEntity entity, ManasSkillInstance instance,
                        int currentMode, boolean reverse) {
        // floorMod keeps the result non-negative when stepping backwards: from 0 with reverse, -1
        // becomes 2; from 2 going forward, 3 becomes 0.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), this.getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_STOCKPILE -> "one_for_all.stockpile";
            case MODE_PASS_TORCH -> "one_for_all.pass_torch";
            case MODE_LEGACY -> "one_for_all.legacy";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, net.minecraft.world.entity.LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        if (!entity.level().isClientSide()) {
            OneForAllManager.onLearn(instance, entity);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, net.minecraft.world.entity.LivingEntity entity) {
        if (!entity.level().isClientSide()) {
            OneForAllManager.onForget(instance, entity);
        }
        super.onForgetSkill(instance, entity);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, net.minecraft.world.entity.LivingEntity entity, int heldTicks, int mode) {
        // Acts only for server players and only when heldTicks is 0, so holding the key does not
        // repeat the action.
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide() || heldTicks != 0) {
            return;
        }
        switch (mode) {
            case MODE_STOCKPILE -> OneForAllManager.openStockpile(player);
            case MODE_PASS_TORCH -> {
                // Mastery goes to the passing player only when passTorch reports success.
                if (OneForAllManager.passTorch(player)) {
                    instance.addMasteryPoint(player);
                }
            }
            case MODE_LEGACY -> OneForAllManager.openLegacy(player);
            default -> {
            }
        }
    }
}
