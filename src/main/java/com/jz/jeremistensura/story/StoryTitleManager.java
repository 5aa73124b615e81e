/*
 * Lets a player equip or clear an owned Story title and turns the shown title into chat text,
 * falling back to the Constellation title when no registered Story title is displayed. Equipping
 * and clearing both save the player's story data and reapply Story effects so they follow the new
 * title.
 */
package com.jz.jeremistensura.story;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.StoryConfig;
import com.jz.jeremistensura.constellation.ConstellationData;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class StoryTitleManager {
    private StoryTitleManager() {}

    public static boolean display(ServerPlayer player, ResourceLocation titleId) {
        if (!FeatureConfig.storyTitlesEnabled()) return false;
        PlayerStoryData data = PlayerStoryData.get(player);
        // A null id clears the displayed title and succeeds even if the player owns no titles; the
        // Constellation title is left as it is.
        if (titleId == null) {
            data.setDisplayedTitle(null);
            data.save();
            StoryEffectManager.reapply(player);
            return true;
        }
        // The title must be owned and present in the current registry, so a title removed by a
        // reload can no longer be equipped.
        if (!data.hasTitle(titleId) || StoryTitleRegistry.get(titleId).isEmpty()) return false;
        data.setDisplayedTitle(titleId);
        data.save();
        // Equipping a Story title replaces the legacy Constellation title.
        ConstellationData.displayTitle(player, "none");
        StoryEffectManager.reapply(player);
        return true;
    }

    public static String displayed(ServerPlayer player) {
        ResourceLocation id = PlayerStoryData.get(player).displayedTitle();
        // If the stored id is no longer registered, the Constellation title is shown instead.
        StoryTitleDefinition story = StoryTitleRegistry.get(id).orElse(null);
        if (story != null) return story.name();
        return ConstellationData.displayedTitle(player);
    }

    public static Component prefix(ServerPlayer player) {
        ResourceLocation id = PlayerStoryData.get(player).displayedTitle();
        StoryTitleDefinition story = StoryTitleRegistry.get(id).orElse(null);
        if (story == null) {
            String legacy = ConstellationData.displayedTitle(player);
            return legacy.isBlank() ? Component.empty()
                    : Component.literal("[" + legacy + "] ").withStyle(ChatFormatting.GOLD);
        }
        return Component.literal("[" + story.name() + "] ")
                .withStyle(color(story.color()));
    }

    public static Component decorateChat(ServerPlayer player, Component original) {
        if (!FeatureConfig.storyTitlesEnabled() || !StoryConfig.titlesInChat()) return original;
        // prefix returns a plain Component, so copy() is needed to get a mutable one that the
        // message can be appended to.
        return prefix(player).copy().append(original);
    }

    public static ChatFormatting color(String raw) {
        if (raw == null) return ChatFormatting.WHITE;
        try {
            // Any ChatFormatting name works after trimming and upper-casing, e.g. " gold " gives
            // GOLD; an unknown name such as "purple" gives WHITE.
            return ChatFormatting.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return ChatFormatting.WHITE;
        }
    }
}
