/*
 * Drives a two-step list menu that lets an owner give an unconscious Avatar a consciousness.
 * openAppearance lists online players, and each entry carries an action string
 * "appearance|avatar|player". handle parses the chosen action: the appearance step opens
 * openSkillChoice, whose entries carry "seal|avatar|player|skill", and the seal step is passed to
 * AvatarManager.designate. handle looks the Avatar and player up again on every call instead of
 * relying on what was valid when the menu was built.
 */
package com.jz.jeremistensura.avatar;

import com.jz.jeremistensura.gui.TensuraListMenu;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class AvatarMenus {
    private AvatarMenus() {
    }

    public static void openAppearance(ServerPlayer owner, AvatarEntity avatar) {
        // Silently does nothing unless the Avatar exists, is controlled by this owner and is not
        // yet conscious.
        if (avatar == null || !avatar.controlledBy(owner) || avatar.isConscious()) {
            return;
        }
        List<ServerPlayer> players = new ArrayList<>(owner.getServer()
                .getPlayerList().getPlayers());
        // Boolean ordering puts false first, so the owner sorts to the top and the rest follow by
        // name ignoring case; for example, owner "zed" with "bob" and "Amy" gives zed, Amy, bob.
        players.sort(Comparator.<ServerPlayer, Boolean>comparing(
                        player -> !player.getUUID().equals(owner.getUUID()))
                .thenComparing(
                        player -> player.getGameProfile().getName(),
                        String.CASE_INSENSITIVE_ORDER));
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (ServerPlayer appearance : players) {
            String label = appearance.getGameProfile().getName();
            // This compares object identity, not UUID, to choose the owner's own detail text.
            String detail = appearance == owner
                    ? "Use your own appearance"
                    : "Copy this player's skin and death identity";
            // handle splits this action on "|", so parts[1] is the Avatar UUID and parts[2] is the
            // appearance UUID.
            entries.add(new TensuraListMenu.Entry(label, detail,
                    "appearance|" + avatar.getUUID() + "|"
                            + appearance.getUUID(),
                    "minecraft:player_head"));
        }
        TensuraListMenu.open(owner, TensuraListMenu.Kind.AVATAR,
                "Designate Consciousness",
                "Step 1/2 — choose whose appearance and death message this "
                        + "Avatar will use.",
                "appearance", entries);
    }

    private static void openSkillChoice(ServerPlayer owner,
                                        AvatarEntity avatar,
                                        ServerPlayer appearance) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (ManasSkillInstance skill : AvatarManager.sealableSkills(owner)) {
            ResourceLocation id = skill.getSkillId();
            // The detail shows mastery rounded to a whole number, so 12.6 out of 100 reads
            // "13/100".
            entries.add(new TensuraListMenu.Entry(
                    skill.getDisplayName().getString(),
                    "Seal temporarily • Mastery "
                            + Math.round(skill.getMastery()) + "/"
                            + skill.getMaxMastery() + " • " + id,
                    "seal|" + avatar.getUUID() + "|"
                            + appearance.getUUID() + "|" + id,
                    "minecraft:enchanted_book"));
        }
        // The placeholder's "noop" action splits into one part, so handle rejects it.
        if (entries.isEmpty()) {
            entries.add(new TensuraListMenu.Entry("No eligible Skill",
                    "Learn a non-temporary Skill that is not a protected "
                            + "world-bound authority.", "noop"));
        }
        TensuraListMenu.open(owner, TensuraListMenu.Kind.AVATAR,
                "Designate Consciousness",
                "Step 2/2 — seal one Skill until this Avatar dies or "
                        + "disappears.", "skill", entries);
    }

    /**
     * Returns true only after opening the skill step or when designate succeeds; malformed, stale
     * or unknown actions return false.
     */
    public static boolean handle(ServerPlayer owner, String action) {
        // The -1 limit keeps trailing empty fields, so "seal|a|b|" still yields four parts with an
        // empty skill id.
        String[] parts = action == null
                ? new String[0] : action.split("\\|", -1);
        if (parts.length < 3) {
            return false;
        }
        // UUID.fromString throws IllegalArgumentException on malformed text, which the catch below
        // turns into false.
        try {
            UUID avatarId = UUID.fromString(parts[1]);
            UUID appearanceId = UUID.fromString(parts[2]);
            AvatarEntity avatar = AvatarManager.ownedAvatar(owner,
                    avatarId);
            if (avatar == null || avatar.isConscious()) {
                return false;
            }
            ServerPlayer appearance = owner.getServer()
                    .getPlayerList().getPlayer(appearanceId);
            // If the chosen player has logged off, the owner is told and sent back to step 1.
            if (appearance == null) {
                owner.sendSystemMessage(Component.literal(
                                "That appearance is no longer online.")
                        .withStyle(ChatFormatting.RED));
                openAppearance(owner, avatar);
                return false;
            }
            if (parts[0].equals("appearance")) {
                openSkillChoice(owner, avatar, appearance);
                return true;
            }
            // Only a "seal" action with a fourth part reaches designate; any other verb is
            // rejected.
            if (!parts[0].equals("seal") || parts.length < 4) {
                return false;
            }
            // tryParse yields null for an invalid id, and that null is passed on to designate.
            ResourceLocation skillId =
                    ResourceLocation.tryParse(parts[3]);
            return AvatarManager.designate(owner, avatarId,
                    appearanceId, skillId);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }
}
