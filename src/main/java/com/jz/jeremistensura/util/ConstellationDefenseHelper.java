/*
 * Gives Narrative- and Myth-grade Constellation entities a spiritual defense skill and records the
 * granted tier under a persistent-data key. The grade picks both the stored tier name and the
 * skill id. The skill is learned only if the entity lacks it and the skill registry knows it.
 */
package com.jz.jeremistensura.util;

import com.jz.jeremistensura.npc.NpcConstellation;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Grade-wide Constellation defense. Narrative grants Spiritual Attack Resistance, Myth grants
 * Spiritual Attack Nullification, and the granted tier is recorded in the entity's persistent data.
 */
public final class ConstellationDefenseHelper {
    public static final String TAG_SPIRITUAL_DEFENSE = "JeremisConstellationSpiritualDefense";
    /**
     * tryParse yields null on a bad id; the apply path then returns before touching the entity.
     */
    private static final ResourceLocation SPIRITUAL_RESISTANCE =
            ResourceLocation.tryParse("tensura:spiritual_attack_resistance");
    private static final ResourceLocation SPIRITUAL_NULLIFICATION =
            ResourceLocation.tryParse("tensura:spiritual_attack_nullification");

    private ConstellationDefenseHelper() {}

    /** Applies the defense for the constellation's grade. */
    public static void applyGradeSpiritualDefense(LivingEntity entity, NpcConstellation constellation) {
        if (constellation == null) return;
        applyGradeSpiritualDefense(entity, constellation.grade());
    }

    /** Applies the defense for the given grade; Historical grade gets none. */
    public static void applyGradeSpiritualDefense(LivingEntity entity, NpcConstellation.Grade grade) {
        // HISTORICAL and null grades return early, so those entities get no tag and no skill.
        if (entity == null || grade == null || grade == NpcConstellation.Grade.HISTORICAL) return;
        boolean myth = grade == NpcConstellation.Grade.MYTH;
        ResourceLocation skillId = myth ? SPIRITUAL_NULLIFICATION : SPIRITUAL_RESISTANCE;
        if (skillId == null) return;

        CompoundTag data = entity.getPersistentData();
        String expected = myth ? "nullification" : "resistance";
        String current = data.getString(TAG_SPIRITUAL_DEFENSE);
        // Written only when it differs, ignoring case. For example, an entity first granted at
        // Narrative and later at Myth has "resistance" overwritten with "nullification", while the
        // earlier resistance skill stays, since nothing here removes skills.
        if (!expected.equalsIgnoreCase(current)) data.putString(TAG_SPIRITUAL_DEFENSE, expected);
        grantSkill(entity, skillId, myth ? "Myth-grade Constellation Defense"
                : "Narrative-grade Constellation Defense");
    }

    // Learns the skill once if it is registered; failures are ignored.
    private static void grantSkill(LivingEntity entity, ResourceLocation skillId, String reason) {
        try {
            SkillStorage storage = SkillAPI.getSkillsFrom(entity);
            // A skill that is already known returns here, so repeat calls grant nothing new.
            if (storage.getSkill(skillId).isPresent()) return;
            ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
            if (skill == null) return;
            // A failed learn is ignored, and the storage is still marked dirty.
            try { storage.learnSkill(skill.createDefaultInstance(), Component.literal(reason)); }
            catch (RuntimeException ignored) {}
            storage.markDirty();
        } catch (RuntimeException ignored) {}
    }
}
