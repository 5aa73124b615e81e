/*
 * Pressing designates a zone centred on the player for 120 seconds, kept in the skill instance's
 * tag. While the zone is active, the tick handler works on every tenth player tick. It buffs the
 * player and allies in a box around the stored centre and restores some of their magicules.
 * Everything else in the box takes magic damage once per second, and particles mark the edge of
 * the zone.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

public final class ArmedZoneSkill extends Skill {
    /**
     * These tag keys hold the expiry game time and the centre coordinates; each press overwrites
     * all four, moving and renewing the zone.
     */
    private static final String ACTIVE_UNTIL = "ArmedZoneUntil";
    private static final String X = "ArmedZoneX";
    private static final String Y = "ArmedZoneY";
    private static final String Z = "ArmedZoneZ";

    public ArmedZoneSkill() {
        super(SkillType.INTRINSIC);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/stigma/armed_zone.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0;
    }

    public int getMaxMastery() {
        return 1000;
    }

    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return "armed_zone.designate_zone";
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide() || instance.onCoolDown(0)) return;
        CompoundTag tag = instance.getOrCreateTag();
        // 20 ticks per second × 120 = 2400 ticks after the current game time.
        tag.putLong(ACTIVE_UNTIL, player.level().getGameTime() + 20L * 120L);
        tag.putDouble(X, player.getX());
        tag.putDouble(Y, player.getY());
        tag.putDouble(Z, player.getZ());
        instance.setCoolDown(120, 0);
        instance.addMasteryPoint(player);
        instance.markDirty();
        NewSkillSupport.send(player, "Armed Zone designated for 120 seconds.", ChatFormatting.GOLD);
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide() || player.tickCount % 10 != 0) return;
        CompoundTag tag = instance.getOrCreateTag();
        // A missing key reads as 0 from CompoundTag, so a zone never designated counts as expired.
        if (tag.getLong(ACTIVE_UNTIL) <= player.level().getGameTime()) return;
        // The box spans ±8 blocks on x and z (±16 once mastered), from 4 below to 8 above the
        // stored y.
        double radius = instance.isMastered(player) ? 16.0D : 8.0D;
        double x = tag.getDouble(X);
        double y = tag.getDouble(Y);
        double z = tag.getDouble(Z);
        // The level must be a ServerLevel for sendParticles; otherwise no buffs or damage are
        // applied either.
        if (!(player.level() instanceof ServerLevel level)) return;
        // Allies inside the zone are buffed; everyone else takes magic damage once per second.
        for (LivingEntity living : player.level().getEntitiesOfClass(LivingEntity.class, new AABB(x - radius, y - 4, z - radius, x + radius, y + 8, z + radius))) {
            if (living == player || living.isAlliedTo(player)) {
                // The 30-tick duration outlasts the 10-tick refresh gap, so effects don't lapse
                // between passes; the player gets Resistance amplifier 1, allies amplifier 0.
                living.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 30, living == player ? 1 : 0, false, false));
                living.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 30, 0, false, false));
                var existence = TensuraStorages.getExistenceFrom(living);
                // Adds 0.5% of max magicules per pass (1% per second), clamped at the max: with
                // max 10000, each pass adds 50.
                existence.setMagicule(Math.min(EnergyHelper.getMaxMagicule(living), existence.getMagicule() + EnergyHelper.getMaxMagicule(living) * 0.005D));
                existence.markDirty();
            } else if (player.tickCount % 20 == 0) {
                // EP is capped at 3,000,000, so damage ranges from 4 (0 EP) to 24; e.g. 1,500,000
                // EP gives 4 + 10 = 14.
                float damage = (float) Math.min(24.0D, 4.0D + Math.min(3000000.0D, EnergyHelper.getMaxEP(player)) / 150000.0D);
                living.hurt(player.damageSources().magic(), damage);
            }
        }
        if (player.tickCount % 20 == 0) {
            // Four bursts at 0°, 90°, 180° and 270° on the zone's horizontal radius, once per
            // second.
            for (int i = 0; i < 4; i++) {
                double angle = (Math.PI * 2.0D * i) / 4.0D;
                level.sendParticles(ParticleTypes.CRIT, x + Math.cos(angle) * radius, y + 1.0D, z + Math.sin(angle) * radius, 12, 0.2, 0.5, 0.2, 0.05);
            }
        }
    }
}
