/*
 * Checks that equipped Stories and Giant Stories change combat and skill numbers. The equip helper
 * completes or grants a Story, opens its archive page, clicks it and waits out the three-second
 * change. Each test then measures one effect against a worked figure: damage dealt, a saved fatal
 * hit, EP from a kill, damage from a rival's domain, and the skill hooks for mastery, cooldown,
 * magicule refund, a restored skill and summoned clones. Most of the worked figures scale a
 * Story's bonus by a fragment power of 0.6.
 */
package com.jz.jeremistensura.story;

import static com.jz.jeremistensura.GameFixture.magicule;
import static com.jz.jeremistensura.GameFixture.paidWorld;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.domain.DomainManager;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.skill.SovereignOfTheFalseCrownSkill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoryEffectsTest {
    private final GameFixture game = paidWorld();

    /**
     * command is "complete" for a Story or "giantstory grant" for a Giant Story; "equipped."
     * matches both "Story equipped." and "Giant Story equipped.".
     */
    private void equip(String command, String page, String story) {
        game.act("/jeremistensura admin story " + command + " Dev " + story);
        game.act("/jeremistensura story");
        game.click(page);
        game.click(story);
        assertTrue(game.shown("tick 60").contains("equipped."), story);
    }

    @Test
    void equippedStoryAndGiantStoryRaiseTheDamageDealt() {
        equip("complete", "historical", "The First Kill");
        equip("giantstory grant", "giant", "The Kingless Crown");
        // A base of 10 keeps the multiplier easy to read from the golem's lost health.
        game.player().getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(10);
        IronGolem golem = StoryKit.golem(game);
        game.act("entities");
        game.act("attack 0");
        // 10 × (1 + 0.05 × fragment power 0.6 + Legendary authority 0.10)
        assertEquals(100 - 11.3F, golem.getHealth(), 0.01F);
    }

    @Test
    void fatalSurvivalSavesOnceAndCountsTowardTheStoryOfCheatingDeath() {
        equip("complete", "mythical", "Salvation of the Demon King");
        ServerPlayer dev = game.player();
        // 1000 damage is fatal, but the equipped Salvation Story saves the player.
        dev.hurt(dev.damageSources().generic(), 1000F);
        game.act("tick 20");
        // The same ServerPlayer object proves the player was saved, since a respawn replaces it.
        assertSame(dev, game.player());
        assertEquals(2F, dev.getHealth(), 0.01F);
        // The save counts once toward the fatal-survival objective of The Last One Standing.
        assertEquals(1, PlayerStoryData.get(dev).objectiveProgress(ResourceLocation.parse("jeremis_tensura:the_last_one_standing"), "survive_fatal_damage_1"));
        dev.hurt(dev.damageSources().generic(), 1000F);
        game.act("tick");
        // The second fatal hit is not saved: the save works once, and the respawn brings a new
        // ServerPlayer.
        assertNotSame(dev, game.player());
        // The completed Story stays completed after death.
        assertTrue(PlayerStoryData.get(game.player()).isCompleted(ResourceLocation.parse("jeremis_tensura:salvation_of_the_demon_king")));
    }

    @Test
    void aKillGrantsATenthOfTheVictimsEpRaisedByTheEquippedStory() {
        equip("complete", "mythical", "King of a Kingless World");
        ServerPlayer dev = game.player();
        double ep = EnergyHelper.getMaxEP(dev);
        IronGolem golem = StoryKit.golem(game), spent = StoryKit.golem(game);
        EnergyHelper.setBaseMaxEP(golem, 100_000);
        EnergyHelper.setBaseMaxEP(spent, 100_000);
        // This golem is marked to drop no EP, so its kill should add nothing.
        TensuraStorages.getExistenceFrom(spent).setSkippingEPDrop(true);
        spent.hurt(dev.damageSources().playerAttack(dev), 1000);
        // The spent golem's death leaves Dev's max EP exactly as before.
        assertEquals(ep, EnergyHelper.getMaxEP(dev), 0.01, "it drops no EP");
        golem.hurt(dev.damageSources().playerAttack(dev), 1000);
        assertEquals(ep + 10_600, EnergyHelper.getMaxEP(dev), 0.01); // 10,000 +6%: the Story's 10% at fragment power 0.6
        // The gain is also recorded as gained EP: a tenth of 100,000 is 10,000, raised 6%.
        assertEquals(10_600, TensuraStorages.getExistenceFrom(dev).getGainedEP(), 0.01);
    }

    @Test
    void domainBreakerLessensWhatARivalsDomainDeals() {
        equip("complete", "legendary", "Domain Breaker");
        ServerPlayer dev = game.player(), bob = game.rival("Bob", 3);
        GameFixture.sturdy(dev);
        CompoundTag persisted = new CompoundTag(), domain = new CompoundTag();
        // Bob's persisted data chooses a BLAZING domain before the skill is used.
        domain.putString("Type", "BLAZING");
        persisted.put("JeremisDomain", domain);
        bob.getPersistentData().put("PlayerPersisted", persisted);
        GameFixture.learn(bob, ModSkills.ADVANCED_DOMAINS);
        magicule(bob, 1_000_000);
        // The domain is dismissed in finally so it ends even if an assertion fails.
        try {
            game.actAs("Bob", "skill jeremis_tensura:advanced_domains 0");
            game.act("tick 25");
            game.actAs("Bob", "release");
            // Clears Minecraft's post-hit invulnerability so the technique's damage is not
            // ignored.
            dev.invulnerableTime = 0;
            // Health is read just before the technique so that only its damage is measured.
            float health = dev.getHealth();
            game.actAs("Bob", "skill jeremis_tensura:advanced_domains 1");
            assertEquals(30 * 0.94, health - dev.getHealth(), 0.01); // the Domain's technique, 10% less at fragment power 0.6
        } finally {
            DomainManager.dismiss(bob);
        }
    }

    @Test
    void equippedStoryEffectsReachTheSkillHooks(@TempDir Path dir) {
        StoryKit.loadTestPack(dir);
        try {
            equip("complete", "legendary", "Test Duel");
            ServerPlayer dev = game.player();
            ManasSkillInstance collection = SkillAPI.getSkillsFrom(dev).getSkill(ModSkills.STORY_COLLECTION.get()).orElseThrow();
            // Starting from -100 makes the gain readable directly: 10 points +60% = 16, and -100 +
            // 16 = -84.
            collection.setMastery(-100);
            collection.addMasteryPoint(dev, 10);
            assertEquals(-84, collection.getMastery(), 0.001); // learning: +60% of the 10 points
            collection.setCoolDown(100, 0);
            // At a plain one-per-second countdown, 800 ticks would take 100 down to 60, so
            // anything below 60 shows the Story sped it up.
            game.act("tick 800");
            assertTrue(collection.getCooldownList().getFirst() < 60, "cooldown " + collection.getCooldownList()); // 40 updates

            ManasSkillInstance copy = ModSkills.COLLECTOR.get().createDefaultInstance();
            // A Collector copy set to be removed after 2400 units of remove time.
            copy.setRemoveTime(2400);
            SkillAPI.getSkillsFrom(dev).learnSkill(copy);
            EnergyHelper.multiplyMaxEP(dev, 100);
            TensuraStorages.getExistenceFrom(dev).setMagicule(50_000);
            game.act("skill jeremis_tensura:collector 0");
            game.act("tick 2");
            assertEquals(43_000, magicule(dev), 0.01); // 10,000 MP less a 30% refund
            // Cutting the remaining time to 3 lets it run out within the next ten ticks;
            // afterwards the skill is present again with more than 1000 left.
            copy.setRemoveTime(3);
            game.act("tick 10");
            ManasSkillInstance restored = SkillAPI.getSkillsFrom(dev).getSkill(ModSkills.COLLECTOR.get()).orElseThrow();
            assertTrue(restored.getRemoveTime() > 1000, "restored for " + restored.getRemoveTime());

            // A summon: the body doubles of the False King's Judgment (a King roll) are made stronger.
            ManasSkillInstance crown = GameFixture.learn(dev, ModSkills.SOVEREIGN_OF_THE_FALSE_CROWN);
            magicule(dev, 1_000_000);
            // Up to 50 casts, stopping once a clone stands within 8 blocks, since the Judgment's
            // roll decides whether clones appear.
            for (int i = 0; i < 50 && dev.level().getEntitiesOfClass(CloneEntity.class, dev.getBoundingBox().inflate(8), e -> true).isEmpty(); i++) {
                dev.setHealth(dev.getMaxHealth()); // a Peasant roll costs 40% of it
                // Clears the Judgment mode's cooldown so every try can cast.
                crown.setCoolDown(0, SovereignOfTheFalseCrownSkill.MODE_FALSE_KINGS_JUDGMENT);
                game.act("skill jeremis_tensura:sovereign_of_the_false_crown 1");
            }
            CloneEntity clone = dev.level().getEntitiesOfClass(CloneEntity.class, dev.getBoundingBox().inflate(8), e -> true).getFirst();
            assertEquals(160_000, EnergyHelper.getMaxMagicule(clone), 0.01); // a tenth of the MP, +60%: the Story's doubling at fragment power 0.6
        } finally {
            // Reloads in finally so the test pack does not outlive the test.
            game.game.server.reloadData();
        }
    }
}
