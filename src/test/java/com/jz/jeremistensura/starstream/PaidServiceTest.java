/*
 * The Paid Service start is tested, along with what it gates. The countdown from paidservicestatus
 * starts at 10 minutes and stays put while the autoPaidService game rule is false. When it runs
 * out, the service becomes active and both online players and later joiners are offered Main
 * Scenario #1. An operator can also start it once, by the admin command in either capitalization
 * or from the Admin Console. Before the start, the shop, global scenarios and Reader refuse with
 * the dormant message, while The World still works.
 */
package com.jz.jeremistensura.starstream;

import static com.jz.jeremistensura.GameFixture.learn;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.registry.ModSkills;

import org.junit.jupiter.api.Test;

class PaidServiceTest {
    /**
     * Refusal text expected from the shop and the admin scenario command while the service has not
     * begun.
     */
    private static final String DORMANT = "The Star Stream is dormant until the Paid Service begins.";

    @Test
    void theWorldCountdownRunsOnlyWhileAutoPaidServiceIsOnThenStartsTheServiceForEveryone() {
        GameFixture game = new GameFixture();
        String waiting = game.shown("/jeremistensura admin paidservicestatus");
        assertTrue(waiting.contains("Paid Service: WAITING | autoPaidService=true | countdown=10m 0s"), waiting);
        game.act("/gamerule autoPaidService false");
        // 1200 ticks is one minute at 20 ticks a second, and with the rule off the countdown stays
        // at 10m 0s.
        game.act("tick 1200");
        assertTrue(game.shown("/jeremistensura admin paidservicestatus").contains("autoPaidService=false | countdown=10m 0s"));
        game.act("/gamerule autoPaidService true");
        game.act("join Bob");
        // The same minute with the rule on brings it to 9m 0s; 10800 more ticks, nine minutes,
        // finish it.
        game.act("tick 1200");
        assertTrue(game.shown("/jeremistensura admin paidservicestatus").contains("countdown=9m 0s"));
        assertFalse(PaidServiceData.get(game.game.server).active());

        String start = game.shown("tick 10800");
        assertTrue(start.contains("[Star Stream] The Paid Service is about to begin.") && start.contains("[title] PAID SERVICE"), start);
        assertTrue(start.contains("[screen] MAIN SCENARIO #1 — PROVE YOUR VALUE"), start);
        // Bob joined before the start and also sees the Main Scenario #1 offer.
        assertTrue(String.join("\n", game.actAs("Bob", "tick 20")).contains("MAIN SCENARIO #1 • "), "Bob was offered Proof of Value too");
        assertTrue(PaidServiceData.get(game.game.server).active());
        assertTrue(game.shown("/jeremistensura admin paidservicestatus").contains("Paid Service: ACTIVE"));

        game.act("join Carl");
        // Carl joins after the start and is still given Main Scenario #1.
        assertTrue(String.join("\n", game.actAs("Carl", "tick 20")).contains("MAIN SCENARIO #1 • "), "a later joiner gets Main Scenario #1");
    }

    @Test
    void anAdministratorStartsItOnceByEitherSpellingOrTheConsoleAndOnlyOperatorsMay() {
        GameFixture game = new GameFixture();
        game.act("join Bob");
        // Run as Bob, the start command does not begin the service.
        assertFalse(String.join("\n", game.actAs("Bob", "/jeremistensura admin StartPaidService")).contains("began"));
        assertFalse(PaidServiceData.get(game.game.server).active());
        assertTrue(game.shown("/jeremistensura admin startpaidservice").contains("The administrator began the Paid Service."));
        assertTrue(PaidServiceData.get(game.game.server).active());
        // A second start only reports that the service has already begun.
        assertTrue(game.shown("/jeremistensura admin StartPaidService").contains("The Paid Service has already begun."));

        GameFixture console = new GameFixture();
        // On a fresh fixture, slot 3 of the Admin Console starts the service and status reads
        // ACTIVE.
        String started = console.shown("/jeremistensura admin", "click 3");
        assertTrue(started.contains("[title] PAID SERVICE") && started.contains("Paid Service: ACTIVE"), started);
    }

    @Test
    void dormantCommandsFeaturesAndSkillsWakeWithTheService() {
        GameFixture game = new GameFixture();
        learn(game.player(), ModSkills.READER);
        learn(game.player(), ModSkills.THE_WORLD);
        assertTrue(game.shown("/jeremistensura shop").contains(DORMANT));
        assertTrue(game.shown("tick 20", "/jeremistensura admin scenario global start f").contains(DORMANT), "admins are gated too");
        // The Admin Console calls the managers directly; they refuse too.
        assertTrue(game.shown("tick 20", "/jeremistensura admin", "click 1", "click 3").contains("World Scenarios is unavailable before the Paid Service begins."));
        String reader = game.shown("tick 20", "skill jeremis_tensura:reader");
        assertTrue(reader.contains("That authority is dormant until the Paid Service begins.") && reader.contains("did not activate"), reader);
        // The World is not gated, so it does not report dormancy the way Reader does.
        assertFalse(game.shown("tick 20", "skill jeremis_tensura:the_world").contains("dormant"), "other skills are not gated");

        game.act("/jeremistensura admin StartPaidService");
        assertTrue(game.shown("tick 20", "/jeremistensura shop").contains("[screen] Scenario Shop"));
        assertFalse(game.shown("tick 20", "skill jeremis_tensura:reader").contains("dormant"));
    }
}
