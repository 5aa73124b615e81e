/*
 * Stores and enforces a per-sponsor rule deciding whether players who share one permanent sponsor
 * may damage each other. The flag sits in the sponsor's constellation data compound, and a missing
 * key means attacks are allowed. Command handlers check the caller's grade, write the flag and
 * report it. The damage check resolves both players' permanent sponsors and reads the flag from
 * the sponsor's live data when online, or from saved data by UUID otherwise.
 */
package com.jz.jeremistensura.constellation;

import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.npc.NpcSponsorManager;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class ConstellationRules {
    /**
     * Key inside the constellation data compound; when absent the rule reads as true.
     */
    private static final String PD_SAME_CONSTELLATION_PVP = "JeremisRuleSameConstellationPvp";

    private ConstellationRules() {}

    /**
     * A sponsor who never set the rule gets true, because the missing-key test short-circuits
     * before the read.
     */
    public static boolean sameConstellationPvp(ServerPlayer sponsor) {
        CompoundTag data = ConstellationData.data(sponsor);
        return !data.contains(PD_SAME_CONSTELLATION_PVP) || data.getBoolean(PD_SAME_CONSTELLATION_PVP);
    }

    public static void setSameConstellationPvp(ServerPlayer sponsor, boolean value) {
        CompoundTag data = ConstellationData.data(sponsor);
        data.putBoolean(PD_SAME_CONSTELLATION_PVP, value);
        // The compound is saved back after the put so the new value persists.
        ConstellationData.save(sponsor, data);
    }

    /**
     * Returns 0 and changes nothing when the grade is zero or below, and 1 after setting the flag
     * and messaging the sponsor.
     */
    public static int setSameConstellationPvpCommand(ServerPlayer sponsor, boolean value) {
        if (RegressorCommand.constellationGrade(sponsor) <= 0) {
            sponsor.sendSystemMessage(Component.literal("You must be a Constellation Sponsor before changing constellation rules.").withStyle(ChatFormatting.RED));
            return 0;
        }
        setSameConstellationPvp(sponsor, value);
        sponsor.sendSystemMessage(Component.literal("same_constellation_pvp is now " + value + ". Same-Sponsor incarnations " + (value ? "may attack each other." : "cannot damage each other.")).withStyle(value ? ChatFormatting.YELLOW : ChatFormatting.GREEN));
        return 1;
    }

    public static int showSameConstellationPvpCommand(ServerPlayer sponsor) {
        sponsor.sendSystemMessage(Component.literal("same_constellation_pvp = " + sameConstellationPvp(sponsor) + " (default: true)").withStyle(ChatFormatting.AQUA));
        return 1;
    }

    /**
     * Blocks only when both players share a permanent sponsor whose data explicitly holds false;
     * null players and self-hits are never blocked.
     */
    public static boolean shouldBlockSameConstellationPvp(ServerPlayer attacker, ServerPlayer target, boolean notifyAttacker) {
        if (attacker == null || target == null) return false;
        if (attacker.getUUID().equals(target.getUUID())) return false;
        Optional<UUID> attackerSponsor = RegressorCommand.permanentSponsorOf(attacker);
        Optional<UUID> targetSponsor = RegressorCommand.permanentSponsorOf(target);
        if (attackerSponsor.isPresent() && targetSponsor.isPresent() && attackerSponsor.get().equals(targetSponsor.get())) {
            ServerPlayer sponsor = attacker.getServer().getPlayerList().getPlayer(attackerSponsor.get());
            // An offline sponsor's rule is read from saved server data using the shared sponsor
            // UUID.
            CompoundTag rules = sponsor != null ? ConstellationData.data(sponsor) : ConstellationData.savedData(attacker.getServer(), attackerSponsor.get());
            if (rules.contains(PD_SAME_CONSTELLATION_PVP) && !rules.getBoolean(PD_SAME_CONSTELLATION_PVP)) {
                if (notifyAttacker) {
                    attacker.sendSystemMessage(Component.literal("Your Sponsor has disabled same-constellation PvP.").withStyle(ChatFormatting.RED));
                }
                return true;
            }
        }
        if (sameNpcConstellation(attacker, target)) {
            return false;
        }
        return false;
    }

    /**
     * False when either player has no NPC sponsor; otherwise compares constellation ids.
     */
    public static boolean sameNpcConstellation(ServerPlayer first, ServerPlayer second) {
        Optional<NpcConstellation> firstSponsor = NpcSponsorManager.sponsor(first);
        Optional<NpcConstellation> secondSponsor = NpcSponsorManager.sponsor(second);
        return firstSponsor.isPresent() && secondSponsor.isPresent() && firstSponsor.get().id().equals(secondSponsor.get().id());
    }

    public static boolean npcSameConstellationPvpDefault() {
        return true;
    }
}
