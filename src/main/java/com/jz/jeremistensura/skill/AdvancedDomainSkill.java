/*
 * An intrinsic skill with two modes, open domain and technique, both costing nothing in magicules,
 * that hands all server-side work to DomainManager. In technique mode a press calls
 * useAdvancedTechnique. In open mode a press, each held tick and the release go to
 * onDomainPressed, holdDomain and releaseDomain, each given the domain type from
 * DomainManager.advancedType(entity). A hold can last up to 200 ticks. On the client, press and
 * release do nothing, and held returns true without contacting DomainManager.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.domain.DomainManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class AdvancedDomainSkill extends Skill {
    public static final int MODE_OPEN = 0;
    public static final int MODE_TECHNIQUE = 1;

    public AdvancedDomainSkill() {
        super(SkillType.INTRINSIC);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/advanced_domains.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0;
    }

    public int getMaxMastery() {
        return 1;
    }

    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        return 200;
    }

    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // An interrupted hold triggers release only in open mode, so the domain still reaches
        // releaseDomain; technique mode has nothing to release, since onRelease returns early for
        // it.
        return mode == MODE_OPEN;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // floorMod keeps the result in 0..1 when cycling backwards: from 0 in reverse, 0 - 1 = -1
        // and floorMod(-1, 2) = 1.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), 2);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return mode == MODE_TECHNIQUE ? "advanced_domain.technique" : "advanced_domain.open";
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Validation of the learned domain runs only on the server side.
        if (!entity.level().isClientSide()) DomainManager.validateLearnedDomain(instance, entity, DomainManager.advancedType(entity));
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) return;
        if (mode == MODE_TECHNIQUE) {
            DomainManager.useAdvancedTechnique(entity);
            return;
        }
        DomainManager.onDomainPressed(entity, DomainManager.advancedType(entity));
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // The client returns true without consulting DomainManager, and technique mode returns
        // false, so only an open-mode hold on the server depends on holdDomain's result.
        if (entity.level().isClientSide()) return true;
        if (mode != MODE_OPEN) return false;
        return DomainManager.holdDomain(instance, entity, DomainManager.advancedType(entity), heldTicks);
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, int maxHeldTime) {
        if (entity.level().isClientSide() || mode != MODE_OPEN) return;
        DomainManager.releaseDomain(entity, DomainManager.advancedType(entity), heldTicks);
    }
}
