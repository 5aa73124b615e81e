/*
 * Implements a single race that never evolves and takes its stats from PlayerRaceStats. When the
 * race is set on a server player it makes sure starting stats exist. Only for a freshly rolled
 * player does it set max magicule and aura from those stats and refill health. Each server tick
 * updates sprint state, and every 20 ticks it runs the stats tick.
 */
package com.jz.jeremistensura.race;

import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class PlayerRace extends DefaultRace {
    /**
     * One config instance is shared by every caller.
     */
    private static final RaceConfig.Default CONFIG = new Config();

    public PlayerRace() {
        super(Difficulty.INTERMEDIATE);
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return CONFIG;
    }

    @Override
    public Pair<Double, Double> getBaseAuraRange() {
        // Matches the Config minimum and maximum aura.
        return Pair.of(600.0D, 1500.0D);
    }

    @Override
    public Pair<Double, Double> getBaseMagiculeRange() {
        return Pair.of(40.0D, 200.0D);
    }

    @Override
    public MutableComponent getName() {
        return Component.literal("Player");
    }

    @Override
    public ResourceLocation getRaceIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "icons/races/player");
    }

    @Override
    public MutableComponent getRaceDescription() {
        return Component.literal(
                "A two-block-tall, non-evolving race with powerful one-point upgrades and stat points earned through natural EP."
        );
    }

    /**
     * Both evolution lists are empty, so this race has no stage before or after it.
     */
    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance race, LivingEntity entity) {
        return List.of();
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance race, LivingEntity entity) {
        return List.of();
    }

    @Override
    public void onRaceSet(ManasRaceInstance instance, LivingEntity entity) {
        super.onRaceSet(instance, entity);
        // Other entities get only the superclass behaviour.
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        // The returned flag stops max magicule and aura from being overwritten each time the race
        // is set again.
        boolean newlyRolled = PlayerRaceStats.ensureStartingStats(player);
        if (newlyRolled) {
            EnergyHelper.setMaxMagicule(player, PlayerRaceStats.baseMp(player));
            EnergyHelper.setMaxAura(player, PlayerRaceStats.baseAp(player));
        }
        // Applying stats and ticking before the heal means the player is healed to the max health
        // those calls produce.
        PlayerRaceStats.apply(player);
        PlayerRaceStats.tick(player);
        if (newlyRolled) {
            player.setHealth(player.getMaxHealth());
        }
    }

    @Override
    public boolean canTick(ManasRaceInstance race, LivingEntity entity) {
        // Limits ticking to server players. onTick still checks the type again to get a typed
        // variable.
        return entity instanceof ServerPlayer;
    }

    @Override
    public void onTick(ManasRaceInstance race, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        PlayerRaceStats.updateSprint(player);
        // The full stats tick runs every 20 ticks, about once per second at normal tick rate,
        // while sprint is updated every tick.
        if (player.tickCount % 20 == 0) {
            PlayerRaceStats.tick(player);
        }
    }

    private static final class Config extends RaceConfig.Default {
        @Override public double getMinAura() { return 600.0D; }
        @Override public double getMaxAura() { return 1500.0D; }
        @Override public double getMinMagicule() { return 40.0D; }
        @Override public double getMaxMagicule() { return 200.0D; }
        @Override public double getSize() { return 0.0D; }
        /**
         * Base max health is 22.5, slightly above the vanilla 20.
         */
        @Override public double getMaxHealth() { return 22.5D; }
        @Override public double getMaxSpiritualHealth() { return 75.0D; }
        @Override public double getAttack() { return 1.0D; }
        @Override public double getAttackSpeed() { return 4.0D; }
        @Override public double getKnockbackResistance() { return 0.0D; }
        @Override public double getMovementSpeed() { return 0.1D; }
        @Override public double getSwimSpeed() { return 0.0D; }
    }
}
