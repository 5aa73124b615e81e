package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.GameFixture;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Test bench for the skills of part B: learning a skill, magicules, and a second player standing where Dev looks. */
public final class SkillBench {
    private SkillBench() {}

    public static ManasSkillInstance learn(LivingEntity entity, String path) {
        SkillAPI.getSkillsFrom(entity).learnSkill(SkillAPI.getSkillRegistry().get(id(path)).createDefaultInstance(), null);
        return skill(entity, path);
    }

    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path); }

    /** The entity's instance of the skill, or null. */
    public static ManasSkillInstance skill(LivingEntity entity, String path) { return SkillAPI.getSkillsFrom(entity).getSkill(id(path)).orElse(null); }

    /** Sets the entity's maximum and current magicule. */
    public static void mp(LivingEntity entity, double amount) {
        EnergyHelper.setMaxMagicule(entity, amount);
        TensuraStorages.getExistenceFrom(entity).setMagicule(amount);
    }

    public static boolean has(LivingEntity entity, String path) { return skill(entity, path) != null; }

    public static double mpOf(LivingEntity entity) { return TensuraStorages.getExistenceFrom(entity).getMagicule(); }

    /** A player joins and stands `ahead` blocks in front of Dev (who looks along +Z), facing Dev. */
    public static ServerPlayer rival(GameFixture game, String name, double ahead) {
        game.act("join " + name);
        ServerPlayer dev = game.player(), rival = game.player(name);
        dev.moveTo(dev.getX(), dev.getY(), dev.getZ(), 0F, 0F);
        rival.moveTo(dev.getX(), dev.getY(), dev.getZ() + ahead, 180F, 0F);
        return rival;
    }
}
