/*
 * Decides whether a kill or hit should count toward Story progress. validKill rejects self kills,
 * flagged or tagged victims, summons and owned pets (each subject to config), training dummies,
 * mobs the killer spawned shortly before, and targets with no EP. Player victims go instead
 * through config checks and a per-victim cooldown stored in the killer's PlayerStoryData. The two
 * damage checks reject owner-pet pairs, self hits and the fall, cactus and inWall damage types.
 */
package com.jz.jeremistensura.story;

import com.jz.jeremistensura.config.StoryConfig;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;

public final class StoryAntiFarm {
    private StoryAntiFarm() {
    }

    private static final TagKey<EntityType<?>> NO_STORY_PROGRESS = TagKey.create(Registries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "no_story_progress"));

    public static boolean validKill(ServerPlayer killer, LivingEntity victim) {
        if (killer == null || victim == null || killer == victim) return false;

        if (victim instanceof ServerPlayer player) return validPlayerKill(killer, player);

        if (victim.getPersistentData().getBoolean("no_story_progress")
                || victim.getType().is(NO_STORY_PROGRESS)) {
            return false;
        }

        if (!StoryConfig.summonedEntitiesGiveProgress() && (victim.getPersistentData().getBoolean("Summoned") || victim.getPersistentData().getBoolean("Marionette"))) {
            return false;
        }

        if (!StoryConfig.ownedEntitiesGiveProgress() && victim instanceof OwnableEntity ownable && killer.getUUID().equals(ownable.getOwnerUUID())) {
            return false;
        }

        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType());
        String path = type == null ? "" : type.getPath();
        if (!StoryConfig.trainingDummiesGiveProgress() && (path.contains("training_dummy") || path.contains("target_dummy"))) {
            return false;
        }

        // A mob spawned by the same killer counts only once 600 ticks (30 s) have passed since its
        // spawn tick. Kills by other players count at once.
        if (victim.getPersistentData().hasUUID("JeremisStorySpawner")) {
            long spawnTick = victim.getPersistentData().getLong("JeremisStorySpawnTick");
            if (killer.getUUID().equals(victim.getPersistentData().getUUID("JeremisStorySpawner")) && victim.level().getGameTime() - spawnTick < 600L) {
                return false;
            }
        }

        // If the EP lookup throws, the kill is counted.
        try {
            // Targets without EP give no progress.
            return !(TensuraStorages.getExistenceFrom(victim).getEP() <= 0.0D);
        } catch (RuntimeException ignored) {
            return true;
        }
    }

    /**
     * The config and EP checks run first, so a rejected kill never starts a cooldown. The cooldown
     * key is per victim, and the stored value is the tick it expires. For example, a 60 s cooldown
     * set at tick 1,000 blocks until tick 2,200. The data is saved immediately.
     */
    private static boolean validPlayerKill(ServerPlayer killer, ServerPlayer victim) {
        if (!StoryConfig.pvpProgression()) return false;
        if (EnergyHelper.getMaxEP(victim) < StoryConfig.minimumPlayerEpForPvp()) return false;

        PlayerStoryData data = PlayerStoryData.get(killer);
        String key = "PvpKill_" + victim.getUUID();
        long now = killer.level().getGameTime();
        if (data.cooldown(key) > now) return false;

        data.setCooldown(key, now + StoryConfig.samePlayerKillCooldownSeconds() * 20L);
        data.save();
        return true;
    }

    /**
     * Damage types are matched by substring anywhere in the name, and a null type counts as empty,
     * which passes.
     */
    public static boolean validDamage(ServerPlayer attacker, LivingEntity target, String damageType) {
        if (attacker == null || target == null || attacker == target) return false;
        if (target instanceof OwnableEntity ownable && attacker.getUUID().equals(ownable.getOwnerUUID())) {
            return false;
        }
        String damage = damageType == null ? "" : damageType;
        return !damage.contains("fall") && !damage.contains("cactus") && !damage.contains("inWall");
    }

    /**
     * A null source is not the target and is not an OwnableEntity, so it passes the first two
     * checks.
     */
    public static boolean validDamageTaken(ServerPlayer target, Entity source, String damageType) {
        if (target == null || source == target) return false;
        if (source instanceof OwnableEntity ownable && target.getUUID().equals(ownable.getOwnerUUID())) {
            return false;
        }
        String damage = damageType == null ? "" : damageType;
        return !damage.contains("fall") && !damage.contains("cactus") && !damage.contains("inWall");
    }
}
