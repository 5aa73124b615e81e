/*
 * Holds static helpers that skills in this package share, all working from a user entity. target
 * picks the nearest living entity inside a narrow cone along the user's view, and enemies lists
 * living, non-allied entities in a box around the user. The consume methods spend magicules or
 * aura from the Tensura existence storage, and the last two draw particles along the view line or
 * send a styled message.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class NewSkillSupport {
    private NewSkillSupport() {}

    /**
     * Returns null when no candidate passes; the box only narrows the search, while the distance
     * and angle filter decides.
     */
    static LivingEntity target(LivingEntity user, double range) {
        Vec3 eye = user.getEyePosition();
        Vec3 look = user.getLookAngle().normalize();
        // Stretching the bounding box along the look vector, then padding by 1.5, covers the whole
        // ray before exact filtering.
        AABB box = user.getBoundingBox().expandTowards(look.scale(range)).inflate(1.5);
        return user.level().getEntitiesOfClass(LivingEntity.class, box, e -> e != user && e.isAlive() && !e.isSpectator())
                .stream().filter(e -> {
                    Vec3 to = e.getEyePosition().subtract(eye);
                    // Distance is compared squared against range squared; a dot product above 0.85
                    // keeps targets within about 32 degrees of the view direction.
                    return to.lengthSqr() <= range * range && to.normalize().dot(look) > 0.85;
                }).min(Comparator.comparingDouble(user::distanceToSqr)).orElse(null);
    }

    static List<LivingEntity> enemies(LivingEntity user, double range) {
        return user.level().getEntitiesOfClass(LivingEntity.class, user.getBoundingBox().inflate(range),
                e -> e != user && e.isAlive() && !e.isAlliedTo(user));
    }

    /**
     * All or nothing: the store is left untouched and false is returned when the balance is below
     * the amount.
     */
    static boolean consumeMagicules(LivingEntity entity, double amount) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence.getMagicule() < amount) {
            return false;
        }
        existence.setMagicule(existence.getMagicule() - amount);
        existence.markDirty();
        return true;
    }

    static boolean consumeAura(LivingEntity entity, double amount) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence.getAura() < amount) {
            return false;
        }
        existence.setAura(existence.getAura() - amount);
        existence.markDirty();
        return true;
    }

    static void lineParticles(LivingEntity user, double range, SimpleParticleType particle) {
        if (!(user.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 start = user.getEyePosition();
        Vec3 look = user.getLookAngle().normalize();
        // Points are spaced 0.5 apart starting 0.5 from the eyes; for example, range 10 gives 20
        // points of 2 particles each.
        for (double d = 0.5; d <= range; d += 0.5) {
            Vec3 p = start.add(look.scale(d));
            level.sendParticles(particle, p.x, p.y, p.z, 2, 0.05, 0.05, 0.05, 0.0);
        }
    }

    static void send(LivingEntity entity, String message, ChatFormatting color) {
        entity.sendSystemMessage(Component.literal(message).withStyle(color));
    }
}
