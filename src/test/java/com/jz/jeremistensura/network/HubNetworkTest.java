/*
 * Drives the mod's menu through a GameFixture to check that a typed command argument is validated
 * by the server before the menu moves on. One argument form is tried with empty, invalid and valid
 * input. A direct HubNetwork call made with no form open must be dropped. A phrase with spaces
 * must pass as one argument.
 */
package com.jz.jeremistensura.network;

import static com.jz.jeremistensura.GameFixture.labels;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;

import java.util.List;

import org.junit.jupiter.api.Test;

class HubNetworkTest {
    /** Types into the argument form's field and submits it. */
    static String type(GameFixture game, String text) { return game.shown("type 0 " + text, "press Submit"); }

    @Test
    void submittedArgumentIsValidatedByTheServerBeforeTheBrowserMovesOn() {
        GameFixture game = new GameFixture();
        game.act("/jeremistensura");
        game.click("All Player Controls");
        game.click("Constellation");
        game.click("Rule");
        game.click("Same Constellation Pvp");
        // Clicking the argument button must open a typing form rather than run the command.
        assertTrue(game.click("Set <value>").contains("Argument value"));
        assertTrue(type(game, "").contains("Enter a value for <value>."));
        String invalid = type(game, "maybe");
        // Invalid input shows an error and keeps the same Set <value> screen open for another try.
        assertTrue(invalid.contains("That value is not valid for <value>.") && invalid.contains("[screen] Set <value>"), invalid);
        assertTrue(type(game, "true").contains("Constellation › Rule › Same Constellation Pvp › True"));
        assertTrue(labels(game.player()).contains("Run This Action"));
        // Bypasses the form entirely, so the confirm screen reached above must stay as it was.
        HubNetwork.submitCommandArgument("false");
        assertTrue(labels(game.player()).contains("Run This Action"), "a value sent outside the argument form is ignored");
        game.act("/jeremistensura");
        game.click("All Player Controls");
        game.click("Nebula");
        game.click("Contribute");
        game.click("Fragments");
        game.click("Set <story>");
        type(game, "The First Kill");
        // The story name has spaces, yet the menu advances to the next argument instead of
        // rejecting it.
        assertEquals(List.of("Set <amount>", "Back"), labels(game.player()), "a phrase with spaces is quoted for a quotable argument");
    }
}
