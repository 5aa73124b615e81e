/*
 * A unique skill costing 100000 magicules to acquire, with four modes that cycle in either
 * direction, and neither toggled nor ticking. On the server, a press by a ServerPlayer dispatches
 * by mode to AvatarManager: create an avatar, open the consciousness designation, issue an order,
 * or use the harem mode. Forgetting the skill notifies AvatarManager before the base class handles
 * the removal.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.avatar.AvatarManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class AvatarSkill extends Skill {
    public static final int MODE_CREATE_AVATAR = 0;
    public static final int MODE_DESIGNATE_CONSCIOUSNESS = 1;
    public static final int MODE_ORDER = 2;
    public static final int MODE_HAREM = 3;

    public AvatarSkill() {
        super(SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/avatar.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 100000.0D;
    }

    public int getMaxMastery() {
        return 1000;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // Wraps using getModes: reverse from 0 gives floorMod(-1, 4) = 3, and forward from 3 gives
        // 0.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_CREATE_AVATAR -> "avatar.create_avatar";
            case MODE_DESIGNATE_CONSCIOUSNESS -> "avatar.designate_consciousness";
            case MODE_ORDER -> "avatar.order";
            case MODE_HAREM -> "avatar.harem";
            // Modes outside 0..3 fall back to the base class id.
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // AvatarManager is told first, while the skill is still held, then the base class removal
        // runs.
        if (entity instanceof ServerPlayer player && !entity.level().isClientSide()) AvatarManager.onAvatarSkillForgotten(player);
        super.onForgetSkill(instance, entity);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return;
        switch (mode) {
            case MODE_CREATE_AVATAR -> {
                // Only this mode checks a cooldown in this method, on the slot numbered
                // MODE_CREATE_AVATAR; the other modes pass straight through to AvatarManager.
                if (!instance.onCoolDown(MODE_CREATE_AVATAR)) AvatarManager.createAvatar(instance, player);
            }
            case MODE_DESIGNATE_CONSCIOUSNESS -> AvatarManager.openDesignation(player);
            case MODE_ORDER -> AvatarManager.useOrder(instance, player);
            case MODE_HAREM -> AvatarManager.useHarem(instance, player);
            default -> {
            }
        }
    }
}
