/*
 * Checks the /jeremistensura command tree and its menus: the bare command's terminal and Scenario
 * Center, admin scenario control, config reload, the gamerule browser and the obtain subcommand.
 * The tests act only through GameFixture's text input (slash commands, "click N" on the open list
 * menu, "tick N", "join"). Each click means whatever entry N is on the screen left open by the
 * step before it, so reordering any menu shifts the indices used here. Most tests start from
 * Scenarios.paidWorld(), while the gamerule and obtain tests use a plain GameFixture.
 */
package com.jz.jeremistensura.scenario;

import static com.jz.jeremistensura.GameFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.config.StoryConfig;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import org.junit.jupiter.api.Test;

/** The general /jeremistensura command, the J terminal's Scenario Center and the Admin Console. */
class TerminalAndCommandTest {
    @Test
    void theBareCommandOpensTheTerminalWhoseScenarioCenterReachesEveryScenarioManager() {
        GameFixture game = Scenarios.paidWorld();
        assertTrue(game.shown("/jeremistensura").contains("[screen] Jeremi's Tensura"));
        assertTrue(game.shown("click 0").contains("[screen] Scenario Center"));
        // In a fresh paid world, each manager reached from the Scenario Center reports that it has
        // nothing running.
        assertTrue(game.shown("click 1").contains("No World Scenario is running."));
        assertTrue(game.shown("click 4").contains("No regional scenario exists near you."));
        assertTrue(game.shown("click 6").contains("No Green Zone scenario is running."));
        // Entry 0 now opens the Personal Scenarios inbox, whose later entries reach the Main
        // Scenario and the Theatre Dungeon card.
        String inbox = game.shown("click 0");
        assertTrue(inbox.contains("[screen] Personal Scenarios") && inbox.contains("No personal scenarios"), inbox);
        assertTrue(game.shown("click 1").contains("Main Scenario #1 – Proof of Value"));
        String card = game.shown("click 7");
        assertTrue(card.contains("HIDDEN SCENARIO – THEATRE DUNGEON") && card.contains("REWARD: 4,000 coins"), card);
    }

    @Test
    void scenarioControlStartsGlobalGreenZoneTheatreAndKyrgiosScenarios() {
        GameFixture game = Scenarios.paidWorld();
        // Admin Console, then Scenario Control, then the global start, which announces an F-grade
        // World Scenario.
        String global = game.shown("/jeremistensura admin", "click 1", "click 3");
        assertTrue(global.contains("[WORLD SCENARIO]") && global.contains("(F-Grade)"), global);
        // The running World Scenario is cancelled, and the following clicks still act on the
        // Scenario Control page that stayed open.
        game.act("/jeremistensura admin scenario global cancel");
        // Only Dev is online, hence "1 participants".
        assertTrue(game.shown("click 1").contains("Green Zone started with 6 zones and 1 participants."));
        assertTrue(game.shown("click 0").contains("[screen] HIDDEN SCENARIO — THEATRE DUNGEON"));
        // Starting the theatre moves the player into the THEATRE dimension.
        assertEquals(TheatreDungeonManager.THEATRE, game.player().level().dimension());
        // The admin menu is reopened because the theatre screen replaced it.
        assertTrue(game.shown("/jeremistensura admin", "click 1", "click 2").contains("Kyrgios Rodgraim: Survive my current"));
    }

    @Test
    void aGreenZoneWaitsWhileEveryParticipantIsAway() {
        GameFixture game = Scenarios.paidWorld();
        assertTrue(game.shown("/jeremistensura admin", "click 1", "click 1").contains("Green Zone started with 6 zones and 1 participants."));
        // Bob joins so that a player stays online while Dev, the only participant, is removed.
        game.act("join Bob");
        game.game.server.getPlayerList().remove(game.player());
        // 40 ticks pass with every participant away.
        game.actAs("Bob", "tick 40");
        // Dev rejoins under the same name and is still listed as a participant, so the Green Zone
        // waited instead of ending.
        game.game.join("Dev");
        assertTrue(game.shown("/jeremistensura", "click 0", "click 6").contains("You are a participant."));
    }

