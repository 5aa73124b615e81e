/*
 * An intrinsic skill that costs no magicules to acquire or use. Its learn, press, hold and release
 * callbacks go to DomainManager with the EMPTY domain type, on the server side only. It has one
 * mode and a mastery cap of 1. A hold lasts at most 200 ticks, and an interrupted hold asks for
 * release to fire anyway.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.domain.DomainManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class EmptyDomainSkill extends Skill {
    public EmptyDomainSkill() {
        super(Skill.SkillType.INTRINSIC);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/empty_domain.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0D;
    }

    public int getMaxMastery() {
        return 1;
    }

    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return "empty_domain.open";
    }

    /**
     * 200 ticks is 10 seconds at the standard 20 ticks per second.
     */
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        return 200;
    }

    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        return true;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Validation runs only on the server, once the base class has finished learning the skill.
        if (!entity.level().isClientSide()) {
            DomainManager.validateLearnedDomain(instance, entity, DomainManager.DomainType.EMPTY);
        }
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!entity.level().isClientSide()) {
            DomainManager.onDomainPressed(entity, DomainManager.DomainType.EMPTY);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // The client always reports that the hold continues; on the server, holdDomain's result
        // decides whether it does.
        if (entity.level().isClientSide()) {
            return true;
        }
        return DomainManager.holdDomain(instance, entity, DomainManager.DomainType.EMPTY, heldTicks);
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, int maxHeldTime) {
        if (!entity.level().isClientSide()) {
            DomainManager.releaseDomain(entity, DomainManager.DomainType.EMPTY, heldTicks);
        }
    }
}
