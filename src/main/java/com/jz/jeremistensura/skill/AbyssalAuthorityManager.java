/*
 * Implements abyssal skill effects on persistent entity data. Ocean's Burden links are a list of
 * Id/Name compounds in the owner's data, and Mariana Prison and Absolute Stillness are stored as
 * the game time they last until. init registers two skill-event listeners once: one cancels skill
 * activation for a sealed entity, the other moves half of a linked entity's skill damage onto its
 * owner. The remaining methods are called by skills to apply effects, damage and drain around the
 * user, with foes sparing linked souls.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.domain.DomainManager;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/** Ocean Memory / Hadal authorities: Ocean's Burden links, Mariana Prison, Lance, Crush Depth, Absolute Stillness. */
public final class AbyssalAuthorityManager {
    public record SubordinateEntry(UUID id, String name) {}

    private static final String PD_BURDEN = "JeremisOceanBurden";
    /**
     * PD_PRISON and PD_STILL hold an absolute game time, and the state holds while the current
     * game time is below it. A missing key reads as 0, meaning inactive.
     */
    private static final String PD_PRISON = "JeremisMarianaPrisonUntil";
    private static final String PD_STILL = "JeremisAbsoluteStillUntil";
    /**
     * Keeps repeated init calls from registering the listeners twice.
     */
    private static boolean initialized;

    private AbyssalAuthorityManager() {}

    public static void init() {
        if (initialized) return;
        initialized = true;
        // A Mariana Prison seals its prisoner's skills.
        SkillEvents.ACTIVATE_SKILL.register((selected, entity, heldTicks, mode) -> {
            if (!isSealed(entity)) return EventResult.pass();
            // The message is sent only on the press tick (heldTicks 0), so holding the key does
            // not repeat it; interruptFalse then refuses the activation.
            if (heldTicks == 0) NewSkillSupport.send(entity, "Mariana Prison seals your authority.", ChatFormatting.DARK_AQUA);
            return EventResult.interruptFalse();
        });
        // Ocean's Burden: an online owner that carries the soul bears half of its incoming damage, wherever both are.
        SkillEvents.SKILL_DAMAGE_POST_CALCULATION.register((storage, entity, source, amount) -> {
            // Empty amounts and damage on a level without a server are left alone.
            if (amount.isEmpty() || entity.level().getServer() == null) return EventResult.pass();
            for (ServerPlayer owner : entity.level().getServer().getPlayerList().getPlayers()) {
                // Skips the damaged entity itself, dead owners, damage the owner dealt, and owners
                // not linked to this entity.
                if (owner == entity || !owner.isAlive() || source.getEntity() == owner || !linked(owner, entity.getUUID())) continue;
                // 12 damage becomes 6 for the entity and 6 magic damage to the owner. The break
                // means only the first linked owner found shares, even if several carry the same
                // soul.
                float half = amount.get() / 2F;
                amount.set(amount.get() - half);
                owner.hurt(owner.damageSources().magic(), half);
                break;
            }
            return EventResult.pass();
        });
    }

