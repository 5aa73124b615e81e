/*
 * Exercises the admin and debug story commands, checking both the chat replies and the
 * PlayerStoryData they change, with Dev as the target throughout. Each refused argument must
 * produce its own message rather than alter the record. The tests cover setting objective progress
 * and firing events, completing and resetting Stories, and fragment power, Giant Story grants and
 * authority.
 */
package com.jz.jeremistensura.story;

import static com.jz.jeremistensura.GameFixture.paidWorld;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class StoryCommandTest {
    private static final ResourceLocation FIRST_KILL = ResourceLocation.parse("jeremis_tensura:the_first_kill");
    /**
     * JUnit creates a new instance for each test method by default, so every test gets its own
     * paid world.
     */
    private final GameFixture game = paidWorld();

    @Test
    void setProgressThenAFiredEventAdvancesTheObjectiveWithTheDebugLog() {
        // Sets objective kill_entities_0 of The First Kill to 8; the debug line below shows its
        // target is 10.
        assertTrue(game.shown("/jeremistensura admin story setprogress Dev the_first_kill kill_entities_0 8").contains("Story progress updated."));
        // Debug output is enabled first, so the fired event logs the old and new progress and how
        // many Stories matched and advanced.
        String fired = game.shown("/jeremistensura debug story events true", "/jeremistensura debug story fireevent Dev entity_killed");
        assertTrue(fired.contains("Story event debug is enabled.") && fired.contains("[Story Debug] jeremis_tensura:the_first_kill: 8/10 -> 9/10")
                && fired.contains("[Story Debug] Event: ENTITY_KILLED | Matching Fables: 1 | Progressed: 1")
                && fired.contains("Fired ENTITY_KILLED for Dev."), fired);
        // The dump lists each Story's progress as a map from objective key to count, here 8 + 1 =
        // 9.
        assertTrue(game.shown("/jeremistensura debug story dump Dev").contains("jeremis_tensura:the_first_kill:{kill_entities_0:9}"));
        String quiet = game.shown("/jeremistensura debug story events false", "/jeremistensura debug story fireevent Dev entity_killed");
        // With debug off the event is still fired and reported, but no debug line is shown.
        assertTrue(quiet.contains("Fired ENTITY_KILLED for Dev.") && !quiet.contains("[Story Debug]"), quiet);

        // A bad objective key, an unknown Story and an unknown event name are each refused with a
        // distinct message.
        String refused = game.shown("/jeremistensura admin story setprogress Dev the_first_kill nothing 1",
                "/jeremistensura admin story setprogress Dev no_such_story kill_entities_0 1",
                "/jeremistensura debug story fireevent Dev dancing");
        assertTrue(refused.contains("Unknown objective key.") && refused.contains("Unknown Story.") && refused.contains("Unknown Story event."), refused);
        // A quoted full id is also accepted; 50 exceeds the target, and the stored value is capped
        // at 10.
        game.act("/jeremistensura admin story setprogress Dev \"jeremis_tensura:the_first_kill\" kill_entities_0 50");
        assertEquals(10, PlayerStoryData.get(game.player()).objectiveProgress(FIRST_KILL, "kill_entities_0"));
    }

    @Test
    void completeResetAndResetAllChangeThePlayersRecord() {
        String done = game.shown("/jeremistensura admin story complete Dev The First Kill");
        // Completion announces the Story with its grade to the player and confirms it to the
        // admin.
        assertTrue(done.contains("Story completed: “The First Kill” (Historical)") && done.contains("Completed The First Kill for Dev."), done);
        // The id finds the same Story as the name, and a second completion is refused.
        assertTrue(game.shown("/jeremistensura admin story complete Dev the_first_kill").contains("That Story is already completed."));
        assertTrue(game.shown("/jeremistensura admin story complete Dev Nothing Like It").contains("Invalid or unknown Story ID/name."));
        assertTrue(game.shown("/jeremistensura admin story reset Dev the_first_kill").contains("Reset Story jeremis_tensura:the_first_kill."));
        // The first reset removed the Story, so a second finds nothing to reset.
        assertTrue(game.shown("/jeremistensura admin story reset Dev the_first_kill").contains("The player did not have that Story."));
        game.act("/jeremistensura admin story complete Dev The First Kill");
        assertTrue(game.shown("/jeremistensura admin story resetall Dev").contains("All Story data reset for Dev."));
        // resetall leaves an empty record: the dump shows {} and the archive counts 0 completed.
        assertTrue(game.shown("/jeremistensura debug story dump Dev").contains("{}"));
        assertTrue(game.shown("/jeremistensura story").contains("Completed Stories: 0"));
    }

    @Test
    void fragmentPowerGiantStoriesAndAuthorityAreGranted() {
        // Category names match regardless of case; add applies a signed amount (5, then 5 - 2 =
        // 3), set replaces the value, and an unknown category is refused.
        String power = game.shown("/jeremistensura admin story fragments add Dev combat 5", "/jeremistensura admin story fragments add Dev Combat -2",
                "/jeremistensura admin story fragments set Dev survival 7", "/jeremistensura admin story fragments set Dev bogus 7");
        assertTrue(power.contains("Combat fragment power is now 5.") && power.contains("Combat fragment power is now 3.")
                && power.contains("Survival fragment power is now 7.") && power.contains("Unknown category."), power);

        assertTrue(game.shown("/jeremistensura admin story giantstory grant Dev Nobody's Tale").contains("Unknown Giant Story."));
        // Granting by display name awakens the Giant Story at once and announces it.
        String granted = game.shown("/jeremistensura admin story giantstory grant Dev The Kingless Crown");
        assertTrue(granted.contains("The Giant Story “The Kingless Crown” has awakened in Dev.") && granted.contains("Giant Story granted."), granted);
        // Authority is set by id; 30 points read as Quasi-Mythical-Giant on the Giant Story page
        // below.
        assertTrue(game.shown("/jeremistensura admin story authority set Dev the_kingless_crown 30").contains("Authority updated."));
        assertTrue(game.shown("/jeremistensura admin story authority set Dev nobody 30").contains("Unknown Giant Story."));
        game.act("/jeremistensura story");
        assertTrue(game.click("giant").contains("The Kingless Crown\nAuthority Quasi-Mythical-Giant • click to equip"));
    }
}
