/*
 * Intrinsic skill that keeps a per-opponent LP value in a compound under the holder's persistent
 * data, keyed by player UUID for players or by entity type for other entities. recordDeath adds a
 * killer with 0 LP when the player owns the skill, and pressing the skill while looking at a
 * recorded opponent raises its LP up to 400. onDamageEntity and onTakenDamage read that LP to
 * scale outgoing damage against the opponent and to give a chance to cancel its hits.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Stigma skill: records killers, adds simulation LP, and can avoid a recorded hit.
 */
public final class CombatRecordSkill extends Skill {
    /**
     * This compound holds one integer LP entry per opponent key.
     */
    private static final String RECORDS = "JeremisCombatRecords";
    public CombatRecordSkill() { super(Skill.SkillType.INTRINSIC); }
    @Override
    public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/stigma/combat_record.png"); }
    @Override public double getDefaultAcquiringMagiculeCost() { return 0.0D; }
    @Override public int getMaxMastery() { return 1000; }
    @Override public int getModes(ManasSkillInstance instance) { return 1; }
    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return false; }
    @Override public String getModeId(ManasSkillInstance instance, int mode) { return "combat_record.simulation"; }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        int lp = lp(user, key(target));
        // The damage multiplier is 1 + lp × 0.005, capped at 3×; 100 LP gives 1.5× and 400 LP
        // gives 3×.
        amount.set(amount.get() * (1.0F + Math.min(2.0F, lp * 0.005F)));
        return true;
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (source.getEntity() instanceof LivingEntity attacker) {
            int lp = lp(entity, key(attacker));
            // The dodge chance is lp × 0.002, capped at 0.8; 100 LP gives 20% and 400 LP reaches
            // the cap exactly. A dodge zeroes the damage and returns false.
            if (lp > 0 && entity.getRandom().nextDouble() < Math.min(0.8D, lp * 0.002D)) { amount.set(0.0F); return false; }
        }
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Only server-side players can train, and only while cooldown slot 0 is clear.
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide() || instance.onCoolDown(0)) return;
        LivingEntity target = NewSkillSupport.target(player, 24.0D);
        if (target == null) { NewSkillSupport.send(player, "Look at a recorded target to begin training.", ChatFormatting.RED); return; }
        String key = key(target);
        CompoundTag records = player.getPersistentData().getCompound(RECORDS);
        // Only keys already present are trainable, so a target must first have been recorded
        // through recordDeath.
        if (!records.contains(key)) { NewSkillSupport.send(player, "That target has not killed you and is not in the Combat Record.", ChatFormatting.RED); return; }
        int before = records.getInt(key);
        // Training against a target at or below a quarter of its max health yields 10 LP instead
        // of 1.
        int gain = target.getHealth() <= target.getMaxHealth() * 0.25F ? 10 : 1;
        // LP is capped at 400; for example 395 plus 10 is stored as 400.
        records.putInt(key, Math.min(400, before + gain));
        // The compound is written back under RECORDS so the updated entry is kept.
        player.getPersistentData().put(RECORDS, records);
        // Each session also grants Resistance II for 600 ticks (30 seconds).
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 600, 1));
        instance.setCoolDown(120, 0);
        instance.addMasteryPoint(player);
        NewSkillSupport.send(player, "Combat simulation studied " + target.getName().getString() + ". LP: " + records.getInt(key) + "/400.", ChatFormatting.AQUA);
    }

    /** Adds the killer to the player's Combat Record if the player has this skill. */
    public static void recordDeath(ServerPlayer player, LivingEntity killer) {
        // Nothing is recorded for a null killer or for a player who lacks the skill.
        if (killer == null || SkillAPI.getSkillsFrom(player).getSkill(ModSkills.STIGMA_COMBAT_RECORD.get()).isEmpty()) return;
        CompoundTag records = player.getPersistentData().getCompound(RECORDS);
        String key = key(killer);
        // A repeat death leaves the existing LP intact instead of resetting it to 0.
        if (!records.contains(key)) records.putInt(key, 0);
        player.getPersistentData().put(RECORDS, records);
        player.sendSystemMessage(Component.literal(killer.getName().getString() + " was added to the Combat Record.").withStyle(ChatFormatting.DARK_RED));
    }

    private static int lp(LivingEntity entity, String key) { return entity.getPersistentData().getCompound(RECORDS).getInt(key); }
    /**
     * Players get their own entry as "player_" plus UUID, while other entities share one entry per
     * type; for example every zombie maps to "minecraft_zombie".
     */
    private static String key(LivingEntity entity) { return entity instanceof Player ? "player_" + entity.getUUID() : EntityType.getKey(entity.getType()).toString().replace(':', '_'); }
}
