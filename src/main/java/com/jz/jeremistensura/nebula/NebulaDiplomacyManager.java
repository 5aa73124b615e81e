/*
 * Manages relations between two Nebulas, stored on both sides in each Nebula's diplomacy map,
 * along with the incomingAllianceRequests set and the allianceSince timestamps. An alliance takes
 * two steps. proposeAlliance marks both sides ALLIANCE_PENDING and records the request in the
 * target's incoming set. acceptAlliance, called by a member of the target Nebula, checks that
 * request and both pending states before setting ALLIED. Every action first needs the actor to
 * hold MANAGE_DIPLOMACY in their own Nebula and to name a different, existing Nebula. Changes pass
 * through setSymmetric so both sides stay equal.
 */
package com.jz.jeremistensura.nebula;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class NebulaDiplomacyManager {
    private NebulaDiplomacyManager() {}

    public static int proposeAlliance(ServerPlayer actor, String rawTarget) {
        Nebula own = NebulaManager.membership(actor); Nebula target = NebulaManager.find(actor.getServer(), rawTarget);
        // mayManage must run first because validPair dereferences own. Both helpers send their own
        // failure message, so callers just return 0.
        if (!mayManage(actor, own) || !validPair(actor, own, target)) return 0;
        if (own.hasActiveWarState() || target.hasActiveWarState())
            return NebulaManager.fail(actor, "Diplomacy cannot change during an active or preparing war.");
        if (own.diplomacy(target.id()) == Nebula.DiplomacyState.ALLIED) return NebulaManager.fail(actor, "Those Nebulas are already allied.");
        // When the other side has already proposed, a second crossing request is refused and the
        // actor is told to accept instead.
        if (own.incomingAllianceRequests.contains(target.id())) return NebulaManager.fail(actor, "That Nebula already sent you a request; accept it instead.");
        if (target.incomingAllianceRequests.contains(own.id())) return NebulaManager.fail(actor, "Your alliance request is already pending.");
        own.diplomacy.put(target.id(), Nebula.DiplomacyState.ALLIANCE_PENDING);
        target.diplomacy.put(own.id(), Nebula.DiplomacyState.ALLIANCE_PENDING);
        own.incomingAllianceRequests.remove(target.id());
        target.incomingAllianceRequests.add(own.id()); long now = System.currentTimeMillis();
        own.log(now, actor.getUUID(), "alliance_proposed", target.name()); target.log(now, actor.getUUID(), "alliance_received", own.name());
        NebulaManager.data(actor.getServer()).setDirty();
        NebulaManager.broadcast(target, actor.getServer(), Component.literal(own.name() + " proposed an alliance. An authorized member can accept it from the Diplomacy menu.").withStyle(ChatFormatting.AQUA));
        return 1;
    }

    public static int acceptAlliance(ServerPlayer actor, String rawTarget) {
        Nebula own = NebulaManager.membership(actor); Nebula target = NebulaManager.find(actor.getServer(), rawTarget);
        if (!mayManage(actor, own) || !validPair(actor, own, target)) return 0;
        if (own.hasActiveWarState() || target.hasActiveWarState())
            return NebulaManager.fail(actor, "Diplomacy cannot change during an active or preparing war.");
        // Acceptance is only possible from the receiving side: the request must be in this
        // Nebula's own incoming set, and both directions must still be ALLIANCE_PENDING.
        if (!own.incomingAllianceRequests.contains(target.id()) || own.diplomacy(target.id()) != Nebula.DiplomacyState.ALLIANCE_PENDING
                || target.diplomacy(own.id()) != Nebula.DiplomacyState.ALLIANCE_PENDING) return NebulaManager.fail(actor, "There is no pending alliance proposal between those Nebulas.");
        setSymmetric(actor.getServer(), own, target, Nebula.DiplomacyState.ALLIED, actor, "alliance_accepted");
        actor.getServer().getPlayerList().broadcastSystemMessage(Component.literal("[Star Stream] " + own.name() + " and " + target.name() + " formed a Nebula alliance.").withStyle(ChatFormatting.LIGHT_PURPLE), false);
        return 1;
    }

    public static int rival(ServerPlayer actor, String rawTarget) {
        Nebula own = NebulaManager.membership(actor); Nebula target = NebulaManager.find(actor.getServer(), rawTarget);
        if (!mayManage(actor, own) || !validPair(actor, own, target)) return 0;
        if (own.hasActiveWarState() || target.hasActiveWarState())
            return NebulaManager.fail(actor, "Diplomacy cannot change during an active or preparing war.");
        // Rivalry can be declared from any state, including ALLIED or pending. setSymmetric drops
        // any pending request and the alliance timestamp. Each side's RIVALRIES story trigger is
        // then counted once.
        setSymmetric(actor.getServer(), own, target, Nebula.DiplomacyState.RIVAL, actor, "rivalry_declared");
        NebulaManager.recordStoryTrigger(actor.getServer(), own, NebulaStories.Trigger.RIVALRIES, 1);
        NebulaManager.recordStoryTrigger(actor.getServer(), target, NebulaStories.Trigger.RIVALRIES, 1);
        NebulaManager.broadcast(target, actor.getServer(), Component.literal(own.name() + " declared your Nebulas rivals.").withStyle(ChatFormatting.RED));
        return 1;
    }

    public static int neutral(ServerPlayer actor, String rawTarget) {
        Nebula own = NebulaManager.membership(actor); Nebula target = NebulaManager.find(actor.getServer(), rawTarget);
        if (!mayManage(actor, own) || !validPair(actor, own, target)) return 0;
        // Stricter than the other actions: this also blocks when an ally of either Nebula is in a
        // preparing or active war, and war or recovery states stored in the relation cannot be
        // reset here.
        if (NebulaWarManager.activeForNebulaOrAlly(actor.getServer(), own) != null || NebulaWarManager.activeForNebulaOrAlly(actor.getServer(), target) != null)
            return NebulaManager.fail(actor, "Diplomacy cannot change while either Nebula is committed to a preparing or active war.");
        Nebula.DiplomacyState current = own.diplomacy(target.id());
        if (current == Nebula.DiplomacyState.AT_WAR || current == Nebula.DiplomacyState.WAR_PREPARING || current == Nebula.DiplomacyState.RECOVERY)
            return NebulaManager.fail(actor, "War and recovery relations cannot be cleared manually.");
        setSymmetric(actor.getServer(), own, target, Nebula.DiplomacyState.NEUTRAL, actor, "relation_neutralized");
        return 1;
    }

    public static void removeAllRelations(MinecraftServer server, Nebula removed) {
        if (server == null || removed == null) return;
        // Clears the removed id from every Nebula's relations, pending requests and alliance
        // timestamps, including those of the removed Nebula itself.
        for (Nebula nebula : NebulaManager.all(server)) { nebula.diplomacy.remove(removed.id()); nebula.incomingAllianceRequests.remove(removed.id()); nebula.allianceSince.remove(removed.id()); }
        NebulaManager.data(server).setDirty();
    }

    private static boolean mayManage(ServerPlayer actor, Nebula own) {
        if (own == null) { NebulaManager.fail(actor, "You do not belong to a Nebula."); return false; }
        if (!own.hasPermission(actor.getUUID(), Nebula.Permission.MANAGE_DIPLOMACY)) { NebulaManager.fail(actor, "Your role cannot manage diplomacy."); return false; }
        return true;
    }

    private static boolean validPair(ServerPlayer actor, Nebula own, Nebula target) {
        if (target == null || own.id().equals(target.id())) { NebulaManager.fail(actor, "Choose another existing Nebula."); return false; }
        return true;
    }

    private static void setSymmetric(MinecraftServer server, Nebula first, Nebula second, Nebula.DiplomacyState state,
                                     ServerPlayer actor, String action) {
        first.diplomacy.put(second.id(), state); second.diplomacy.put(first.id(), state);
        // Clearing pending requests in both directions keeps any proposal from lingering once a
        // relation is set. ALLIED stamps both sides with the same time, and any other state drops
        // the alliance timestamp.
        long now = System.currentTimeMillis(); first.incomingAllianceRequests.remove(second.id()); second.incomingAllianceRequests.remove(first.id());
        if (state == Nebula.DiplomacyState.ALLIED) { first.allianceSince.put(second.id(), now); second.allianceSince.put(first.id(), now); }
        else { first.allianceSince.remove(second.id()); second.allianceSince.remove(first.id()); }
        // Both Nebulas log the action, with a null actor id when no player is given.
        first.log(now, actor == null ? null : actor.getUUID(), action, second.name()); second.log(now, actor == null ? null : actor.getUUID(), action, first.name());
        NebulaManager.data(server).setDirty();
    }
}
