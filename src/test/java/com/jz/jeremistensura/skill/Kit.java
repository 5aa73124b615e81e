package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.GameFixture;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Set-up shared by the skill tests (the rest is in GameFixture). */
final class Kit {
    private Kit() {}

    /** A new entity `ahead` blocks away in the direction yaw; the player turns to face it. */
    static <T extends Entity> T spawn(GameFixture game, EntityType<T> type, float yaw, double ahead) {
        ServerPlayer player = game.player();
        player.setYRot(yaw);
        // Pitch 0 keeps the look vector level, so its x and z have length 1 and the entity lands
        // exactly `ahead` blocks away.
        player.setXRot(0F);
        T entity = type.create(player.level());
        // yaw + 180 turns the entity to face the player.
        entity.moveTo(player.getX() + player.getLookAngle().x * ahead, player.getY(), player.getZ() + player.getLookAngle().z * ahead, yaw + 180F, 0F);
        player.serverLevel().addFreshEntity(entity);
        return entity;
    }
}
