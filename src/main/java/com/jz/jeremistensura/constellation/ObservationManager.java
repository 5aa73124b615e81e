/*
 * Runs timed remote observation, where a sponsor watches an incarnation through spectator mode.
 * start checks the feature flag, the sponsor's grade, the sponsorship and that no session is
 * already running, then takes 50,000 EP. Next it records an active flag, the target UUID, the end
 * game time and the current game mode in the sponsor's constellation data, and switches the
 * sponsor to spectator on the target. tick must be called for the sponsor each tick to keep the
 * camera on the target and end the session. It ends the session when the feature is off, the
 * target is offline or the deadline has passed. returnNow ends the session early, and both paths
 * share one teardown in restore.
 */
package com.jz.jeremistensura.constellation;

import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.config.FeatureConfig;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public final class ObservationManager {
    private static final String PD_ACTIVE = "JeremisConstellationObservationActive";
    private static final String PD_TARGET = "JeremisConstellationObservationTarget";
    private static final String PD_END = "JeremisConstellationObservationEnd";
    private static final String PD_GAME_MODE = "JeremisConstellationObservationGameMode";
    private ObservationManager() {}

    public static int start(ServerPlayer sponsor, ServerPlayer incarnation) {
        if (!FeatureConfig.playerConstellationsEnabled()) return fail(sponsor, "Player Constellations are disabled by server config.");
        if (!RegressorCommand.isNarrativeOrHigher(sponsor)) return fail(sponsor, "Remote observation requires Narrative-grade.");
        if (!RegressorCommand.isSponsorOf(sponsor, incarnation)) return fail(sponsor, "That player is not your incarnation.");
        if (isActive(sponsor)) return fail(sponsor, "You are already observing an incarnation.");
        // EP is deducted only after every other check has passed, so a rejected request costs
        // nothing. No session state is written if the deduction fails.
        if (!RegressorCommand.deductSponsorEp(sponsor, 50_000.0)) return fail(sponsor, "Remote observation costs 50,000 EP.");
        CompoundTag data = ConstellationData.data(sponsor);
        data.putBoolean(PD_ACTIVE, true);
        data.putUUID(PD_TARGET, incarnation.getUUID());
        // 12 × 50 = 600 ticks. At the standard 20 ticks per second this is the 30 seconds promised
        // in the message below.
        data.putLong(PD_END, sponsor.level().getGameTime() + 12L * 50L);
        // The previous game mode is saved before the switch to spectator so restore can put the
        // sponsor back in it.
        data.putString(PD_GAME_MODE, sponsor.gameMode.getGameModeForPlayer().getName());
        ConstellationData.save(sponsor, data);
        sponsor.setGameMode(GameType.SPECTATOR);
        sponsor.setCamera(incarnation);
        sponsor.sendSystemMessage(Component.literal("Observing " + incarnation.getGameProfile().getName() + " for up to 30 seconds. Use /jeremistensura observation return to stop early.").withStyle(ChatFormatting.AQUA));
        incarnation.sendSystemMessage(Component.literal(RegressorCommand.sponsorDisplay(sponsor) + " has focused their gaze upon you.").withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    public static int returnNow(ServerPlayer sponsor) {
        if (!isActive(sponsor)) return fail(sponsor, "You are not remotely observing an incarnation.");
        restore(sponsor);
        return 1;
    }

    public static void tick(ServerPlayer sponsor) {
        // If the feature is turned off while a session is running, the session is ended instead of
        // leaving the sponsor in spectator mode.
        if (!FeatureConfig.playerConstellationsEnabled()) {
            if (isActive(sponsor)) restore(sponsor);
            return;
        }
        if (!isActive(sponsor)) return;
        CompoundTag data = ConstellationData.data(sponsor);
        UUID targetId = data.hasUUID(PD_TARGET) ? data.getUUID(PD_TARGET) : null;
        // The target is found by UUID among online players. It is null when no UUID is stored,
        // when there is no server, or when the player has logged out.
        ServerPlayer target = targetId == null ? null : sponsor.getServer() == null ? null : sponsor.getServer().getPlayerList().getPlayer(targetId);
        if (target == null || sponsor.level().getGameTime() >= data.getLong(PD_END)) {
            restore(sponsor);
        } else {
            // Until the deadline, the camera is set to the target again on every tick.
            sponsor.setCamera(target);
        }
    }

    public static boolean isActive(ServerPlayer sponsor) {
        // A missing key reads as false, so a sponsor with no recorded session counts as inactive.
        return ConstellationData.data(sponsor).getBoolean(PD_ACTIVE);
    }

    private static void restore(ServerPlayer sponsor) {
        CompoundTag data = ConstellationData.data(sponsor);
        String previous = data.getString(PD_GAME_MODE);
        // The camera goes back to the sponsor before the game mode changes, so the sponsor is no
        // longer viewing through the target when spectator mode is left.
        sponsor.setCamera(sponsor);
        // If the stored name is missing or is not a game mode name, byName falls back to SURVIVAL.
        sponsor.setGameMode(GameType.byName(previous, GameType.SURVIVAL));
        // All four keys are cleared, so isActive returns false and a new start is allowed.
        data.remove(PD_ACTIVE);
        data.remove(PD_TARGET);
        data.remove(PD_END);
        data.remove(PD_GAME_MODE);
        ConstellationData.save(sponsor, data);
        sponsor.sendSystemMessage(Component.literal("Your remote observation ended.").withStyle(ChatFormatting.GRAY));
    }

    /**
     * Returns 0 so that command handlers can return its result directly as a failed command.
     */
    private static int fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }
}
