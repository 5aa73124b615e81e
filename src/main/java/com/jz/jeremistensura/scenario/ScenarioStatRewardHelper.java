/*
 * Grants scenario rewards that raise a player's maximum EP, magicule or aura through Tensura's
 * EnergyHelper, then re-reads the stored value to confirm the change took. Each method marks the
 * player's existence storage dirty after writing. It warns the player in red when the write throws
 * or the check fails, and returns whether the reward was confirmed.
 */
package com.jz.jeremistensura.scenario;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Scenario-only stat rewards.  It verifies Tensura's own storage after mutation. */
public final class ScenarioStatRewardHelper {
    /**
     * Tolerance for the post-write check that absorbs floating-point drift: with a before value of
     * 1000 and an amount of 50, a read-back of 1049.995 still counts as applied.
     */
    private static final double VERIFY_EPSILON = 1e-2;
    private ScenarioStatRewardHelper() { }

    public static boolean addExistencePoints(ServerPlayer player, double amount) {
        // NaN, infinite, zero and negative amounts are refused up front, so the check never
        // compares against a non-finite target.
        if (player == null || !Double.isFinite(amount) || amount <= 0.0D) return false;
        double before = EnergyHelper.getBaseMaxEP(player);
        double expected = before + amount;
        try {
            // EP is raised by passing the delta, while magicule and aura below are set to an
            // absolute value. Both paths compute the expected total from the base maximum read
            // beforehand.
            EnergyHelper.increaseMaxEP(player, amount);
            TensuraStorages.getExistenceFrom(player).markDirty();
        } catch (RuntimeException exception) {
            player.sendSystemMessage(Component.literal("The scenario could not apply its EP reward. Please report this error.")
                .withStyle(ChatFormatting.RED));
            return false;
        }
        // Only a shortfall fails; a read-back above the expected value still passes.
        boolean applied = EnergyHelper.getBaseMaxEP(player) + VERIFY_EPSILON >= expected;
        if (!applied) player.sendSystemMessage(Component.literal("The scenario could not verify its EP reward. Please report this error.")
            .withStyle(ChatFormatting.RED));
        return applied;
    }

    /** @param stat must be magicule or aura */
    public static boolean addToMaximum(ServerPlayer player, String stat, double amount) {
        if (player == null || !Double.isFinite(amount) || amount <= 0.0D) return false;
        // A null stat becomes an empty string and is rejected below. Names are lower-cased but not
        // trimmed, so "Aura" works and " aura" does not.
        String normalized = stat == null ? "" : stat.toLowerCase(Locale.ROOT);
        if (!normalized.equals("magicule") && !normalized.equals("aura")) return false;
        double before = normalized.equals("magicule") ? EnergyHelper.getBaseMaxMagicule(player) : EnergyHelper.getBaseMaxAura(player);
        double expected = before + amount;
        try {
            // Writes the before value plus the amount as the new maximum; for example, a base of
            // 200 with an amount of 25 sets 225.
            if (normalized.equals("magicule")) EnergyHelper.setMaxMagicule(player, expected); else EnergyHelper.setMaxAura(player, expected);
            TensuraStorages.getExistenceFrom(player).markDirty();
        } catch (RuntimeException exception) {
            player.sendSystemMessage(Component.literal("The scenario could not apply its "+normalized+" maximum reward. Please report this error.")
                .withStyle(ChatFormatting.RED));
            return false;
        }
        double after = normalized.equals("magicule") ? EnergyHelper.getBaseMaxMagicule(player) : EnergyHelper.getBaseMaxAura(player);
        boolean applied = after + VERIFY_EPSILON >= expected;
        if (!applied) player.sendSystemMessage(Component.literal("The scenario could not verify its "+normalized+" maximum reward. Please report this error.")
            .withStyle(ChatFormatting.RED));
        return applied;
    }
}
