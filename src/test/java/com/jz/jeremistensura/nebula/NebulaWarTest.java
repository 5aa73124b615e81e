/*
 * Tests Nebula diplomacy and wars. edited starts a new world, runs /nebula once, and then runs the
 * test while nebulas.toml holds the edited text, passing NebulaConfig::reload to editConfig.
 * threeNebulas builds on it and creates three Nebulas, each led by a different player, at Level 4.
 * Tests pass an identity edit when the defaults are enough, or replace default lines to lift
 * new-Nebula protection or raise the level gate. A replace whose target does not match leaves the
 * text unchanged without error.
 */
package com.jz.jeremistensura.nebula;

import static com.jz.jeremistensura.GameFixture.editConfig;
import static com.jz.jeremistensura.GameFixture.seen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.config.NebulaConfig;

import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;

class NebulaWarTest {
    /** A new world whose nebulas.toml carries the edit while the test runs (the file is restored after). */
    static void edited(UnaryOperator<String> edit, Consumer<GameFixture> test) {
        GameFixture game = new GameFixture();
        game.act("/nebula");
        editConfig(NebulaConfig.FILE_NAME, edit, NebulaConfig::reload, () -> test.accept(game));
    }

    /** Dev leads Star Keepers [SK], Bob Dawn Order [DO], Cy Third Way [TW]; all three at Level 4 with a base on Nebula-Earth. */
    private static void threeNebulas(UnaryOperator<String> edit, Consumer<GameFixture> test) {
        edited(edit, game -> {
            // The admin reload runs before any Nebula is created, so the edited limits apply to
            // all three.
            game.act("/jeremistensura admin nebula config reload");
            game.act("join Bob");
            game.act("join Cy");
            // Each row gives the leader, the name and the tag.
            String[][] nebulas = {{"Dev", "Star Keepers", "SK"}, {"Bob", "Dawn Order", "DO"}, {"Cy", "Third Way", "TW"}};
            for (String[] n : nebulas) {
                game.act("/jeremistensura admin nebula create " + n[0] + " \"" + n[1] + "\" " + n[2]);
                game.act("/jeremistensura admin nebula level set " + n[2] + " 4");
            }
            test.accept(game);
        });
    }

    @Test
    void diplomacyAlliesRivalsAndNeutrality() {
        threeNebulas(text -> text, game -> {
            game.act("/nebula diplomacy ally DO");
            assertTrue(seen(game.player("Bob")).contains("Star Keepers proposed an alliance."));
            // A second proposal to the same Nebula is reported as already pending.
            assertTrue(game.shown("/nebula diplomacy ally DO").contains("Your alliance request is already pending."));
            // Cy cannot accept, since the proposal went from SK to DO and not to TW.
            assertTrue(game.shownAs("Cy", "/nebula diplomacy accept SK").contains("There is no pending alliance proposal between those Nebulas."));
            assertTrue(game.shownAs("Bob", "/nebula diplomacy accept SK").contains("[Star Stream] Dawn Order and Star Keepers formed a Nebula alliance."));
            assertEquals(Nebula.DiplomacyState.ALLIED, NebulaCommandTest.sk(game).diplomacy(NebulaManager.find(game.game.server, "DO").id()));
            game.act("/jeremistensura admin nebula treasury add SK coins 20000");
            // Even with the 20000 coins, an alliance blocks war.
            assertTrue(game.shown("/nebula war declare DO 1").contains("End the alliance or pending treaty before declaring war."));
            game.act("/nebula diplomacy rival TW");
            assertTrue(seen(game.player("Cy")).contains("Star Keepers declared your Nebulas rivals."));
            game.act("/nebula diplomacy neutral TW");
            assertEquals(Nebula.DiplomacyState.NEUTRAL, NebulaCommandTest.sk(game).diplomacy(NebulaManager.find(game.game.server, "TW").id()));
            game.act("/nebula invite Bob");
            // A diplomacy command that targets one's own Nebula is refused.
            assertTrue(game.shown("/nebula diplomacy rival SK").contains("Choose another existing Nebula."));
        });
    }

    @Test
    void warDeclarationGates() {
        // Each threeNebulas call builds a new world. With defaults, the 72-hour new-Nebula
        // protection blocks war first.
        threeNebulas(text -> text, game -> assertTrue(game.shown("/nebula war declare DO 1").contains("One Nebula is still under new-Nebula protection.")));
        // With protection off and a Level 5 gate, the remaining gates are checked in turn: level,
        // coin cost, and a shared dimension.
        threeNebulas(text -> text.replace("new_nebula_protection_hours = 72", "new_nebula_protection_hours = 0").replace("minimum_level = 4", "minimum_level = 5"), game -> {
            assertTrue(game.shown("/nebula war declare DO 1").contains("Both Nebulas must be Level 5+."));
            game.act("/jeremistensura admin nebula level set SK 5");
            game.act("/jeremistensura admin nebula level set DO 5");
            game.act("/jeremistensura admin nebula level set TW 5");
            assertTrue(game.shown("/nebula war declare DO 1").contains("The attacking treasury needs 10000 Coins."));
            // DO moves to the Nether while SK's base stays on Earth, so the shared-dimension check
            // fails.
            game.act("/jeremistensura admin nebula relocate DO nether");
            game.act("/jeremistensura admin nebula treasury add SK coins 10000");
            assertTrue(game.shown("/nebula war declare DO 1").contains("both Nebulas possess a base in the same Nebula dimension"));
            game.act("/jeremistensura admin nebula relocate DO earth");
            assertTrue(game.shown("/nebula war declare DO 1").contains("[NEBULA WAR] Star Keepers declared war on Dawn Order."));
            // The declaration spends exactly the 10000 cost, leaving 0.
            assertEquals(0, NebulaCommandTest.sk(game).coins());
            assertTrue(game.shown("/nebula withdraw coins 1").contains("The treasury is sealed while a war is prepared or fought."));
            assertTrue(game.shown("/nebula diplomacy ally TW").contains("Diplomacy cannot change during an active or preparing war."));
            // Cy cannot declare on SK because SK already has a war.
            assertTrue(game.shownAs("Cy", "/nebula war declare SK 1").contains("One side already has an active or preparing war."));
        });
    }

