/*
 * Holds plain records for story-related messages, with no codec or type of their own, plus
 * server-side helpers. The handle overloads ignore a null sender and otherwise forward the
 * packet's fields to StoryArchiveMenus or StoryManager. snapshot and conflict build outgoing
 * packets from PlayerStoryData and StoryConflictManager.
 */
package com.jz.jeremistensura.network;

import com.jz.jeremistensura.gui.StoryArchiveMenus;
import com.jz.jeremistensura.story.PlayerStoryData;
import com.jz.jeremistensura.story.StoryConflictManager;
import com.jz.jeremistensura.story.StoryManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class StoryPackets {
    private StoryPackets() {
    }
    public record OpenStoryArchivePacket(String page) {
    }
    public record SyncStoryDataPacket(String serializedNbt) {
    }
    public record RequestEquipFablePacket(ResourceLocation story, boolean equip) {
    }
    public record RequestEquipGreatStoryPacket(ResourceLocation story, boolean equip) {
    }
    public record RequestEquipTitlePacket(ResourceLocation title) {
    }
    public record RequestAwakenGreatStoryPacket(ResourceLocation story) {
    }
    public record StoryCompletionPacket(ResourceLocation story) {
    }
    public record GreatStoryCompletionPacket(ResourceLocation story) {
    }
    public record StoryConflictStartPacket(ResourceLocation own, ResourceLocation opponent) {
    }
    public record StoryConflictUpdatePacket(int ownScore, int opponentScore) {
    }
    public record StoryConflictEndPacket(boolean won, String reason) {
    }
    public record RequestStoryPagePacket(String page, String filter, String category) {
    }

    /**
     * Overloads are chosen by the packet's record type, so each request record maps to exactly one
     * StoryManager or menu call.
     */
    public static void handle(ServerPlayer sender, OpenStoryArchivePacket packet) {
        if (sender != null) {
            StoryArchiveMenus.open(sender, packet.page());
        }
    }

    public static void handle(ServerPlayer sender, RequestEquipFablePacket packet) {
        if (sender != null) {
            StoryManager.requestStoryEquipment(sender, packet.story(), packet.equip());
        }
    }

    public static void handle(ServerPlayer sender, RequestEquipGreatStoryPacket packet) {
        if (sender != null) {
            StoryManager.requestGiantEquipment(sender, packet.story(), packet.equip());
        }
    }

    public static void handle(ServerPlayer sender, RequestEquipTitlePacket packet) {
        if (sender != null) {
            StoryManager.requestTitle(sender, packet.title());
        }
    }

    public static void handle(ServerPlayer sender, RequestAwakenGreatStoryPacket packet) {
        if (sender != null) {
            StoryManager.requestAwakening(sender, packet.story());
        }
    }

    /**
     * Wraps the string that PlayerStoryData.dump returns for this player, without parsing or
     * changing it.
     */
    public static SyncStoryDataPacket snapshot(ServerPlayer player) {
        return new SyncStoryDataPacket(PlayerStoryData.get(player).dump());
    }

    /**
     * Gets both scores by parsing the conflict summary text rather than reading numbers directly.
     */
    public static StoryConflictUpdatePacket conflict(ServerPlayer player) {
        String summary = StoryConflictManager.summary(player);
        // The whole summary must look like "label: digits | label: digits". For example, "Alpha:
        // 12 | Beta: 7" gives own score 12 and opponent score 7.
        Matcher matcher = Pattern.compile(".*: (\\d+) \\| .*: (\\d+)").matcher(summary);
        // Any summary that does not match the pattern, such as one with no scores, yields a packet
        // with both scores set to zero.
        return matcher.matches()
                ? new StoryConflictUpdatePacket(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)))
                : new StoryConflictUpdatePacket(0, 0);
    }
}
