/*
 * Shows a small "Race:" label in the HUD's top-right corner when the local player aims at an
 * NpcIncarnationEntity. The label only appears while the player's Tensura analysis level and
 * distance attributes are both positive and their analysis mode is not 2, and the aim check
 * reaches as far as the analysis distance.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "jeremis_tensura", value = Dist.CLIENT)
public final class NpcIncarnationAnalysisClient {
    private NpcIncarnationAnalysisClient() {
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) return;

        double analysisLevel = minecraft.player.getAttributeValue(TensuraAttributes.ANALYSIS_LEVEL);
        double analysisDistance = minecraft.player.getAttributeValue(TensuraAttributes.ANALYSIS_DISTANCE);
        // Zero or negative in either attribute means the player cannot analyse, so nothing is
        // drawn.
        if (analysisLevel <= 0.0D || analysisDistance <= 0.0D) return;

        try {
            // Mode 2 hides the label, and any failure reading the player data is treated the same
            // way.
            if (TensuraStorages.getPlayerDataFrom(minecraft.player).getAnalysisMode() == 2) return;
        } catch (RuntimeException ignored) {
            return;
        }

        // The search range comes from the analysis distance attribute.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(minecraft.player, analysisDistance, false, true);
        if (!(target instanceof NpcIncarnationEntity npc)) return;

        String text = "Race: " + npc.raceName();
        GuiGraphics graphics = event.getGuiGraphics();
        int width = minecraft.getWindow().getGuiScaledWidth();
        int textWidth = minecraft.font.width(text);
        // Right-aligns the label 10 pixels from the edge but never closer than 4 pixels to the
        // left edge when the text is wide.
        int x = Math.max(4, width - textWidth - 10);
        int y = 8;
        graphics.fill(x - 3, y - 2, x + textWidth + 3, y + 10, 0xA0000000);
        graphics.drawString(minecraft.font, text, x, y, 0xFFE9D7FF, true);
    }
}
