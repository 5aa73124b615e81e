/*
 * Checks how Story definitions are loaded from data. The built-in set must validate cleanly, while
 * a test pack that StoryKit writes into a temporary directory adds both broken definitions, which
 * validate must list, and working ones, whose objectives, rewards, title and Giant Story formation
 * are then played through. The pack changes the server's loaded data, so every test ends by
 * reloading it so that the next one starts from the built-in definitions.
 */
package com.jz.jeremistensura.story;

import static com.jz.jeremistensura.GameFixture.paidWorld;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoryDataTest {
    private final GameFixture game = paidWorld();

    /**
     * Runs after every test, even a failing one, so the test pack never stays loaded into later
     * tests.
     */
    @AfterEach
    void restoreData() { game.game.server.reloadData(); }

    @Test
    void malformedDefinitionsAreRefusedAndListedByValidateUntilTheDataIsReloaded(@TempDir Path dir) {
        // Baseline: the built-in data holds 12 Stories and 6 Giant Stories with no error.
        assertTrue(game.shown("/jeremistensura debug story validate").contains("Story definitions are valid: 12 Stories, 6 Giant Stories."));
        // JUnit creates dir for this test and deletes it afterwards.
        StoryKit.loadTestPack(dir);
        String errors = game.shown("/jeremistensura debug story validate");
        // One expected message per kind of broken definition; the unreadable JSON file is matched
        // only by its path and separator.
        for (String error : new String[] {"Invalid negative or non-finite number in objective in jeremis_tensura:negative",
                "Story jeremis_tensura:dance uses unknown objective dance",
                "Story jeremis_tensura:untitled references missing title jeremis_tensura:nobody",
                "jeremis_tensura:stories/story/broken.json: ",
                "Giant Story jeremis_tensura:orphan references missing Story jeremis_tensura:nowhere",
                "Negative conflict timing in jeremis_tensura:bad"}) {
            assertTrue(errors.contains(error), error + " in\n" + errors);
        }
        // While any error exists, the summary line is left out.
        assertFalse(errors.contains("valid:"), errors);
        // The sound definition of the same array file is kept, with its grade alias and hidden visibility.
        game.act("/jeremistensura story");
        String legendary = game.click("legendary");
        assertTrue(legendary.contains("??? Hidden Story\nStrike another reader."), legendary);

        // Reloading drops the test pack, and the built-in set validates again.
        String reloaded = game.shown("/jeremistensura debug story reload", "/jeremistensura debug story validate");
        assertTrue(reloaded.contains("Story configuration and datapacks are reloading.")
                && reloaded.contains("Story definitions are valid: 12 Stories, 6 Giant Stories."), reloaded);
    }

    @Test
    void theHostsAwakeningCountsForAwakeningObjectives(@TempDir Path dir) {
        StoryKit.loadTestPack(dir);
        // The host's awakening as a true demon lord counts toward the pack's awakening objective
        // and completes "Awakened".
        String shown = game.shown("awaken true_demon_lord");
        assertTrue(shown.contains("Story completed: “Awakened” (Historical)"), shown);
    }

    @Test
    void storyFromTheDataAdvancesOnAHitPaysItsRewardsAndFormsItsGiantStory(@TempDir Path dir) {
        StoryKit.loadTestPack(dir);
        game.act("join Bob");
        // Two hits ten ticks apart advance the pack's duel Story; a third hit completes it.
        String hits = game.shown("entities", "attack 0", "tick 10", "attack 0", "tick 10");
        assertTrue(hits.contains("A forgotten fragment of your story has begun to take shape."), hits);
        hits = game.shown("attack 0");
        assertTrue(hits.contains("Story completed: “Test Duel” (Legendary)") && hits.contains("Title earned: Test Reader")
                && hits.contains("The Giant Story “Test Giant” has formed. Awaken it from the Story Archive."), hits);

        game.act("/jeremistensura story");
        String fragments = game.click("fragments");
        // The completion rewards leave 19 Knowledge and 6 Domain fragment power.
        assertTrue(fragments.contains("Knowledge fragment power: 19") && fragments.contains("Domain fragment power: 6"), fragments);
        game.click("giant");
        // The formed Giant Story needs 50 Knowledge power to awaken, and 19 falls short.
        assertTrue(game.click("Test Giant (formed)").contains("Awakening requires 50 Knowledge fragment power."));
        // 19 + 31 = 50, exactly the requirement.
        game.act("/jeremistensura admin story fragments add Dev knowledge 31");
        assertTrue(game.click("Test Giant (formed)").contains("The formation of “Test Giant” begins. Ten seconds remain."));
        // 200 ticks are the ten seconds of formation; awakening spends the 50 Knowledge power,
        // leaving 0.
        String formed = game.shown("tick 200", "/jeremistensura story") + game.click("fragments");
        assertTrue(formed.contains("The Giant Story “Test Giant” has awakened in Dev.") && formed.contains("Awakened Giant Stories: 1")
                && formed.contains("Knowledge fragment power: 0"), formed);
    }
}
