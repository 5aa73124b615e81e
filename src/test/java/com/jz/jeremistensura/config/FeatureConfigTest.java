/*
 * Checks the server feature config end to end. Each test rewrites the written config text through
 * editConfig with a transform, passes FeatureConfig::reload as the reload hook, and then runs the
 * assertions while the edited file is in place. The first test covers writing defaults, merging
 * missing keys back on reload and refusing a disabled Skill. The second turns off ten feature
 * switches and checks that each system refuses at its own entry point: commands, skill use,
 * learning and the join gift.
 */
package com.jz.jeremistensura.config;

import static com.jz.jeremistensura.GameFixture.config;
import static com.jz.jeremistensura.GameFixture.editConfig;
import static com.jz.jeremistensura.GameFixture.learn;
import static com.jz.jeremistensura.GameFixture.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.registry.ModRaces;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import org.junit.jupiter.api.Test;

class FeatureConfigTest {
    @Test
    void defaultsAreWrittenEditsSurviveTheAdminReloadAndADisabledSkillIsRefused() {
        // A plain fixture is enough here because only config, commands and skill learning are
        // exercised.
        GameFixture game = new GameFixture();
        editConfig(FeatureConfig.FILE_NAME, written -> {
            // Before the edit, the file must already hold the defaults. The whole text is the
            // failure message so a wrong default is easy to spot.
            assertTrue(written.contains("custom_skills = true") && written.contains("harem_count = 8"), written);
            // The user raises a value, drops a key and disables one Skill.
            return written.replace("maximum_bodies = 3", "maximum_bodies = 7").replace("harem_count = 8\n", "").replace("[skills]\n", "[skills]\nthe_world = false\n");
        }, FeatureConfig::reload, () -> {
            // The reload goes through the admin command, so the command's own path to the config
            // reload is covered as well as the hook.
            game.act("/jeremistensura admin config reload");
            String merged = config(FeatureConfig.FILE_NAME);
            // The edit deleted the harem_count line, so finding it again with its default of 8
            // shows that missing keys are written back on reload.
            assertTrue(merged.contains("harem_count = 8"), "missing default merged back");
            assertTrue(merged.contains("maximum_bodies = 7"), "user value kept");
            // The raised value has to reach the typed accessor, not only survive in the file text.
            assertEquals(7, FeatureConfig.avatarMaximumBodies());
            // the_world = false under [skills] makes learnSkill return false. AVATAR has no entry,
            // so it stays learnable, which shows that only the listed Skill is refused.
            assertFalse(SkillAPI.getSkillsFrom(game.player()).learnSkill(ModSkills.THE_WORLD.get().createDefaultInstance(), null));
            assertTrue(SkillAPI.getSkillsFrom(game.player()).learnSkill(ModSkills.AVATAR.get().createDefaultInstance(), null));
        });
    }

    @Test
    void masterAndScenarioSwitchesStopTheirSystemsWhereTheyStart() {
        // A paid world is used because several of the checked commands belong to the Paid Service.
        // The Dokkaebi race is set so the dokkaebi scenario command gets past its race check and
        // reaches the config switch.
        GameFixture game = GameFixture.paidWorld();
        RaceAPI.getRaceFrom(game.player()).setRace(ModRaces.INTERMEDIATE_GRADE_DOKKAEBI.get());
        // (?m) makes ^ match at every line start. Only lines reading exactly "<key> = true" for
        // these ten keys are flipped, and $1 keeps the key name in the replacement.
        editConfig(FeatureConfig.FILE_NAME, text -> text.replaceAll("(?m)^(domains|npc_sponsors|manifestations|npc_incarnations|scenario_shop|guidebook|returner_content|personal|world|theatre_dungeon) = true",
                "$1 = false"), FeatureConfig::reload, () -> {
            game.act("/jeremistensura admin config reload");
            // The seven commands are run in order and their output is collected together, so the
            // expected messages below match up one to one with these commands.
            String shown = game.shown("/jeremistensura sponsor", "/jeremistensura sponsor-summon", "/jeremistensura admin incarnation spawn random", "/jeremistensura shop",
                    "/jeremistensura admin scenario global start f", "/jeremistensura admin scenario theatre", "/jeremistensura dokkaebi scenario start f hunt");
            // The bare sponsor command no longer parses once its switch is off, while the other
            // commands still parse and reply with a refusal naming the disabled feature.
            saw(shown, "Incorrect argument for command\n...istensura sponsor<--[HERE]", "Manifestations are disabled on this server.", "Could not spawn NPC Incarnation 'random'.", "The Scenario Shop is disabled on this server.",
                    "World Scenarios are disabled on this server.", "The Theatre Dungeon is disabled on this server.", "Personal scenarios are disabled on this server.");
            // Learning the domain skill is still allowed; the domain switch only blocks its use,
            // which the next line checks.
            learn(game.player(), "empty_domain");
            saw(game.shown("skill jeremis_tensura:empty_domain"), "Domains are disabled by server config.");
            // The Returner refusal is printed while the skill is being learned, so it is captured
            // with during rather than by a later command.
            saw(game.during(() -> learn(game.player(), "returner")), "The Returner campaign is disabled by server config.");
            game.act("join Bob");
            // With the guidebook switch off, a newly joined player's first slot stays empty.
            assertTrue(game.player("Bob").getInventory().getItem(0).isEmpty(), "no guidebook is given");
        });
    }
}
