package com.jz.jeremistensura.util;

import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.npc.NpcConstellation;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Applies Constellation damage that depends on the source's manifestation grade. */
public final class ConstellationDamageHelper {
    private ConstellationDamageHelper() {}

    /**
     * Damages the target, ignoring its invulnerability window. Narrative and Myth sources bypass
     * resistances and deal half damage to targets with a Nullification skill.
     */
    public static boolean deal(LivingEntity source, LivingEntity target, float amount, boolean spiritual) {
        // Returns false with no damage for self-hits, a dead target, or an amount of zero or less.
        if (source == null || target == null || source == target || !target.isAlive()
                || amount <= 0.0F) return false;
        NpcConstellation.Grade grade = gradeOf(source);
        DamageSource cause = target.damageSources().mobAttack(source);
        float resolved = amount;
        if (grade == NpcConstellation.Grade.NARRATIVE || grade == NpcConstellation.Grade.MYTH) resolved = pierce(cause, target, amount);
        if (spiritual && cause instanceof TensuraDamageSource tensura) tensura.tensura$setSpiritual();
        // Clearing the invulnerability window lets repeated hits in the same window land.
        target.invulnerableTime = 0;
        // Floors the amount at 0.01 so the hit is never dealt as zero.
        return target.hurt(cause, Math.max(0.01F, resolved));
    }

    /** The cause bypasses Resistances; a Nullification only halves the amount, as a Resistance would. Returns the amount to deal. */
    public static float pierce(DamageSource cause, LivingEntity target, float amount) {
        // The bypass level is set only on Tensura damage sources. Nullification halves the amount,
        // e.g. 10 becomes 5.
        if (cause instanceof TensuraDamageSource tensura) tensura.tensura$setResistanceBypassLevel(2.0F);
        return hasNullification(target) ? amount * 0.5F : amount;
    }

    // Manifestations use their Constellation's grade; other sources fall back to the stored NBT grade.
    public static NpcConstellation.Grade gradeOf(LivingEntity source) {
        if (source instanceof ConstellationManifestationEntity manifestation) {
            // A manifestation whose Constellation id is unknown counts as Historical.
            return NpcConstellation.byIdOrName(manifestation.getConstellationId())
                    .map(NpcConstellation::grade)
                    .orElse(NpcConstellation.Grade.HISTORICAL);
        }
        String stored = source.getPersistentData().getString("JeremisManifestationGrade");
        try {
            // A blank or unrecognised stored grade counts as Historical. Matching ignores case.
            return stored.isBlank() ? NpcConstellation.Grade.HISTORICAL
                    : NpcConstellation.Grade.valueOf(stored.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return NpcConstellation.Grade.HISTORICAL;
        }
    }

    // Checks both Tensura's type and any Nullification-compatible external skill identifier.
    public static boolean hasNullification(LivingEntity target) {
        try {
            for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
                if (instance.getSkill() instanceof ResistSkill resist
                        && resist.getResistType() == ResistSkill.ResistType.NULLIFICATION) return true;
                ResourceLocation id = instance.getSkillId();
                // Any skill whose path contains "nullification" counts, e.g.
                // "spiritual_attack_nullification".
                if (id != null && id.getPath().toLowerCase(Locale.ROOT).contains("nullification")) return true;
            }
        } catch (RuntimeException ignored) {}
        return false;
    }
}
