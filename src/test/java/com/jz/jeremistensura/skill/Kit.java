package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.gui.TensuraListMenu;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/** Set-up shared by the skill tests. */
final class Kit {
    private Kit() {}

    static ManasSkillInstance learn(LivingEntity entity, Supplier<? extends ManasSkill> skill) {
        ManasSkillInstance instance = skill.get().createDefaultInstance();
        if (!SkillAPI.getSkillsFrom(entity).learnSkill(instance, null)) throw new IllegalStateException("not learned");
        return instance;
    }

    static ManasSkillInstance skill(LivingEntity entity, Supplier<? extends ManasSkill> skill) {
        return SkillAPI.getSkillsFrom(entity).getSkill(skill.get()).orElse(null);
    }

    /** Sets the maximum and the current magicule pool. */
    static void magicule(LivingEntity entity, double amount) {
        EnergyHelper.setMaxMagicule(entity, amount);
        TensuraStorages.getExistenceFrom(entity).setMagicule(amount);
    }

    /** The lines the local player was shown while the action ran. */
    static String during(GameFixture game, Runnable action) {
        java.util.List<String> seen = game.player().connection.seen;
        int from = seen.size();
        action.run();
        return String.join("\n", seen.subList(from, seen.size()));
    }

    /** Clicks the open list menu's first entry whose label starts with the text. */
    static String click(GameFixture game, String label) {
        java.util.List<TensuraListMenu.Entry> entries = ((TensuraListMenu) game.player().containerMenu).entries();
        for (int i = 0; i < entries.size(); i++) if (entries.get(i).label().startsWith(label)) return game.shown("click " + i);
        throw new IllegalStateException("no entry " + label + " in " + entries);
    }

    static double magicule(LivingEntity entity) { return TensuraStorages.getExistenceFrom(entity).getMagicule(); }

    /** A new entity `ahead` blocks away in the direction yaw; the player turns to face it. */
    static <T extends Entity> T spawn(GameFixture game, EntityType<T> type, float yaw, double ahead) {
        ServerPlayer player = game.player();
        player.setYRot(yaw);
        player.setXRot(0F);
        T entity = type.create(player.level());
        entity.moveTo(player.getX() + player.getLookAngle().x * ahead, player.getY(), player.getZ() + player.getLookAngle().z * ahead, yaw + 180F, 0F);
        player.serverLevel().addFreshEntity(entity);
        return entity;
    }
}
