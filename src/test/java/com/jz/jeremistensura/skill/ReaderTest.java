/*
 * Tests Reader and The Oldest Dream. Comprehension (CC) per target is set and read through the
 * "reader cc" and "oldest cc" admin commands, and the Star Stream stays dormant until the paid
 * service is started. Mode 0 bookmarks a target's skill for five minutes once CC allows it, or
 * shows a Character Wiki while sneaking. The constructor advances 40 ticks, so each test starts
 * from the same point.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.GameFixture.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class ReaderTest {
    private final GameFixture game = new GameFixture();
    private final ServerPlayer dev = game.player();
    private final ServerPlayer bob = game.rival("Bob", 3);

    /**
     * JUnit makes a new instance for each test, so this runs before every test.
     */
    ReaderTest() {
        game.act("tick 40");
    }

    @Test
    void readerWaitsForThePaidServiceThenBookmarksAWellReadTarget() {
        learn(dev, "reader");
        magicule(dev, 1_000_000);
        learn(bob, "rulebook");
        // Before the paid service starts, the cast does not activate and the CC command reports
        // that the Star Stream is dormant.
        assertTrue(game.shown("skill jeremis_tensura:reader 0").contains("did not activate"));
        game.act("tick 20");
        assertTrue(game.shown("/jeremistensura reader cc Dev add Bob 100").contains("The Star Stream is dormant"));
        game.act("/jeremistensura admin StartPaidService");
        // At CC 0 the bookmark is refused; adding 100 CC and waiting 100 ticks lets it borrow
        // Rulebook.
        assertTrue(game.shown("skill jeremis_tensura:reader 0").contains("You do not understand Bob well enough to Bookmark them."));
        assertTrue(game.shown("/jeremistensura reader cc Dev add Bob 100").contains("Dev's CC for Bob is 100."));
        game.act("tick 100");
        assertTrue(game.shown("skill jeremis_tensura:reader 0").contains("from Bob for five minutes."));
        assertTrue(has(dev, "rulebook"));
        // 6000 ticks is five minutes, after which the bookmarked skill is gone.
        game.act("tick 6000");
        assertFalse(has(dev, "rulebook"), "a Bookmark lasts five minutes");
    }

    @Test
    void comprehensionGrowsInCombatAndDeepensTheAppraisal() {
        game.act("/jeremistensura admin StartPaidService");
        learn(dev, "reader");
        magicule(dev, 1_000_000);
        learn(bob, "rulebook");
        // While sneaking, mode 0 shows the Character Wiki instead of bookmarking.
        dev.setShiftKeyDown(true);
        String wiki = game.shown("skill jeremis_tensura:reader 0");
        // At CC 0 the wiki shows HP but not EP.
        assertTrue(wiki.contains("[Character Wiki] Bob • CC 0 • HP 20/20") && !wiki.contains("EP"), wiki);
        game.act("entities");
        game.act("attack 0");
        // One hit on Bob raises CC from 0 to 2.
        assertTrue(game.shown("/jeremistensura reader cc Dev get Bob").contains("Dev's CC for Bob is 2."), "combat contact grants 2 CC");
        game.act("/jeremistensura reader cc Dev set Bob 100");
        game.act("tick 100");
        wiki = game.shown("skill jeremis_tensura:reader 0");
        // At CC 100 the wiki also shows EP and the skill list.
        assertTrue(wiki.contains("• EP ") && wiki.contains("Skills: "), wiki);
    }

    @Test
    void theOldestDreamInheritsComprehensionAndBookmarksWithoutIt() {
        game.act("/jeremistensura admin StartPaidService");
        learn(dev, "reader");
        game.act("/jeremistensura reader cc Dev set Bob 70");
        learn(dev, "the_oldest_dream");
        magicule(dev, 1_000_000);
        // CC of 70 set under Reader carries over to The Oldest Dream.
        assertTrue(game.shown("/jeremistensura oldest cc Dev get Bob").contains("Dev's CC for Bob is 70."));
        learn(bob, "rulebook");
        game.act("/jeremistensura oldest cc Dev set Bob 0");
        // The Oldest Dream bookmarks Bob even with CC set to 0.
        assertTrue(game.shown("skill jeremis_tensura:the_oldest_dream 1").contains("from Bob for five minutes."));
        assertTrue(game.shown("skill jeremis_tensura:the_oldest_dream 2").contains("Dream Rewrite needs Probability."));
        assertTrue(game.shown("skill jeremis_tensura:the_oldest_dream 0").contains("[screen] Story Archive"));
    }
}
