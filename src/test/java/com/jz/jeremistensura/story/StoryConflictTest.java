/*
 * Checks Story Conflicts between two players whose equipped Giant Stories oppose each other. It
 * covers how a conflict begins, from blows exchanged or an admin command, and how it ends: combat
 * ending, a death, a character reset or a Story reset. Every test first calls
 * equipOpposedGiantStories and then drives attacks, deaths and ticks through the fixture. A
 * finished conflict is listed on the archive's conflicts page with its result, while a dissolved
 * one leaves no record.
 */
package com.jz.jeremistensura.story;

import static com.jz.jeremistensura.GameFixture.paidWorld;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class StoryConflictTest {
    /**
     * A fresh paid world per test, since JUnit builds a new instance for each test method.
     */
    private final GameFixture game = paidWorld();

    /** Dev equips The Kingless Crown (leadership), Bob The Unending Survivor (survival): an opposed pair. */
    private void equipOpposedGiantStories() {
        game.act("join Bob");
        // Before the opposed Giant Stories are equipped, even a forced start is refused.
        assertTrue(game.shown("/jeremistensura admin story conflict start Dev Bob").contains("Those players cannot begin a Story Conflict."));
        for (String[] holder : new String[][] {{"Dev", "The Kingless Crown"}, {"Bob", "The Unending Survivor"}}) {
            // The clicks below receive null for Dev, the fixture's main player, and "Bob" by name.
            String who = holder[0].equals("Dev") ? null : "Bob";
            game.act("/jeremistensura admin story giantstory grant " + holder[0] + " " + holder[1]);
            game.actAs(holder[0], "/jeremistensura story");
            game.click(who, "giant");
            game.click(who, holder[1]);
        }
        // One 60-tick wait completes both players' pending three-second changes.
        game.act("tick 60");
    }

    @Test
    void blowsExchangedBetweenOpposedGiantStoriesBeginAScoredConflict() {
        equipOpposedGiantStories();
        String shown = game.during(() -> {
            // Twelve rounds in which both players attack, 18 ticks apart, 216 ticks in all.
            for (int second = 0; second < 12; second++) {
                game.shown("entities", "attack 0");
                game.actAs("Bob", "entities");
                game.actAs("Bob", "attack 0");
                game.act("tick 18");
            }
        });
        // The pair is ordered by UUID: Bob's Story is named first.
        assertTrue(shown.contains("The Giant Story “The Unending Survivor” opposes “The Kingless Crown.”"), shown);
        // The action bar shows both Stories' scores around crossed swords, in the same order as
        // the opening message.
        assertTrue(shown.matches("(?s).*\\[action bar\\] The Unending Survivor \\d+  ⚔  \\d+ The Kingless Crown.*"), shown);
        // With no more blows, 620 ticks later the conflict ends because combat has ended.
        assertTrue(game.shown("tick 620").contains("Story Conflict ended (combat ended)."));
        game.act("/jeremistensura story");
        String page = game.click("conflicts");
        // The finished conflict is listed against its opponent with both Stories named.
        assertTrue(page.contains("No active Story Conflict") && page.contains(" against Bob\nThe Kingless Crown vs The Unending Survivor • "), page);
    }

    @Test
    void forcedConflictEndsWithADeathRewardsTheWinnerAndCoolsDown() {
        // Gives Dev a completed Story whose fragment count can show the winner's reward.
        game.act("/jeremistensura admin story complete Dev Hunter of Giants");
        equipOpposedGiantStories();
        assertTrue(game.shown("/jeremistensura admin story conflict start Dev Bob").contains("Story Conflict started."));
        // Bob takes 1000 damage attributed to Dev's attack, so the conflict ends by death with Dev
        // as winner.
        String ended = game.during(() -> game.player("Bob").hurt(game.player().damageSources().playerAttack(game.player()), 1000F));
        assertTrue(ended.contains("Story Conflict ended (death). Dev prevailed."), ended);
        // The reward appears as a second fragment of Hunter of Giants on top of the one completion
        // gave.
        assertEquals(2, PlayerStoryData.get(game.player()).fragmentCount(ResourceLocation.parse("jeremis_tensura:hunter_of_giants")));
        game.act("tick");
        // After the conflict the same pair is refused again, so they cannot start a new one at
        // once.
        assertTrue(game.shown("/jeremistensura admin story conflict start Dev Bob").contains("Those players cannot begin a Story Conflict."));
        game.act("/jeremistensura story");
        // The archive records the result from Dev's side as a win.
        assertTrue(game.click("conflicts").contains("Won against Bob"));
    }

    @Test
    void aCharacterResetOrAStoryResetDissolvesTheConflictWithoutAResult() {
        equipOpposedGiantStories();
        game.act("/jeremistensura admin story conflict start Dev Bob");
        // A character reset dissolves the conflict with no winner and ends it for both players.
        assertTrue(game.shown("reset").contains("Story Conflict dissolved (character reset)."));
        assertFalse(StoryConflictManager.isActive(game.player("Bob")));
        // Stories and their equipment outlive a character reset, so the pair can start again at
        // once.
        assertTrue(game.shown("/jeremistensura admin story conflict start Dev Bob").contains("Story Conflict started."), "Stories outlive a reset");
        // Resetting either player's Story data also dissolves an active conflict.
        assertTrue(game.shown("/jeremistensura admin story resetall Bob").contains("Story Conflict dissolved (Story data reset)."));
        // Neither dissolution leaves a conflict in Dev's record.
        assertTrue(PlayerStoryData.get(game.player()).conflicts().isEmpty(), "nothing is recorded");
    }
}
