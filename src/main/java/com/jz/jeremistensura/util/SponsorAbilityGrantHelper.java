/*
 * Turns a typed skill name into a registered skill id and grants that skill to a player, either
 * permanently or for a limited time, with no magicule cost.
 */
package com.jz.jeremistensura.util;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class SponsorAbilityGrantHelper {
    private SponsorAbilityGrantHelper() {}

    public static Optional<ResourceLocation> resolve(String raw) {
        if (raw == null || raw.isBlank()) return Optional.empty();
        // For example, " Magic Sense " becomes magic_sense and is tried as tensura:magic_sense,
        // then as jeremis_tensura:magic_sense.
        String normalized = raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        // When a namespace is given, only that exact id is accepted, and only if it parses and is
        // registered.
        if (normalized.contains(":")) {
            ResourceLocation explicit = ResourceLocation.tryParse(normalized);
            return explicit != null && SkillAPI.getSkillRegistry().get(explicit) != null
                    ? Optional.of(explicit) : Optional.empty();
        }
        ResourceLocation tensura = ResourceLocation.fromNamespaceAndPath("tensura", normalized);
        if (SkillAPI.getSkillRegistry().get(tensura) != null) return Optional.of(tensura);
        ResourceLocation addon = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", normalized);
        if (SkillAPI.getSkillRegistry().get(addon) != null) return Optional.of(addon);
        return Optional.empty();
    }

    public static boolean grantPermanent(ServerPlayer player, ResourceLocation id) {
        return grant(player, id, 0);
    }

    public static boolean grantTemporary(ServerPlayer player, ResourceLocation id, int ticks) {
        // Durations below 20 ticks are raised to 20, so a request for 5 ticks lasts 20; the 0
        // passed by grantPermanent means no removal time.
        return grant(player, id, Math.max(20, ticks));
    }

    private static boolean grant(ServerPlayer player, ResourceLocation id, int removeTicks) {
        if (player == null || id == null) return false;
        // jeremis_tensura:returner is never granted here.
        if (id.getNamespace().equals("jeremis_tensura") && id.getPath().equals("returner")) return false;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        // A skill the player already has is left untouched and reports false, so a temporary grant
        // does not extend or replace it.
        if (storage.getSkill(id).isPresent()) return false;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        if (skill == null) return false;
        TensuraSkillInstance instance = new TensuraSkillInstance(skill);
        instance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        if (removeTicks > 0) instance.setRemoveTime(removeTicks);
        boolean learned = SkillHelper.learnSkill(player, instance, -1, null);
        // Storage is marked dirty only when SkillHelper reports the skill as learned.
        if (learned) storage.markDirty();
        return learned;
    }
}