    @Test
    void alliesTermsJoiningAndSurrender() {
        threeNebulas(text -> text.replace("new_nebula_protection_hours = 72", "new_nebula_protection_hours = 0"), game -> {
            game.actAs("Cy", "/nebula diplomacy ally DO");
            // TW and DO are allied, so Cy is invited to join DO's side.
            game.actAs("Bob", "/nebula diplomacy accept TW");
            game.act("/jeremistensura admin nebula treasury add SK coins 10000");
            game.act("/nebula war declare DO 1");
            assertTrue(seen(game.player("Cy")).contains("Officers may opt in with /jeremistensura nebula war ally DO."));
            assertTrue(game.shownAs("Cy", "/nebula war ally DO").contains("Your Nebula committed to support Dawn Order in the upcoming war."));
            game.act("/nebula war terms 500");
            assertTrue(seen(game.player("Bob")).contains("Star Keepers proposed a 500 Coin surrender payment."));
            // The defender must accept exactly the attacker's 500; 400 is refused.
            assertTrue(game.shownAs("Bob", "/nebula war terms 400").contains("Accept the attacker's exact proposed amount: 500 Coins."));
            assertTrue(game.shownAs("Bob", "/nebula war terms 500").contains("Surrender terms accepted: 500 Coins"));
            // Joining is refused while the war is still preparing.
            assertTrue(game.shown("/nebula war join").contains("Your Nebula is not participating in an active war."));
            game.act("/jeremistensura admin nebula treasury add DO coins 1000");
            // Setting each war's start time to 0 makes it due, so the ticks that follow activate
            // it.
            NebulaManager.data(game.game.server).wars().forEach(war -> war.startsAtMillis = 0L);
            assertTrue(game.shown("tick 20").contains("[NEBULA WAR ACTIVE] Star Keepers vs Dawn Order in Nebula-Earth."));
            assertTrue(game.shown("/nebula war join").contains("Joined the war in Nebula-Earth. Shared lives: 3."));
            // Joining moves Dev into Nebula-Earth, where the war is fought.
            assertEquals(Nebula.Dimension.EARTH.key(), game.player().level().dimension());
            assertTrue(game.shownAs("Cy", "/nebula war join").contains("Joined the war in Nebula-Earth. Shared lives: 3."));
            assertTrue(game.shownAs("Bob", "/nebula war surrender").contains("[NEBULA WAR ENDED] Star Keepers is victorious. Surrender accepted."));
            Nebula sk = NebulaCommandTest.sk(game);
            assertEquals(1, sk.warVictories);
            // The declaration emptied SK's treasury, so the 50,500 there and Dev's 100,000 wallet
            // all come from the war's end.
            assertEquals(50_500, sk.coins());
            assertEquals(100_000, CoinManager.balance(game.player()));
        });
    }

    @Test
    void leavingDuringAWarMarksADeserter() {
        threeNebulas(text -> text.replace("new_nebula_protection_hours = 72", "new_nebula_protection_hours = 0"), game -> {
            // TW is deleted so that Cy is free to join SK.
            game.act("/jeremistensura admin nebula delete TW");
            game.act("/nebula invite Cy");
            game.actAs("Cy", "/nebula accept SK");
            // The admin command starts the war directly, without the declaration gates.
            game.act("/jeremistensura admin nebula war start SK DO false");
            // Leaving during a war marks the member as a deserter for 24 hours.
            assertTrue(game.shownAs("Cy", "/nebula leave").contains("You deserted Star Keepers and cannot join another Nebula for 24 hours."));
            game.actAs("Bob", "/nebula invite Cy");
            // Disbanding is blocked during the war.
            assertTrue(game.shown("/nebula disband").contains("A Nebula cannot disband during a war."));
            game.act("/jeremistensura admin nebula war stop SK DO");
            game.act("/nebula invite Cy");
            // Even after the war stops, the deserter mark still blocks Cy from accepting SK's new
            // invitation.
            assertTrue(game.shownAs("Cy", "/nebula accept SK").contains("Deserters cannot join another Nebula yet."));
        });
    }
}