    public static List<SubordinateEntry> subordinates(ServerPlayer player) {
        List<SubordinateEntry> out = new ArrayList<>();
        // getList returns an empty list when the key is missing, so a player without links gets an
        // empty result.
        for (Tag t : player.getPersistentData().getList(PD_BURDEN, Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            out.add(new SubordinateEntry(c.getUUID("Id"), c.getString("Name")));
        }
        return out;
    }

    public static boolean addSubordinate(ServerPlayer owner, LivingEntity subordinate) {
        // Refuses self-links and duplicate UUIDs, returning false.
        if (subordinate == owner || linked(owner, subordinate.getUUID())) return false;
        CompoundTag c = new CompoundTag();
        c.putUUID("Id", subordinate.getUUID());
        // The name is a snapshot taken now and does not follow later renames.
        c.putString("Name", subordinate.getName().getString());
        ListTag list = owner.getPersistentData().getList(PD_BURDEN, Tag.TAG_COMPOUND);
        list.add(c);
        // Writing the list back is needed because getList hands out a fresh empty list when the
        // key does not exist yet.
        owner.getPersistentData().put(PD_BURDEN, list);
        NewSkillSupport.send(subordinate, "An abyssal soul connection to " + owner.getName().getString() + " now protects you.", ChatFormatting.DARK_AQUA);
        return true;
    }

    public static void removeSubordinate(ServerPlayer player, UUID id) {
        ListTag list = player.getPersistentData().getList(PD_BURDEN, Tag.TAG_COMPOUND);
        // Nothing is written or announced when no entry has that id.
        if (!list.removeIf(t -> ((CompoundTag) t).getUUID("Id").equals(id))) return;
        player.getPersistentData().put(PD_BURDEN, list);
        NewSkillSupport.send(player, "The soul connection was severed.", ChatFormatting.GRAY);
    }

    /** Enemies around the owner, sparing the souls it carries. */
    private static List<LivingEntity> foes(ServerPlayer owner, double range) {
        return NewSkillSupport.enemies(owner, range).stream().filter(e -> !linked(owner, e.getUUID())).toList();
    }

    private static boolean linked(ServerPlayer owner, UUID id) {
        // Linear scan over the owner's links; the damage listener runs it for every online player
        // on each skill damage event.
        return owner.getPersistentData().getList(PD_BURDEN, Tag.TAG_COMPOUND).stream().anyMatch(t -> ((CompoundTag) t).getUUID("Id").equals(id));
    }

    /** The abyss's lingering blessing: no drowning, and swifter, stronger movement in water. */
    public static void applyResidualPassive(LivingEntity entity, boolean hadal) {
        // Air is refilled on every call. The water effects are refreshed only every 20 ticks with
        // 40-tick durations, so they overlap without gaps; hadal gives Speed II and Strength I,
        // otherwise Speed I.
        entity.setAirSupply(entity.getMaxAirSupply());
        if (entity.isInWaterOrBubble() && entity.tickCount % 20 == 0) {
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, hadal ? 1 : 0, true, false));
            if (hadal) entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 40, 0, true, false));
        }
    }

    /** While Mariana Descent is open, the deep-sea pressure crushes every enemy inside it once a second. */
    public static void tickHadalDomain(ServerPlayer player, boolean mastered) {
        // Runs once a second, and only while DomainManager reports Mariana Descent active for this
        // player.
        if (player.tickCount % 20 != 0 || !DomainManager.isDomainActive(player, DomainManager.DomainType.MARIANA_DESCENT)) return;
        for (LivingEntity e : foes(player, mastered ? 40 : 30)) {
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, mastered ? 2 : 1));
            e.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 40, 1));
            // Mastered deals 3% of max health per second within 40 blocks, which is 6 per second
            // on a 200-health foe; otherwise 2% within 30 blocks.
            e.hurt(player.damageSources().magic(), e.getMaxHealth() * (mastered ? 0.03F : 0.02F));
        }
    }

    public static void setAbsoluteStill(LivingEntity entity, int ticks) {
        // Zero or negative ticks clear the state instead of storing a past time.
        if (ticks <= 0) entity.getPersistentData().remove(PD_STILL);
        else entity.getPersistentData().putLong(PD_STILL, entity.level().getGameTime() + ticks);
    }

    public static boolean isAbsoluteStill(LivingEntity entity) {
        return entity.getPersistentData().getLong(PD_STILL) > entity.level().getGameTime();
    }

    private static boolean isSealed(LivingEntity entity) {
        return entity.getPersistentData().getLong(PD_PRISON) > entity.level().getGameTime();
    }

    public static MobEffectInstance shortenDebuff(MobEffectInstance effect, double factor) {
        if (effect.isInfiniteDuration()) return effect;
        // Infinite effects are returned unchanged. Others keep effect, amplifier and flags, with
        // duration scaled and floored at one tick: 200 ticks at factor 0.5 gives 100, and at 0.001
        // gives 1.
        return new MobEffectInstance(effect.getEffect(), Math.max(1, (int) (effect.getDuration() * factor)), effect.getAmplifier(),
                effect.isAmbient(), effect.isVisible(), effect.showIcon());
    }

    public static boolean consumeMagicules(ServerPlayer player, double amount) { return NewSkillSupport.consumeMagicules(player, amount); }

    /** Seals the target for 90 seconds: it can barely move, act or use skills. */
    public static boolean useMarianaPrison(ServerPlayer player, LivingEntity target) {
        // A target already sealed is refused without renewing its timer.
        if (isSealed(target)) {
            NewSkillSupport.send(player, target.getName().getString() + " is already sealed.", ChatFormatting.GRAY);
            return false;
        }
        // 1800 ticks is the 90 seconds. While this time lies ahead, the ACTIVATE_SKILL listener
        // registered in init blocks the target's skills.
        target.getPersistentData().putLong(PD_PRISON, target.level().getGameTime() + 1800L);
        // Slowness X, Mining Fatigue V and Weakness III last the same 1800 ticks.
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 1800, 9), player);
        target.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 1800, 4), player);
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 1800, 2), player);
        NewSkillSupport.send(target, "You were sealed inside Mariana Prison.", ChatFormatting.DARK_AQUA);
        return true;
    }

    /** One lance of compressed abyssal water at the looked-at enemy. */
    public static void fireMarianaLance(ServerPlayer player, boolean mastered) {
        LivingEntity target = NewSkillSupport.target(player, 32);
        if (target == null) return;
        // Clearing invulnerableTime lets the lance land even right after another hit.
        target.invulnerableTime = 0;
        // Deals 16 if mastered or 10 otherwise, plus 1% of max health: a 300-health target takes
        // 19 or 13.
        target.hurt(player.damageSources().mobAttack(player), (mastered ? 16F : 10F) + target.getMaxHealth() * 0.01F);
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0), player);
    }

    /** ULTIMATE ART: the pressure of the deepest trench crushes every enemy around the user. */
    public static void startCrushDepth(ManasSkillInstance instance, ServerPlayer player, boolean mastered) {
        for (LivingEntity e : foes(player, mastered ? 32 : 24)) {
            // Deals 20 plus 30% (mastered, 32 blocks) or 20% (24 blocks) of max health, so a
            // 100-health foe takes 50 or 40.
            e.hurt(player.damageSources().mobAttack(player), 20F + e.getMaxHealth() * (mastered ? 0.30F : 0.20F));
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200, 3), player);
            e.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 200, 2), player);
            IExistence ex = TensuraStorages.getExistenceFrom(e);
            // Each use removes 10% of the foe's current magicules; markDirty flags the storage as
            // changed.
            ex.setMagicule(ex.getMagicule() * 0.9D);
            ex.markDirty();
        }
    }
}
