/*
 * Defines an ultimate skill with six press-activated modes that cycle in both directions and are
 * never toggled. On a server player's press each mode hands off to RuleManager, either opening its
 * rule editor with a creation type and target or calling guilty or finalVerdict directly. Each
 * mode has its own magicule cost, and Absolute Commandment is free while RuleManager reports the
 * first law as available.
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

public class TheLawLordOfCommandmentsSkill extends Skill {
    /**
     * Mode values run from 0 to 5 and must stay in step with getModes, getModeId, getMagiculeCost
     * and onPressed.
     */
    public static final int MODE_ABSOLUTE_COMMANDMENT = 0;
    public static final int MODE_BINDING_VOW = 1;
    public static final int MODE_AMEND = 2;
    public static final int MODE_GUILTY = 3;
    public static final int MODE_WORLD_LAW = 4;
    public static final int MODE_FINAL_VERDICT = 5;

    public TheLawLordOfCommandmentsSkill() { super(Skill.SkillType.ULTIMATE); }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/the_law_lord_of_commandments.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() { return 2_000_000D; }

    public int getMaxMastery() { return 5_000; }

    /**
     * The skill is never toggled; all of its behaviour runs from onPressed.
     */
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return false; }

    public int getModes(ManasSkillInstance instance) { return 6; }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // floorMod wraps in both directions: reverse from 0 gives 5, and forward from 5 gives 0.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_ABSOLUTE_COMMANDMENT -> "the_law.absolute_commandment";
            case MODE_BINDING_VOW -> "the_law.binding_vow";
            case MODE_AMEND -> "the_law.amend_the_law";
            case MODE_GUILTY -> "the_law.guilty";
            case MODE_WORLD_LAW -> "the_law.world_law";
            case MODE_FINAL_VERDICT -> "the_law.final_verdict";
            // Unknown mode numbers fall back to the superclass id.
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // The same firstLawAvailable check in onPressed is passed to the editor, so the zero cost
        // and the first-law editor state agree.
        if (mode == MODE_ABSOLUTE_COMMANDMENT && RuleManager.firstLawAvailable(entity)) return 0D;
        return switch (mode) {
            case MODE_ABSOLUTE_COMMANDMENT -> 200_000D;
            case MODE_BINDING_VOW -> 100_000D;
            case MODE_AMEND -> 100_000D;
            case MODE_GUILTY -> 300_000D;
            case MODE_WORLD_LAW -> 500_000D;
            case MODE_FINAL_VERDICT -> 750_000D;
            default -> 0D;
        };
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Only server-side players can use the modes; other entities and the client return at
        // once.
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) return;
        // Cooldown is checked per mode, so one mode cooling down does not block the others.
        if (instance.onCoolDown(mode)) return;
        switch (mode) {
            case MODE_ABSOLUTE_COMMANDMENT -> {
                LivingEntity target = RuleManager.target(player, 20D);
                // Absolute Commandment and Binding Vow both require a target other than the caster
                // within 20 blocks.
                if (target == null || target == player) { player.displayClientMessage(Component.literal("Look at a living target within 20 blocks.").withStyle(ChatFormatting.RED), true); return; }
                boolean firstLaw = RuleManager.firstLawAvailable(player);
                RuleManager.openEditor(player, target, Rule.CreationType.ABSOLUTE, firstLaw);
            }
            case MODE_BINDING_VOW -> {
                LivingEntity target = RuleManager.target(player, 20D);
                if (target == null || target == player) { player.displayClientMessage(Component.literal("Look at another living target for a Binding Vow.").withStyle(ChatFormatting.RED), true); return; }
                RuleManager.openEditor(player, target, Rule.CreationType.BINDING, false);
            }
            case MODE_AMEND -> {
                LivingEntity target = RuleManager.target(player, 20D);
                // Amend falls back to the caster when nothing is targeted, so it never stops for
                // lack of a target.
                RuleManager.openEditor(player, target == null ? player : target, Rule.CreationType.AMEND, false);
            }
            case MODE_GUILTY -> RuleManager.guilty(player);
            // World Law always opens the editor with the caster as its target.
            case MODE_WORLD_LAW -> RuleManager.openEditor(player, player, Rule.CreationType.WORLD, false);
            case MODE_FINAL_VERDICT -> RuleManager.finalVerdict(player);
            default -> { return; }
        }
    }

}
