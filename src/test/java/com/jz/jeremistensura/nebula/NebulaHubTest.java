/*
 * Tests the nebulas.toml config and the Nebula hub screens. Two tests run under
 * NebulaWarTest.edited with an edited config and reload it through the admin command before
 * acting; the other two keep the defaults. The screens are driven by numbered clicks and fields
 * and by labelled button presses, and the results are checked against the stored Nebula.
 */
package com.jz.jeremistensura.nebula;

import static com.jz.jeremistensura.GameFixture.seen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;

import org.junit.jupiter.api.Test;

class NebulaHubTest {
    @Test
    void configFileIsWrittenAndItsEditedLimitsApply() {
        // The first lambda gets the config text as written, checks that default keys are present,
        // and returns an edit: names of at most 10 characters, a banned word, and member limits of
        // [2, 3].
        NebulaWarTest.edited(written -> {
            assertTrue(written.contains("[wars]") && written.contains("declaration_coin_cost = 10000") && written.contains("founder_ep = 10000000"), written);
            // String.replace changes nothing silently if a default line differs, so each target
            // must match the written text exactly.
            return written.replace("maximum_length = 24", "maximum_length = 10").replace("banned = []", "banned = [\"evil\"]").replace("member_limits = [5, 7, 10, 15, 25]", "member_limits = [2, 3]");
        }, game -> {
            assertTrue(game.shown("/jeremistensura admin nebula config reload").contains("Reloaded nebulas.toml: done."));
            // "Evil Ones" is refused for the banned word and "Star Keepers" for being 12
            // characters, so SK does not exist yet.
            game.act("/jeremistensura admin nebula create Dev \"Evil Ones\" EV");
            game.act("/jeremistensura admin nebula create Dev \"Star Keepers\" SK");
            assertTrue(seen(game.player("Dev")).contains("Choose a permitted 3-10 character name and 2-8 character tag without formatting codes."));
            assertTrue(NebulaManager.find(game.game.server, "SK") == null);
            // "Keepers" has 7 characters and is accepted; at Level 1 the limit is the first entry,
            // 2.
            game.act("/jeremistensura admin nebula create Dev \"Keepers\" SK");
            assertTrue(game.shown("/nebula info").contains("Members 1/2"));
            game.act("/jeremistensura admin nebula level set SK 5");
            // At Level 5 the limit is 3, the last entry, even though the list has only two
            // entries.
            assertTrue(game.shown("/nebula info").contains("Members 1/3"));
        });
    }

    @Test
    void creationFormFoundsTheNebulaAndBackReturnsToTheHub() {
        // Every founder requirement is zeroed or disabled so Dev can found without any progress.
        NebulaWarTest.edited(text -> text.replace("founder_ep = 10000000", "founder_ep = 0").replace("founder_scenarios = 30", "founder_scenarios = 0")
                .replace("founder_mythical_stories = 1", "founder_mythical_stories = 0").replace("founder_probability = 50000", "founder_probability = 0")
                .replace("founder_fragment_set = true", "founder_fragment_set = false"), game -> {
            assertTrue(game.shown("/jeremistensura admin nebula config reload").contains("Reloaded nebulas.toml: done."));
            String landing = game.shown("/nebula");
            // With the zeroed requirements, the landing page marks them "[met]".
            assertTrue(landing.contains("[met] 0 EP") && landing.contains("[met] No Nebula membership"), landing);
            assertTrue(game.shown("click 0").contains("[screen] Found a Nebula"));
            assertTrue(game.shown("press Back").contains("[screen] Nebulas"));
            game.act("/nebula create");
            // Fields 0, 1 and 2 take the name, tag and description; the tag is typed in lower case
            // but shows as [SK].
            assertTrue(game.shown("type 0 Star Keepers", "type 1 sk", "type 2 Guardians of the tale").contains("Guardians of the tale"));
            // Recruitment is pressed twice to land on Open, and the dimension button switches from
            // Nebula-Earth to Nebula-Nether.
            assertTrue(game.shown("press Recruitment", "press Recruitment", "press Nebula-Earth").contains("Recruitment: Open\nSide: Constellations\nNebula-Nether"));
            String shown = game.shown("press Create Nebula");
            assertTrue(shown.contains("[Star Stream] Dev founded the Nebula Star Keepers [SK].") && shown.contains("[screen] Star Keepers [SK]"), shown);
            Nebula nebula = NebulaCommandTest.sk(game);
            assertEquals(Nebula.RecruitmentMode.OPEN, nebula.recruitment());
            assertEquals("Guardians of the tale", nebula.description());
            assertTrue(nebula.headquarters(Nebula.Dimension.NETHER) != null);
            // Founding again is refused because Dev is now a member.
            assertTrue(game.shown("/nebula create").contains("You already belong to a Nebula."));
        });
    }

    @Test
    void hubPagesBrowseApplyAndDeposit() {
        GameFixture game = new GameFixture();
        game.act("join Bob");
        game.act("/jeremistensura admin nebula create Bob \"Star Keepers\" SK");
        game.actAs("Bob", "/nebula settings recruitment open");
        game.act("/nebula");
        // On Dev's landing page, click 7 opens the browse list, and its first entry opens Bob's
        // Nebula.
        String browse = game.shown("click 7");
        assertTrue(browse.contains("[screen] Browse Nebulas") && browse.contains("Star Keepers [SK]"), browse);
        assertTrue(game.shown("click 0").contains("[screen] Star Keepers [SK]"));
        game.act("/jeremistensura admin nebula coins add Dev 1000");
        assertTrue(game.shown("/nebula", "click 2").contains("[screen] Treasury"));
        // The deposit moves 1000 coins, the whole amount Dev was given.
        assertTrue(game.shown("click 1").contains("Deposited 1000 Coins into the Star Keepers treasury."));
        assertEquals(1000, NebulaCommandTest.sk(game).coins());
    }

    @Test
    void founderRequirementsAreCheckedBeforeAnyCost() {
        GameFixture game = new GameFixture();
        String shown = game.shown("/nebula create", "type 0 Star Keepers", "type 1 SK", "press Create Nebula");
        // With defaults, all five unmet requirements are listed, and no Nebula exists afterwards,
        // so nothing was charged.
        assertTrue(shown.contains("Founder requirements not met: 10,000,000 EP, 30 completed scenarios, 1 completed Mythical Story, 50,000 Probability, 25 matching Legendary Story Fragments."), shown);
        assertTrue(NebulaManager.all(game.game.server).isEmpty());
    }
}
