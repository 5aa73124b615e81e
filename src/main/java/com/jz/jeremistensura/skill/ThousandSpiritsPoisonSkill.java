/*
 * Intrinsic skill that infects one target and wears it down over 240 seconds. A press records
 * three values in the target's persistent data: the caster's UUID, the start game time and a
 * health cap. It also gives the target a long poison. Every 10 ticks the caster scans a 64-block
 * box for entities carrying its UUID. It deals magic damage that grows with elapsed time, adds
 * weakness and later slowness, and pushes health back down to the lowest value seen. Once 240
 * seconds pass, the keys and the poison are cleared. While the skill is toggled, the holder
 * rejects incoming poison.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class ThousandSpiritsPoisonSkill extends Skill {
    public ThousandSpiritsPoisonSkill() {
        super(SkillType.INTRINSIC);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/stigma/thousand_spirits_poison.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 100_000.0D;
    }

    @Override
    public int getMaxMastery() {
        return 1000;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return "thousand_spirits_poison";
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // The skill has a single mode, so its cooldown is kept in slot 0.
        if (entity.level().isClientSide() || instance.onCoolDown(0)) {
            return;
        }
        LivingEntity target = NewSkillSupport.target(entity, 8.0D);
        if (target == null) {
            return;
        }
        // A target with the tensura poison_nullification skill is immune, and the rejected attempt
        // sets no cooldown.
        if (SkillAPI.getSkillsFrom(target).getSkill(ResourceLocation.fromNamespaceAndPath("tensura", "poison_nullification")).isPresent()) {
            NewSkillSupport.send(entity, "Poison Nullification rejected Thousand Spirits Poison.", ChatFormatting.GRAY);
            return;
        }
        CompoundTag tag = target.getPersistentData();
        tag.putUUID("ThousandSpiritsCaster", entity.getUUID());
        tag.putLong("ThousandSpiritsStart", entity.level().getGameTime());
        // The cap starts at the target's health when infected. onTick only ever lowers it.
        tag.putFloat("ThousandSpiritsHealthCap", target.getHealth());
        // 20 * 240 = 4800 ticks, the same span after which onTick clears the infection.
        target.addEffect(new MobEffectInstance(MobEffects.POISON, 20 * 240, 0));
        instance.setCoolDown(120, 0);
        instance.addMasteryPoint(entity);
        NewSkillSupport.send(entity, "Thousand Spirits Poison infected the target.", ChatFormatting.DARK_GREEN);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // The work runs only on server ticks where the caster's tickCount is a multiple of 10.
        if (entity.level().isClientSide() || entity.tickCount % 10 != 0) {
            return;
        }
        // Only targets within 64 blocks of the caster are processed. A target farther away keeps
        // its tags but takes no damage until it comes back in range.
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(64.0D),
            e -> e.getPersistentData().hasUUID("ThousandSpiritsCaster") && e.getPersistentData().getUUID("ThousandSpiritsCaster").equals(entity.getUUID()))) {
            // If the caster is dead, only the caster key is removed, which already keeps the
            // target out of later scans, and the poison is cleared.
            if (!entity.isAlive()) {
                target.getPersistentData().remove("ThousandSpiritsCaster");
                target.removeEffect(MobEffects.POISON);
                continue;
            }
            long elapsed = entity.level().getGameTime() - target.getPersistentData().getLong("ThousandSpiritsStart");
            // Stage rises every 1200 ticks (60 s). Below 1200 the stage is 1, from 1200 it is 2,
            // from 2400 it is 3 and from 3600 it is 4. For example, an elapsed time of 2500 gives
            // stage 3.
            int stage = elapsed >= 20 * 180 ? 4 : elapsed >= 20 * 120 ? 3 : elapsed >= 20 * 60 ? 2 : 1;
            float before = target.getHealth();
            // Each pass deals stage × 0.75 damage, from 0.75 at stage 1 up to 3.0 at stage 4.
            target.hurt(entity.damageSources().magic(), stage * 0.75F);
            // Health may never climb back above the lowest value reached while poisoned
            target.getPersistentData().putFloat("ThousandSpiritsHealthCap", Math.min(target.getPersistentData().getFloat("ThousandSpiritsHealthCap"), Math.min(before, target.getHealth())));
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30, Math.max(0, stage - 1), false, false));
            if (stage >= 3) {
                // From stage 3 on, slowness is added with amplifier stage − 2: Slowness II at
                // stage 3 and Slowness III at stage 4.
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, stage - 2, false, false));
            }
            // Any healing since the last pass is undone by setting health back to the stored cap.
            if (target.getHealth() > target.getPersistentData().getFloat("ThousandSpiritsHealthCap")) {
                target.setHealth(target.getPersistentData().getFloat("ThousandSpiritsHealthCap"));
            }
            // After 4800 ticks, all three keys and the poison are removed, ending the infection.
            if (elapsed >= 20 * 240) {
                target.getPersistentData().remove("ThousandSpiritsCaster");
                target.getPersistentData().remove("ThousandSpiritsStart");
                target.getPersistentData().remove("ThousandSpiritsHealthCap");
                target.removeEffect(MobEffects.POISON);
            }
        }
    }

    @Override
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, Entity source, Changeable<MobEffectInstance> effect) {
        // The result is false only when the skill is toggled and the incoming effect is poison. An
        // untoggled skill, a null effect or any other effect gives true.
        return !instance.isToggled() || effect.get() == null || !effect.get().getEffect().equals(MobEffects.POISON);
    }
}
