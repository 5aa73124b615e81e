/*
 * Speeds up the world clock once per overworld tick, based on the strongest acceleration skill
 * held by any living non-spectator player. tick takes the highest value from multiplierFor and
 * issues a silent time add command for the extra amount. The static fields remember which server
 * and game tick were handled last, so repeated calls in the same tick do nothing.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class TemporalAccelerationManager {
    /**
     * Compared by identity, so a different server instance resets the tick guard.
     */
    private static MinecraftServer activeServer;
    private static long lastServerTick = Long.MIN_VALUE;

    private TemporalAccelerationManager() {
    }

    public static void tick(MinecraftServer server) {
        if (server == null || server.overworld() == null) return;
        if (activeServer != server) {
            activeServer = server;
            lastServerTick = Long.MIN_VALUE;
        }

        long tick = server.overworld().getGameTime();
        // Guards against more than one call per game tick, which would add the extra time twice.
        if (tick == lastServerTick) return;
        lastServerTick = tick;

        int strongestMultiplier = 1;
        boolean accelerationActive = false;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!player.isAlive() || player.isSpectator()) continue;
            int multiplier = multiplierFor(player);
            if (multiplier > strongestMultiplier) {
                strongestMultiplier = multiplier;
                accelerationActive = true;
            }
        }

        // A multiplier of 1 means normal speed. With a strongest multiplier of 6 the command adds
        // 5 ticks of time, so together with the clock's normal one-tick advance, time moves 6
        // ticks this tick.
        if (!accelerationActive || strongestMultiplier <= 1) return;
        int extraTime = strongestMultiplier - 1;
        // Permission level 4 lets the command run with full rights, and suppressed output keeps
        // its feedback out of chat.
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack()
            .withLevel(server.overworld())
            .withPermission(4)
            .withSuppressedOutput(), "time add " + extraTime);
    }

    /**
     * Checks skills in a fixed order and returns at the first that gives a value: New Heaven, then
     * Made in Heaven, then Heavenly Acceleration. A learned but untoggled skill falls through to
     * the next one. Missing tag keys read as 0 or false, and the global feature switch being off
     * returns 1.
     */
    public static int multiplierFor(ServerPlayer player) {
        if (!FeatureConfig.customSkillsEnabled()) return 1;
        long now = player.level().getGameTime();
        SkillStorage skills = SkillAPI.getSkillsFrom(player);

        Optional<ManasSkillInstance> newHeaven = FeatureConfig.skillEnabled(ModSkills.NEW_HEAVEN_KING_OF_UNIVERSAL_ACCELERATION.get())
            ? skills.getSkill(ModSkills.NEW_HEAVEN_KING_OF_UNIVERSAL_ACCELERATION.get())
            : Optional.empty();
        if (newHeaven.isPresent()) {
            ManasSkillInstance instance = newHeaven.get();
            CompoundTag tag = instance.getOrCreateTag();
            // An active New Universe window returns 10, even while the skill is untoggled.
            if (tag.getLong("NewUniverseUntil") > now) return 10;
            if (instance.isToggled() && tag.getBoolean("NewHeavenActive")) {
                int stage = Math.max(0, tag.getInt("NewHeavenStage"));
                // Adds one step per 10 stages, capped at 2: stage 14 gives 7, and stage 20 or more
                // gives 8.
                return 6 + Math.min(2, stage / 10);
            }
            if (instance.isToggled()) return 4;
        }

        Optional<ManasSkillInstance> madeInHeaven = FeatureConfig.skillEnabled(ModSkills.MADE_IN_HEAVEN_LORD_OF_ACCELERATION.get())
            ? skills.getSkill(ModSkills.MADE_IN_HEAVEN_LORD_OF_ACCELERATION.get())
            : Optional.empty();
        if (madeInHeaven.isPresent()) {
            ManasSkillInstance instance = madeInHeaven.get();
            CompoundTag tag = instance.getOrCreateTag();
            if (instance.isToggled() && tag.getBoolean("MadeInHeavenActive")) {
                int stage = Math.max(0, tag.getInt("MadeInHeavenStage"));
                // Adds one step per 5 stages, capped at 2: stage 7 gives 6, and stage 10 or more
                // gives 7.
                return 5 + Math.min(2, stage / 5);
            }
            if (instance.isToggled()) return 4;
        }

        Optional<ManasSkillInstance> heavenly = FeatureConfig.skillEnabled(ModSkills.HEAVENLY_ACCELERATION.get())
            ? skills.getSkill(ModSkills.HEAVENLY_ACCELERATION.get())
            : Optional.empty();
        if (heavenly.isPresent() && heavenly.get().isToggled()) {
            long motionUntil = heavenly.get().getOrCreateTag().getLong("HeavenlyMotionUntil");
            // Returns 6 while the motion window lasts, otherwise 4 while the skill is toggled.
            return motionUntil > now ? 6 : 4;
        }

        return 1;
    }
}
