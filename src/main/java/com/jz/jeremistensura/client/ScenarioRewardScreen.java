/*
 * Client screen for ScenarioRewardMenu: the player places a stack in the framed slot and presses a
 * button that sends menu button 0 to the server through the game mode. The screen draws its own
 * flat panel instead of a texture, a slot frame near the top centre, and an instruction line above
 * it.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.gui.ScenarioRewardMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class ScenarioRewardScreen extends AbstractContainerScreen<ScenarioRewardMenu> {
    /**
     * Sets a 148-pixel-tall panel and moves the inventory label up to 54 to match it.
     */
    public ScenarioRewardScreen(ScenarioRewardMenu menu, Inventory inventory, Component title) { super(menu, inventory, title); imageWidth = 176; imageHeight = 148; inventoryLabelY = 54; }
    @Override protected void init() {
        super.init();
        // Button id 0 is sent to the server's copy of the menu by containerId; nothing is sent if
        // the game mode is absent.
        addRenderableWidget(Button.builder(Component.literal("Use selected stack"), b -> { if (minecraft != null && minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0); }).bounds(leftPos + 37, topPos + 43, 102, 18).build());
    }
    @Override protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xF20A101A);
        graphics.fill(leftPos + 2, topPos + 2, leftPos + imageWidth - 2, topPos + imageHeight - 2, 0xF0162230);
        graphics.hLine(leftPos + 2, leftPos + imageWidth - 3, topPos + 2, 0xFF62E6A6);
        // An outer border and a darker 18x18 inner square frame the slot the player fills.
        graphics.fill(leftPos + 78, topPos + 22, leftPos + 98, topPos + 42, 0xFF27493A); graphics.fill(leftPos + 79, topPos + 23, leftPos + 97, topPos + 41, 0xFF09120E);
    }
    /**
     * Label coordinates are relative to the panel's top-left corner, because container screens
     * translate before drawing labels.
     */
    @Override protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) { graphics.drawString(font, title, 8, 7, 0xFFE8FFF2, false); graphics.drawCenteredString(font, "Place the exact stack above; it is returned after selection.", imageWidth / 2, 14, 0xFF8DB9A0); graphics.drawString(font, playerInventoryTitle, 8, inventoryLabelY, 0xFF9AB5A5, false); }
    /**
     * Draws the background first and the tooltip last, so the tooltip sits above the slots and
     * widgets.
     */
    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { renderBackground(graphics, mouseX, mouseY, partialTick); super.render(graphics, mouseX, mouseY, partialTick); renderTooltip(graphics, mouseX, mouseY); }
}
