/*
 * Implements a three-size fire attack that is used by pressing and cannot be toggled. Switching
 * modes stamps the game tick on the instance tag, so a press within 2 ticks of a switch is
 * ignored. A press works only for a server player who has either of two prerequisite skills,
 * enough broken seals, mastery for the large size, the mode off cooldown and the magicule cost
 * paid. It then burns and damages enemies inside a cone in front of the player, draws a flame
 * line, and sets the mode's cooldown and a mastery point.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.returner.ReturnerData;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class RedFireCannonSkill extends Skill {
    public RedFireCannonSkill() { super(Skill.SkillType.EXTRA); }
    @Override public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/magic/red_fire_cannon.png"); }
    @Override public double getDefaultAcquiringMagiculeCost() { return 0.0D; }
    @Override public int getMaxMastery() { return 1000; }
    @Override public int getModes(ManasSkillInstance instance) { return 3; }
    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return false; }

    @Override public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // The recorded tick is read by onPressed to drop presses right after a switch.
        instance.getOrCreateTag().putLong("JeremisModeSwitchTick", entity.level().getGameTime());
        instance.markDirty();
        // floorMod keeps the result in 0–2, so reversing from 0 gives −1, which becomes 2.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), 3);
    }

    @Override public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> "red_fire_cannon.small";
            case 1 -> "red_fire_cannon.regular";
            case 2 -> "red_fire_cannon.large";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return;
        // For example, after a switch at tick 100, presses at ticks 101–102 are ignored and tick
        // 103 fires; with no stored tick the value is 0, so the press passes.
        if (entity.level().getGameTime() - instance.getOrCreateTag().getLong("JeremisModeSwitchTick") <= 2) return;
        boolean hasReturner = SkillAPI.getSkillsFrom(player).getSkill(ModSkills.RETURNER.get()).isPresent()
                || SkillAPI.getSkillsFrom(player).getSkill(ModSkills.DISASTER_OF_QUESTIONS.get()).isPresent();
        if (!hasReturner) { NewSkillSupport.send(player, "Red Fire Cannon only answers a Returner.", ChatFormatting.RED); return; }
        // Uses the larger of the two seal counts.
        int seals = Math.max(ReturnerData.get(player).brokenSeals(), player.getPersistentData().getInt("JeremisQuestionSeals"));
        // Per-mode values (small, regular, large): seals 1, 5 and 10; cooldown 8, 20 and 60s; cost
        // 30000, 60000 and 100000; damage 150, 400 and 650; range 20, 40 and 60.
        int required = mode == 0 ? 1 : mode == 1 ? 5 : 10;
        if (seals < required) { NewSkillSupport.send(player, "More Returner seals must be broken.", ChatFormatting.RED); return; }
        if (mode == 2 && !instance.isMastered(player)) { NewSkillSupport.send(player, "Large Red Fire Cannon requires mastery.", ChatFormatting.RED); return; }
        int cooldown = mode == 0 ? 8 : mode == 1 ? 20 : 60;
        double cost = mode == 0 ? 30_000 : mode == 1 ? 60_000 : 100_000;
        float damage = mode == 0 ? 150 : mode == 1 ? 400 : 650;
        double range = mode == 0 ? 20 : mode == 1 ? 40 : 60;
        // The cooldown is checked first, so no magicules are consumed while the mode is cooling
        // down.
        if (instance.onCoolDown(mode) || !NewSkillSupport.consumeMagicules(player, cost)) return;
        for (LivingEntity target : NewSkillSupport.enemies(player, range)) {
            // The unit direction to the target is compared with the unit look vector; a dot above
            // 0.84 keeps targets within about 33 degrees of the line of sight.
            if (target.position().subtract(player.position()).normalize().dot(player.getLookAngle()) > 0.84) {
                // Fire lasts 15s, or 30s for the large size, at 20 ticks per second.
                target.setRemainingFireTicks(20 * (mode == 2 ? 30 : 15));
                target.hurt(player.damageSources().magic(), damage);
            }
        }
        NewSkillSupport.lineParticles(player, range, ParticleTypes.FLAME);
        // The cooldown and mastery point apply after a paid cast even when no target is hit.
        instance.setCoolDown(cooldown, mode);
        instance.addMasteryPoint(player);
    }
}
