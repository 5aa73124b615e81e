/*
 * Checks that game events advance the Story objective counters kept in PlayerStoryData for the
 * fixture's player. Each test drives the world through GameFixture command strings and spawns iron
 * golems with StoryKit where it needs a target or an attacker. It then reads counters by story id
 * and objective key; a key is the objective's type, an underscore, and its index in the story's
 * objective list. The third test loads its own one-story pack; its finally block dismisses the
 * player's domain and reloads the server's data, so neither outlasts the test.
 */
package com.jz.jeremistensura.story;

import static com.jz.jeremistensura.GameFixture.paidWorld;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.domain.DomainManager;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoryProgressTest {
    /**
     * JUnit creates a new test instance for each test method by default, so every test gets its
     * own fixture from paidWorld().
     */
    private final GameFixture game = paidWorld();

    /**
     * Reads three counters in a fixed order: kills, boss kills and damage taken, each the first
     * objective (index 0) of its story. Returning them as one list lets a single assertEquals
     * check all three.
     */
    private List<Integer> progress() {
        PlayerStoryData data = PlayerStoryData.get(game.player());
        return List.of(data.objectiveProgress(ResourceLocation.parse("jeremis_tensura:the_first_kill"), "kill_entities_0"),
                data.objectiveProgress(ResourceLocation.parse("jeremis_tensura:hunter_of_giants"), "kill_boss_0"),
                data.objectiveProgress(ResourceLocation.parse("jeremis_tensura:the_one_who_endured"), "take_damage_0"));
    }

    @Test
    void killsAndDamageTakenAdvanceObjectivesButFarmedOnesDoNot() {
        ServerPlayer dev = game.player();
        // 200 base attack damage is more than an iron golem's 100 health, so one attack is enough
        // to kill a golem.
        dev.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(200);
        StoryKit.golem(game);
        game.shown("entities", "attack 0");
        // The list [1, 1, 0] means one golem kill advanced both the first-kill counter and the
        // boss counter, since a golem counts as a boss, and no damage has been taken yet.
        assertEquals(List.of(1, 1, 0), progress());
        // The second golem carries the no_story_progress flag in its persistent data. The
        // unchanged list after the next attack shows that killing it advances nothing.
        StoryKit.golem(game).getPersistentData().putBoolean("no_story_progress", true);
        game.shown("entities", "attack 0");
        assertEquals(List.of(1, 1, 0), progress());

        IronGolem attacker = StoryKit.golem(game);
        // A 5-point hit whose source is a mob attack by another entity.
        dev.hurt(dev.damageSources().mobAttack(attacker), 5F);
        game.act("tick 20");
        // A 5-point hit whose source is the player attacking itself.
        dev.hurt(dev.damageSources().playerAttack(dev), 5F);
        // Two 5-point hits landed, yet damage taken reads 5, so only one of them counted. The kill
        // counters stay at 1.
        assertEquals(List.of(1, 1, 5), progress());
    }

    @Test
    void hiddenStoryShowsItselfOnceItProgresses() {
        // Opens the story screen. click() returns the text shown after clicking the quasi_mythical
        // entry, and the assertions search that text.
        game.act("/jeremistensura story");
        // With no progress yet, the hidden story shows only a placeholder title and its hint.
        assertTrue(game.click("quasi_mythical").contains("??? Hidden Story\nLook closer at what others hide."));
        // Firing the hidden_stat_revealed event through the debug command gives the hidden story
        // its first progress, which the checked message announces.
        assertTrue(game.shown("/jeremistensura debug story fireevent Dev hidden_stat_revealed")
                .contains("A forgotten fragment of your story has begun to take shape."));
        // The screen is opened again before the page is read a second time.
        game.act("/jeremistensura story");
        String page = game.click("quasi_mythical");
        // The page must now show the story's name and progress 1 of 25, with no placeholder left.
        // page is passed as the failure message, so a failing run prints what was shown.
        assertTrue(page.contains("The One Who Reads\nProgress 1/25") && !page.contains("??? Hidden Story"), page);
    }

    @Test
    void theHostsEpRaceMasteryAndSpiritualDamageAndTheModsSoulHealingAndWalkingAdvanceObjectives(@TempDir Path dir) {
        // A one-story pack in a JUnit temporary directory. Its seven objectives get the keys
        // gain_ep_0 through travel_distance_6, which are checked at the end.
        StoryKit.loadPack(dir, Map.of("story/journey.json", """
                {"id": "jeremis_tensura:journey", "categories": ["survival"], "objectives": [{"type": "gain_ep", "amount": 99999},
                 {"type": "reach_ep", "amount": 50000}, {"type": "evolve_race"}, {"type": "master_skill"}, {"type": "deal_shp_damage", "amount": 999},
                 {"type": "heal_shp", "amount": 999}, {"type": "travel_distance", "amount": 999}]}"""));
        ServerPlayer dev = game.player();
        // Everything after the pack load sits inside try, so the finally block undoes it even when
        // an assertion or a command fails.
        try {
            dev.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(200);
            // The golem killed next gets 100,000 base max EP. The expected gain_ep of 10,000 is a
            // tenth of that, well below the objective's 99,999.
            EnergyHelper.setBaseMaxEP(StoryKit.golem(game), 100_000);
            // Kills that golem, gives the player a race and evolves it once, which is the expected
            // evolve_race of 1. The expected reach_ep of 50,000 equals that objective's amount.
            game.shown("entities", "attack 0", "race jeremis_tensura:dokkaebi_egg", "mp 1000",
                    "evolve jeremis_tensura:low_grade_dokkaebi", "mp 1000000");
            // Mastery starts at 4999, and the use of the skill on the next line is expected to
            // complete master_skill, recorded as 1.
            GameFixture.learn(dev, ModSkills.MADE_IN_HEAVEN_LORD_OF_ACCELERATION).setMastery(4999);
            game.act("skill jeremis_tensura:made_in_heaven_lord_of_acceleration 3");
            // A self-inflicted player-attack source, cast to TensuraDamageSource and marked
            // spiritual before it is used.
            DamageSource spiritual = dev.damageSources().playerAttack(dev);
            ((TensuraDamageSource) spiritual).tensura$setSpiritual();
            // A fresh golem takes 30 spiritual damage, which is the 30 expected for
            // deal_shp_damage.
            StoryKit.golem(game).hurt(spiritual, 30F);
            // The Empty Domain restores 5% of the spiritual health a second.
            dev.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH).setBaseValue(1_000);
            // Zero spiritual health leaves room to heal. At a maximum of 1,000, 5% a second is 50,
            // the expected heal_shp, so one second of healing is counted.
            TensuraStorages.getExistenceFrom(dev).setSpiritualHealth(0);
            GameFixture.learn(dev, ModSkills.EMPTY_DOMAIN);
            game.shown("skill jeremis_tensura:empty_domain", "tick 25", "release", "tick 20");
            // The domain is dismissed before the walk, and finally dismisses it again so it is
            // gone even if an earlier step throws.
            DomainManager.dismiss(dev);
            // A teleport is no walk; walking east for ten ticks is.
            game.shown("tp 100 64 0", "tick 20", "look 200 64 0");
            // After these ten forward presses and the ticks that follow, travel_distance is
            // expected to read 2.
            for (int i = 0; i < 10; i++) game.act("key key.forward");
            game.act("tick 20");
            PlayerStoryData data = PlayerStoryData.get(dev);
            ResourceLocation journey = ResourceLocation.parse("jeremis_tensura:journey");
            // Each key is the objective type plus its list index, so the expected values line up
            // with the pack's objectives in order.
            assertEquals(List.of(10_000, 50_000, 1, 1, 30, 50, 2), List.of("gain_ep_0", "reach_ep_1", "evolve_race_2", "master_skill_3", "deal_shp_damage_4",
                    "heal_shp_5", "travel_distance_6").stream().map(key -> data.objectiveProgress(journey, key)).toList());
        } finally {
            DomainManager.dismiss(dev);
            // Reloads the server's data to drop the journey story that loadPack loaded.
            game.game.server.reloadData();
        }
    }
}
