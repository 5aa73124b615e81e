package com.jz.jeremistensura.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.gui.TensuraListMenu;

import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class HubNetworkTest {
    static List<String> labels(GameFixture game) {
        return ((TensuraListMenu) game.player().containerMenu).entries().stream().map(TensuraListMenu.Entry::label).toList();
    }

    static String click(GameFixture game, String label) { return game.shown("click " + labels(game).indexOf(label)); }

    /** Types into the open screen's focused field and presses Enter, as the player does in the argument form. */
    static String type(GameFixture game, String text) {
        return String.join("\n", game.during(() -> {
            for (char c : text.toCharArray()) Minecraft.getInstance().screen.charTyped(c, 0);
            Minecraft.getInstance().screen.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
        }));
    }

    @Test
    void submittedArgumentIsValidatedByTheServerBeforeTheBrowserMovesOn() {
        GameFixture game = new GameFixture();
        game.act("/jeremistensura");
        click(game, "All Player Controls");
        click(game, "Constellation");
        click(game, "Rule");
        click(game, "Same Constellation Pvp");
        assertTrue(click(game, "Set <value>").contains("Argument value"));
        assertTrue(type(game, "").contains("Enter a value for <value>."));
        String invalid = type(game, "maybe");
        assertTrue(invalid.contains("That value is not valid for <value>.") && invalid.contains("[screen] Set <value>"), invalid);
        assertTrue(type(game, "true").contains("Constellation › Rule › Same Constellation Pvp › True"));
        assertTrue(labels(game).contains("Run This Action"));
        HubNetwork.submitCommandArgument("false");
        assertTrue(labels(game).contains("Run This Action"), "a value sent outside the argument form is ignored");
        game.act("/jeremistensura");
        click(game, "All Player Controls");
        click(game, "Nebula");
        click(game, "Contribute");
        click(game, "Fragments");
        click(game, "Set <story>");
        type(game, "The First Kill");
        assertEquals(List.of("Set <amount>", "Back"), labels(game), "a phrase with spaces is quoted for a quotable argument");
    }

}
