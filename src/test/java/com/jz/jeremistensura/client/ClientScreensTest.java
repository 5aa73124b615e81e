/*
 * Exercises client screens, each test on a fresh game: guidebook paging by keys and clicks,
 * scrolling, searching and hover detail in the list screen, the incarnation renderer's texture,
 * and reopening a screen after the cursor keeper is cleared. frame draws the current screen once
 * and returns the lines shown while it drew.
 */
package com.jz.jeremistensura.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ClientScreensTest {
    private static final Minecraft MC = Minecraft.getInstance();

    /** The open screen's next frame (the stand-in draws a screen once when it opens). */
    static String frame(GameFixture game) {
        // A mouse position of -1, -1 lies outside the screen, so no row is hovered.
        return game.during(() -> MC.screen.render(new GuiGraphics(MC), -1, -1, 0F));
    }

    @Test
    void guidebookOpensOnUseAndPagesByArrowsContentsAndHome() {
        GameFixture game = new GameFixture();
        String opened = game.shown("use jeremis_tensura:guidebook");
        assertTrue(opened.contains("[screen] Jeremi's Tensura Guidebook") && opened.contains("Unique Mechanics") && opened.contains("1 / 102"), opened);
        // The player hub key shows nothing while a screen is open.
        assertEquals("", game.shown("key key.jeremis_tensura.player_hub").trim(), "J does nothing while a screen is open");
        // Pressing left on page 1 stays on page 1.
        MC.screen.keyPressed(GLFW.GLFW_KEY_LEFT, 0, 0);
        assertTrue(frame(game).contains("1 / 102"));
        MC.screen.keyPressed(GLFW.GLFW_KEY_RIGHT, 0, 0);
        assertTrue(frame(game).contains("2 / 102"));
        // A click on this point of the contents moves the book to page 4, as the next frame shows.
        MC.screen.mouseClicked(115, 75 + 3 * 14 + 5, 0);
        assertTrue(frame(game).contains("4 / 102"));
        MC.screen.mouseClicked(310, 305, 0);
        assertTrue(frame(game).contains("1 / 102"));
        // Pressing E leaves the guidebook open.
        MC.screen.keyPressed(GLFW.GLFW_KEY_E, 0, 0);
        assertTrue(MC.screen instanceof GuidebookScreen);
        game.act("close");
        // The close action leaves no screen.
        assertNull(MC.screen);
    }

    @Test
    void listScreenScrollsAndSearchesItsEntries() {
        GameFixture game = new GameFixture();
        // Seven of the eight entries fit at once, so the second scroll step shows entries 2 to 8.
        assertTrue(game.shown("/jeremistensura").contains("1-7 / 8"));
        String scrolled = game.shown("scroll 2");
        assertTrue(scrolled.contains("2-8 / 8") && scrolled.contains("Admin Console") && !scrolled.contains("Scenarios"), scrolled);
        game.act("click 6");
        // With the mouse over a row, "Run This Action" appears twice: once in the row and once in
        // its detail panel.
        var hovered = game.during(() -> MC.screen.render(new GuiGraphics(MC), 157, 99, 0F));
        assertEquals(2, hovered.lines().filter("Run This Action"::equals).count(), "hovering a row adds its detail panel");
        game.act("scroll 3");
        // Typing into field 0 filters the list, and the filtered list shows no range counter.
        String found = game.shown("type 0 sto");
        assertTrue(found.contains("Story") && !found.contains("Shop") && !found.contains(" / "), found);
        assertTrue(game.shown("type 0 stox").contains("No matching items"));
        game.act("/jeremistensura admin StartPaidService");
        String story = game.shown("/jeremistensura story");
        assertTrue(story.contains("STORIES") && story.contains("Quasi-Myth"), story);
    }

    @Test
    void incarnationRendererShowsItsSkin() {
        GameFixture game = new GameFixture();
        game.act("/jeremistensura admin");
        // These two menu clicks are expected to spawn an incarnation within four blocks of the
        // player; the next line takes the first match.
        game.act("click 2");
        game.act("click 0");
        NpcIncarnationEntity kyrgios = game.player().level().getEntitiesOfClass(NpcIncarnationEntity.class, game.player().getBoundingBox().inflate(4)).get(0);
        assertEquals("jeremis_tensura:textures/entity/incarnation/skin_hotel.png",
                new NpcIncarnationRenderer(new EntityRendererProvider.Context()).getTextureLocation(kyrgios).toString());
    }

    @Test
    void cursorKeeperForgetsAClearedPositionSoARefreshNeedsNoNativeCursor() {
        GameFixture game = new GameFixture();
        // The position is remembered and then cleared, and the next screen must still open.
        GuiCursorKeeper.remember(MC, 40, 60);
        GuiCursorKeeper.clear();
        assertTrue(game.shown("/jeremistensura").contains("[screen] Jeremi's Tensura"));
    }
}
