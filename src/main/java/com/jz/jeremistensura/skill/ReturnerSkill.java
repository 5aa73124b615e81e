/*
 * Declares a six-mode unique skill that acts only for server players and delegates each action to
 * ReturnerManager. Cycling modes stamps the current game time into the instance tag under
 * JeremisModeSwitchTick. onPressed ignores presses within two ticks of that stamp, so a press
 * arriving alongside a mode switch does not fire the newly selected mode. Every mode, MODE_RETURN
 * included, goes through ReturnerManager.activate on press. MODE_RETURN alone also routes hold and
 * release to holdReturn and releaseReturn. Learning and forgetting create and clear the manager's
 * state for the player.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.returner.ReturnerManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class ReturnerSkill extends Skill {
    public static final int MODE_VAULT = 0;
    public static final int MODE_SUBSPACE = 1;
    public static final int MODE_HOLY_WEAPON = 2;
    public static final int MODE_ASK_QUESTION = 3;
    public static final int MODE_SUMMON_WEAPON = 4;
    public static final int MODE_RETURN = 5;

    public ReturnerSkill() {
        super(SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/returner.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    public int getMaxMastery() {
        return 2_000;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    public int getModes(ManasSkillInstance instance) {
        return 6;
    }

    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        return 200;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // The stamp is written before the new mode is computed. markDirty flags the instance as
        // changed so the tag update is not lost.
        instance.getOrCreateTag().putLong("JeremisModeSwitchTick", entity.level().getGameTime());
        instance.markDirty();
        // floorMod wraps both directions, so reversing from mode 0 gives 5 and advancing from mode
        // 5 gives 0.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_VAULT -> "returner.vault";
            case MODE_SUBSPACE -> "returner.subspace";
            case MODE_HOLY_WEAPON -> "returner.holy_weapon";
            case MODE_ASK_QUESTION -> "returner.ask_question";
            case MODE_SUMMON_WEAPON -> "returner.summon_holy_weapon";
            case MODE_RETURN -> "returner.return";
            default -> super.getModeId(instance, mode);
        };
    }

    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int heldTicks,
                                                       int mode) {
        // Asking for release on interruption guarantees releaseReturn is reached even when a
        // return hold is cut short.
        return mode == MODE_RETURN;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Only server players get manager state, so other entities that learn this skill have
        // nothing to clean up in onForgetSkill.
        if (entity instanceof ServerPlayer player) {
            ReturnerManager.onLearn(instance, player);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            ReturnerManager.onForget(player);
        }
        super.onForgetSkill(instance, entity);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player)) return;
        // If the switch happened at tick 100, a press at tick 102 gives 2 ≤ 2 and is ignored,
        // while a press at tick 103 activates. With no stamp stored, getLong yields 0, so only
        // presses in a world's first two ticks are dropped.
        if (entity.level().getGameTime() - instance.getOrCreateTag().getLong("JeremisModeSwitchTick") <= 2L) {
            return;
        }
        ReturnerManager.activate(instance, player, mode);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity instanceof ServerPlayer player && mode == MODE_RETURN) {
            return ReturnerManager.holdReturn(instance, player, heldTicks);
        }
        // Other modes and non-player entities return true, so the hold keeps running without doing
        // anything.
        return true;
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, int maxHeldTime) {
        if (entity instanceof ServerPlayer player && mode == MODE_RETURN) {
            ReturnerManager.releaseReturn(player, heldTicks);
        }
    }
}
