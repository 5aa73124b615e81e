/*
 * Tests Electrification on one fixture per test: its MP and Aura threshold, the melee boost and
 * added current, and the 10-second wait to restart. The Kyrgios training needs the Paid Service
 * and outsiders cannot hit him. Breaking his health wins the skill, while a fatal or
 * spirit-breaking blow from him fails it. Reader keeps his current on the twenty-fifth copy.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.GameFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;

import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;

class ElectrificationTest {
    /**
     * Before StartPaidService this command only reports the Star Stream dormant.
     */
    private static final String TRAINING = "/jeremistensura admin scenario training electrification start";
    private final GameFixture game = new GameFixture();
    private final ServerPlayer dev = game.player();

    private NpcIncarnationEntity kyrgios() {
        // get(0) throws when no NpcIncarnationEntity is within 16 blocks, so this is called only
        // after the training has begun.
        return dev.serverLevel().getEntitiesOfClass(NpcIncarnationEntity.class, dev.getBoundingBox().inflate(16), e -> true).get(0);
    }

    @Test
    void theCurrentBuffsStrikesAndNeedsTenSecondsToRestart() {
        assertTrue(game.shown("learn jeremis_tensura:electrification").contains("You learned Electrification."));
        // The toggle is refused below 25,000 MP and 5,000 Aura; the next two commands raise both
        // well past that.
        assertTrue(game.shown("toggle jeremis_tensura:electrification").contains("Electrification needs 25000 MP and 5000 Aura."));
        game.act("mp 2000000");
        assertTrue(game.shown("aura 1000000").contains("MP 2,000,000/2,000,000, Aura 1,000,000/1,000,000)"));
        assertTrue(game.shown("toggle jeremis_tensura:electrification").contains("Lightning circulates through your body (Compatible)."));
        ServerPlayer bob = game.rival("Bob", 2);
        bob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1_000);
        bob.setHealth(1_000F);
        game.act("entities");
        game.actAs("Bob", "entities");
        game.act("attack 0");
        // A bare hand's 1 damage +30% is 1.3; the current's 10 + 5% of 1,000,000 Aura is 50,010,
        // capped at 250; Bob's 1,000 health keeps him alive.
        assertEquals(1_000F - 1.3F - 250F, bob.getHealth(), 0.01F, "+30% melee power, and the current adds 10 plus 5% of Aura, at most 250");
        game.act("toggle jeremis_tensura:electrification");
        // Switching it off and straight back on is refused for 10 seconds.
        assertTrue(game.shown("toggle jeremis_tensura:electrification").contains("Electrification can restart in 10s."));
    }

    @Test
    void kyrgiosTrainingWaitsForThePaidServiceAndIsWonByBreakingHim() {
        assertTrue(game.shown(TRAINING).contains("The Star Stream is dormant until the Paid Service begins."));
        game.act("/jeremistensura admin StartPaidService");
        sturdy(dev);
        assertTrue(game.shown(TRAINING).contains("Kyrgios Rodgraim: Survive my current, then prove you can conduct it."));
        NpcIncarnationEntity kyrgios = kyrgios();
        game.act("join Bob");
        game.player("Bob").moveTo(kyrgios.getX(), kyrgios.getY(), kyrgios.getZ() - 2, 0F, 0F);
        game.actAs("Bob", "entities");
        // Bob stands 2 blocks from Kyrgios and strikes him.
        game.actAs("Bob", "attack 0");
        assertTrue(kyrgios.getHealth() == kyrgios.getMaxHealth(), "outsiders cannot interfere");
        // Kyrgios' Electrical Dodge may evade a blow: strike until one lands.
        String done = "Energy Training complete. Electrification has become yours.";
        for (int blow = 0; blow < 50 && !dev.connection.seen.contains(done); blow++) {
            // Clearing invulnerability and resetting health make each of up to 50 blows a fresh
            // try at the winning hit.
            kyrgios.invulnerableTime = 0;
            kyrgios.setHealth(1_001F);
            kyrgios.hurt(dev.damageSources().playerAttack(dev), 5F);
        }
        assertTrue(dev.connection.seen.contains(done));
        assertTrue(has(dev, "electrification"));
    }

    @Test
    void aFatalBlowFromKyrgiosFailsTheTrainingInstead() {
        game.act("/jeremistensura admin StartPaidService");
        sturdy(dev);
        game.act(TRAINING);
        // 20,000 damage would kill; the player lives, gains the Story and does not learn the
        // skill.
        dev.hurt(dev.damageSources().mobAttack(kyrgios()), 20_000F);
        assertTrue(dev.isAlive());
        assertTrue(dev.connection.seen.contains("Kyrgios stopped the fatal blow. The Story 'Beaten by a dwarf' now follows you."));
        assertFalse(has(dev, "electrification"));
    }

    @Test
    void aSpiritualBlowFromKyrgiosThatWouldBreakTheSpiritFailsTheTrainingInstead() {
        game.act("/jeremistensura admin StartPaidService");
        sturdy(dev);
        game.act(TRAINING);
        IExistence existence = TensuraStorages.getExistenceFrom(dev);
        existence.setSpiritualHealth(1_000);
        DamageSource spiritual = dev.damageSources().mobAttack(kyrgios());
        ((TensuraDamageSource) spiritual).tensura$setSpiritual();
        dev.invulnerableTime = 0; // Kyrgios' own blows
        float health = dev.getHealth();
        dev.hurt(spiritual, 30F);
        assertEquals(1_000 - (health - dev.getHealth()), existence.getSpiritualHealth(), 0.01, "what it dealt is taken from the spirit too");
        dev.invulnerableTime = 0;
        // This blow would break the spirit, so spiritual health stops at 1 and the training fails.
        dev.hurt(spiritual, 1_000F);
        assertEquals(1, existence.getSpiritualHealth(), 0.01);
        assertTrue(dev.connection.seen.contains("Kyrgios stopped the fatal blow. The Story 'Beaten by a dwarf' now follows you."));
    }

    @Test
    void readerBookmarksKyrgiosCurrentWithoutComprehensionAndKeepsItOnTheTwentyFifthCopy() {
        game.act("/jeremistensura admin StartPaidService");
        sturdy(dev);
        // 24 earlier copies make this bookmark the twenty-fifth.
        learn(dev, "reader").getOrCreateTag().putInt("KyrgiosCopies", 24);
        magicule(dev, 1_000_000);
        game.act(TRAINING);
        kyrgios().moveTo(dev.getX(), dev.getY(), dev.getZ() + 3);
        // With Kyrgios 3 blocks ahead, a 30-degree downward pitch brings him into the line of
        // sight.
        dev.setXRot(30F);
        assertTrue(game.shown("skill jeremis_tensura:reader 0").contains("Bookmarked"), "Kyrgios is a quarter of a man's height: look down");
        var current = skill(dev, "electrification");
        // On the twenty-fifth copy the skill is neither temporary nor unmastered.
        assertTrue(!current.isTemporarySkill() && current.isMastered(dev));
    }
}
