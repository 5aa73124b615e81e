/*
 * Extends the parent time skill with three modes: a wide time stop, a targeted "overwrite" on one
 * nearby entity, and a projectile freeze. Mode numbers that match none of the three fall through
 * to the superclass for mode ids and presses, and cost 0 magicules. Presses run only on the
 * server. Each press handler returns early while its mode is on cooldown. Otherwise it calls
 * TemporalAuthorityHelper, grants a mastery point, starts that mode's cooldown and reports the
 * outcome to the user in chat.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSounds;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class TheWorldOverHeavenKingOfTemporalDominionSkill extends ChronosLordOfStoppedTimeSkill {
    /**
     * Each mode number also serves as the key of that mode's own cooldown slot, so the three modes
     * cool down independently.
     */
    public static final int MODE_HEAVENS_TIME_STOP = 0;
    public static final int MODE_TEMPORAL_OVERWRITE = 1;
    public static final int MODE_OVER_HEAVEN_FROZEN_PROJECTILES = 2;

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/the_world_over_heaven_king_of_temporal_dominion.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 8_000_000.0D;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // getModes reports 3, so the default branch is reached only by values outside 0 to 2.
        return switch (mode) {
            case MODE_HEAVENS_TIME_STOP -> "the_world_over_heaven.heavens_time_stop";
            case MODE_TEMPORAL_OVERWRITE -> "the_world_over_heaven.temporal_overwrite";
            case MODE_OVER_HEAVEN_FROZEN_PROJECTILES -> "the_world_over_heaven.frozen_projectiles";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_HEAVENS_TIME_STOP -> 1_500_000.0D;
            case MODE_TEMPORAL_OVERWRITE -> 250_000.0D;
            case MODE_OVER_HEAVEN_FROZEN_PROJECTILES -> 2_500.0D;
            default -> 0.0D;
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // The client returns before any cooldown, damage or stasis is applied, so all state
        // changes happen on the server.
        if (entity.level().isClientSide()) return;
        switch (mode) {
            case MODE_HEAVENS_TIME_STOP -> useHeavensTimeStop(instance, entity);
            case MODE_TEMPORAL_OVERWRITE -> useTemporalOverwrite(instance, entity);
            case MODE_OVER_HEAVEN_FROZEN_PROJECTILES -> useFrozenProjectilesOverHeaven(instance, entity);
            default -> super.onPressed(instance, entity, heldTicks, mode);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) return true;

        // Holding this mode freezes projectiles within 12 blocks on every held call, and skips the
        // cooldown check and the mastery point that a press applies.
        if (mode == MODE_OVER_HEAVEN_FROZEN_PROJECTILES) {
            TemporalAuthorityHelper.freezeNearbyProjectiles(entity, 12.0D);
        }
        return true;
    }

    protected void useHeavensTimeStop(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_HEAVENS_TIME_STOP)) {
            return;
        }

        TemporalAuthorityHelper.ClashResult clash = TemporalAuthorityHelper.resolveTemporalClash(entity, 100.0D, TemporalAuthorityHelper.TIER_KING, true);
        if (!clash.success) {
            TemporalAuthorityHelper.sendAction(entity, clash.message, ChatFormatting.RED);
            // A lost clash still costs a 60-tick cooldown, so a failed attempt cannot be retried
            // at once.
            instance.setCoolDown(60, MODE_HEAVENS_TIME_STOP);
            return;
        }

        // The base duration is 400 ticks, scaled by the clash multiplier and floored at 60. A
        // multiplier of 1.0 gives 400 ticks (20 s), and 0.1 gives 40, which is raised to 60 (3 s).
        int durationTicks = (int) Math.max(60L, Math.round(400.0D * clash.durationMultiplier));
        TemporalAuthorityHelper.applyStasis(entity, 100.0D, durationTicks, TemporalAuthorityHelper.TIER_KING,
            ModSounds.THE_WORLD_OVER_HEAVEN_TIME_STOP_START.get(),
            ModSounds.THE_WORLD_OVER_HEAVEN_TIME_STOP_END.get());
        instance.addMasteryPoint(entity);
        instance.setCoolDown(600, MODE_HEAVENS_TIME_STOP);
        // Dividing by 20.0 converts ticks to seconds, so 400 ticks is shown as "20.00".
        TemporalAuthorityHelper.sendAction(entity, "Heaven's Time Stop dominates a 100-block radius for " + String.format("%.2f", durationTicks / 20.0) + " seconds.", ChatFormatting.GOLD);
    }

    protected void useFrozenProjectilesOverHeaven(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_OVER_HEAVEN_FROZEN_PROJECTILES)) {
            return;
        }

        TemporalAuthorityHelper.freezeNearbyProjectiles(entity, 12.0D);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(30, MODE_OVER_HEAVEN_FROZEN_PROJECTILES);
        TemporalAuthorityHelper.sendAction(entity, "Nearby projectiles were frozen in place.", ChatFormatting.AQUA);
    }

    protected void useTemporalOverwrite(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_TEMPORAL_OVERWRITE)) {
            return;
        }

        LivingEntity target = TemporalAuthorityHelper.getTarget(entity, 8.0D);
        if (target == null) {
            TemporalAuthorityHelper.sendAction(entity, "No target to overwrite.", ChatFormatting.YELLOW);
            // A miss gets a short 15-tick cooldown instead of the full 180.
            instance.setCoolDown(15, MODE_TEMPORAL_OVERWRITE);
            return;
        }

        // Deals generic damage equal to a tenth of the target's maximum health, e.g. 2.0 against a
        // target with a 20-health maximum.
        target.hurt(target.damageSources().generic(), target.getMaxHealth() * 0.10F);
        // Moves the target 0.1 blocks up at its current x and z.
        target.teleportTo(target.getX(), target.getY() + 0.1D, target.getZ());
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        // Drains 15% of the target's maximum magicules, clamped at zero. With a 1,000,000 maximum
        // and 100,000 current, 100,000 − 150,000 gives 0.
        existence.setMagicule(Math.max(0.0D, existence.getMagicule() - EnergyHelper.getMaxMagicule(target) * 0.15D));
        // Marks the existence storage dirty after the write, so the new magicule value is treated
        // as changed.
        existence.markDirty();

        instance.addMasteryPoint(entity);
        instance.setCoolDown(180, MODE_TEMPORAL_OVERWRITE);
        TemporalAuthorityHelper.sendAction(entity, "Temporal Overwrite rewrote the target's recent state.", ChatFormatting.LIGHT_PURPLE);
    }
}