    @Test
    void reloadingMergesEditedHostingShopAndStoryFiles() {
        GameFixture game = Scenarios.paidWorld();
        // A custom scenario table is appended, but the list stays empty until admin entry 4
        // reloads the configs.
        editConfig(HostingConfig.FILE_NAME, text -> text + "\n[custom.dev_trial]\ntitle = \"Dev Trial\"\n", HostingConfig::reload, () -> {
            assertTrue(game.shown("/jeremistensura admin scenario custom list").contains("No custom scenarios are saved in jeremis_tensura-hosting.toml."));
            assertTrue(game.shown("/jeremistensura admin", "click 4").contains("Jeremi's Tensura configs reloaded."));
            assertTrue(game.shown("/jeremistensura admin scenario custom list").contains("Custom scenarios: dev_trial"));
        });
        // A 7-Coin egg price is inserted under [prices], and the default 100 Coins holds until the
        // reload.
        editConfig(ScenarioShop.PRICES_FILE, text -> text.replace("[prices]\n", "[prices]\n\"minecraft:egg\" = 7\n"), ScenarioShop::load, () -> {
            assertTrue(game.shown("/jeremistensura shop", "click 0").contains("100 Coins • minecraft:egg"));
            game.act("/jeremistensura admin config reload");
            assertTrue(game.shown("/jeremistensura shop", "click 0").contains("7 Coins • minecraft:egg"));
        });
        // The enabled flag just before "secret" is set to false, and after a reload a death
        // completes no story.
        editConfig(StoryConfig.FILE_NAME, text -> text.replace("enabled = true\nsecret", "enabled = false\nsecret"), StoryConfig::reload, () -> {
            game.act("/jeremistensura admin config reload");
            assertFalse(during(game.player(), game.player()::kill).contains("Story completed"), "Stories are disabled");
            game.act("tick 1");
        });
        // Once the edit block is over, the original story setting applies again and the same death
        // completes a story.
        assertTrue(during(game.player(), game.player()::kill).contains("Story completed: “The One Who Endured”"));
    }

    @Test
    void theGameruleBrowserListsTheJeremiRulesAndSetsOneThroughTheLiveCommandTree() {
        GameFixture game = new GameFixture();
        // Admin entry 6 opens the gamerule browser; "1-7 / 10" shows the first page of seven rules
        // out of ten.
        String rules = game.shown("/jeremistensura admin", "click 6");
        assertTrue(rules.contains("AutoPaidService: true") && rules.contains("RegionalScenarioRadius: 50") && rules.contains("1-7 / 10"), rules);
        game.act("click 0");
        game.act("click 1");
        // The value is set through the live command tree, so the server's real gamerule changes,
        // as the next assertion reads.
        assertTrue(game.shown("click 0", "click 0").contains("Gamerule autoPaidService is now set to: false"));
        assertFalse(game.game.server.getGameRules().getBoolean(ModGameRules.AUTO_PAID_SERVICE));

        // Admin entry 5 browses the whole command tree, including its Admin and Debug branches.
        String all = game.shown("/jeremistensura admin", "click 5");
        assertTrue(all.contains("Admin") && all.contains("Debug"), all);
        game.act("join Bob");
        // Bob, a plain player, opens the same browser from terminal entry 6, where no Admin branch
        // may appear.
        game.actAs("Bob", "/jeremistensura");
        game.actAs("Bob", "click 6");
        assertTrue(((TensuraListMenu) game.player("Bob").containerMenu).entries().stream().noneMatch(e -> e.label().equals("Admin")), "players never see admin branches");
    }

    @Test
    void obtainReportsEachEvolutionRequirementAndEvolvesACompletePath() {
        GameFixture game = new GameFixture();
        String judgement = game.shown("/jeremistensura obtain judgement");
        // A fresh player meets no requirement, so each one is marked ✘, with counters starting at
        // 0 such as 0/10.
        assertTrue(judgement.contains("✘ Hold") && judgement.contains("✘ Lethal attacks survived through perfect Dodge QTEs (0/10)"), judgement);
        assertTrue(game.shown("/jeremistensura obtain nonsense").contains("No addon evolution path is known for nonsense."));
        // The skill storage is fetched before evolving and read again afterwards to see both the
        // gain and the removal.
        SkillStorage skills = SkillAPI.getSkillsFrom(game.player());
        // Maximum mastery satisfies the "Full mastery" requirement, so obtain replaces THE_WORLD
        // with CHRONOS_LORD_OF_STOPPED_TIME.
        learn(game.player(), ModSkills.THE_WORLD).setMastery(ModSkills.THE_WORLD.get().getMaxMastery());
        String evolved = game.shown("/jeremistensura obtain the_world");
        assertTrue(evolved.contains("✔ Full mastery") && evolved.contains("evolved into"), evolved);
        assertTrue(skills.getSkill(ModSkills.CHRONOS_LORD_OF_STOPPED_TIME.get()).isPresent() && skills.getSkill(ModSkills.THE_WORLD.get()).isEmpty());
    }
}
