/*
 * Declares a four-mode unique skill whose effects are carried out by RuleManager, and only for
 * server players. A press first checks that mode's cooldown. It then opens a rule editor aimed at
 * the entity the player is looking at, with CUSTOM creation for write rule and PRESET for simple
 * commandment. Otherwise it forces a punishment or begins a courtroom. The courtroom mode spans
 * the whole press-hold-release cycle: beginCourtroom on press, tickCourtroom on each held tick
 * deciding whether the hold continues, and endCourtroom on release.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.rule.Rule;
import com.jz.jeremistensura.rule.RuleManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public class RulebookSkill extends Skill {
    public static final int MODE_WRITE_RULE = 0;
    public static final int MODE_SIMPLE_COMMANDMENT = 1;
    public static final int MODE_PUNISHMENT = 2;
    public static final int MODE_COURTROOM = 3;

    public RulebookSkill() {
        super(SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/rulebook.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 250_000.0D;
    }

    public int getMaxMastery() {
        return 1_000;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        return 600;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // floorMod wraps both ways over four modes, so reversing from 0 gives 3 and advancing from
        // 3 gives 0.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_WRITE_RULE -> "rulebook.write_rule";
            case MODE_SIMPLE_COMMANDMENT -> "rulebook.simple_commandment";
            case MODE_PUNISHMENT -> "rulebook.punishment";
            case MODE_COURTROOM -> "rulebook.courtroom";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_WRITE_RULE -> 50_000.0D;
            case MODE_SIMPLE_COMMANDMENT -> 30_000.0D;
            case MODE_PUNISHMENT -> 75_000.0D;
            // Courtroom is listed explicitly at zero cost, matching the default that unknown modes
            // fall to.
            case MODE_COURTROOM -> 0.0D;
            default -> 0.0D;
        };
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) {
            return;
        }
        // The cooldown is looked up for the pressed mode only, so one mode cooling down does not
        // block the others.
        if (instance.onCoolDown(mode)) {
            return;
        }

        if (mode == MODE_WRITE_RULE || mode == MODE_SIMPLE_COMMANDMENT) {
            // Looks for a target up to 20 blocks away. A missing target or the player themselves
            // is refused with a red action-bar message, and nothing opens.
            LivingEntity target = RuleManager.target(player, 20.0D);
            if (target == null || target == player) {
                player.displayClientMessage(Component.literal("Look at a living target within 20 blocks.")
                        .withStyle(ChatFormatting.RED), true);
                return;
            }
            RuleManager.openEditor(player, target,
                    mode == MODE_WRITE_RULE ? Rule.CreationType.CUSTOM : Rule.CreationType.PRESET, false);
        } else if (mode == MODE_PUNISHMENT) {
            // Punishment and courtroom need no target and go straight to the manager.
            RuleManager.forcePunishment(player);
        } else if (mode == MODE_COURTROOM) {
            RuleManager.beginCourtroom(player);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // The client always reports the hold as continuing, and only the server consults the
        // courtroom.
        if (entity.level().isClientSide()) return true;
        if (mode == MODE_COURTROOM && entity instanceof ServerPlayer player) {
            // In courtroom mode the manager's answer decides whether the hold goes on. Every other
            // mode keeps holding with no effect.
            return RuleManager.tickCourtroom(player, heldTicks);
        }
        return true;
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, int maxHeldTime) {
        if (entity.level().isClientSide()) return;
        // Release only matters for the courtroom, which is closed through endCourtroom.
        if (mode == MODE_COURTROOM && entity instanceof ServerPlayer player) {
            RuleManager.endCourtroom(player);
        }
    }
}
