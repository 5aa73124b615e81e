/*
 * Tests the hadal_lord_of_the_abyss abilities through "skill <id> N" commands, where N is the
 * ability index appended to HADAL. A new instance is built for every test, so each test starts
 * with Dev having just learned the skill, holding 5,000,000 magicules and having run 5 ticks, and
 * with Bob as a rival. The health assertions assume both players start at 20.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.GameFixture.learn;
import static com.jz.jeremistensura.GameFixture.magicule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

import org.junit.jupiter.api.Test;

class AbyssTest {
    /**
     * The trailing space lets an ability index be appended directly.
     */
    private static final String HADAL = "skill jeremis_tensura:hadal_lord_of_the_abyss ";
    private final GameFixture game = new GameFixture();
    private final ServerPlayer dev = game.player();
    private final ServerPlayer bob = game.rival("Bob", 3);

    AbyssTest() {
        learn(dev, "hadal_lord_of_the_abyss");
        magicule(dev, 5_000_000);
        game.act("tick 5");
    }

    @Test
    void oceansBurdenCarriesHalfOfALinkedSoulsHits() {
        assertTrue(game.shown(HADAL + 4).contains("Ocean's Burden linked Bob."));
        bob.hurt(bob.damageSources().generic(), 10F);
        // Bob's 10 damage is split in half: Bob goes from 20 to 15 and Dev carries the other 5,
        // from 20 to 15.
        assertEquals(15F, bob.getHealth(), 0.01F);
        assertEquals(15F, dev.getHealth(), 0.01F);
    }

    @Test
    void abyssalGraspDragsItsTargetInWhileHeld() {
        // Bob is placed 12 blocks away along Z, facing Dev.
        bob.moveTo(dev.getX(), dev.getY(), dev.getZ() + 12, 180F, 0F);
        assertTrue(game.shown(HADAL + 0, "tick 10").contains("The abyss seized Bob."));
        // After 10 ticks he is closer than 8 blocks, so he was pulled at least 4.
        assertTrue(bob.distanceTo(dev) < 8, "pulled " + (12 - bob.distanceTo(dev)) + " blocks");
        game.act("release");
    }

    @Test
    void theBurdenPageListsAndSeversLinks() {
        game.act(HADAL + 4);
        game.act("tick 120");
        // Sneaking while using ability 4 opens the Ocean's Burden page instead of linking again.
        dev.setShiftKeyDown(true);
        assertTrue(game.shown(HADAL + 4).contains("[screen] Ocean's Burden"));
        String view = game.shown("click 1");
        assertTrue(view.contains("View Subordinates") && view.contains("Bob"), view);
        game.act("click 1");
        game.act("click 0");
        assertTrue(game.shown("click 0").contains("The soul connection was severed."));
        bob.hurt(bob.damageSources().generic(), 10F);
        // Once severed, Bob takes the full 10 (20 to 10) and Dev stays at 20.
        assertEquals(10F, bob.getHealth(), 0.01F);
        assertEquals(20F, dev.getHealth(), 0.01F);
    }

    @Test
    void prisonSealsSkillsUndertowNegatesHitsAndDebuffsAreShortened() {
        learn(bob, "the_world");
        magicule(bob, 1_000_000);
        assertTrue(game.shown(HADAL + 1).contains("Bob was sealed inside Mariana Prison for 90 seconds."));
        assertTrue(String.join("\n", game.actAs("Bob", "skill jeremis_tensura:the_world 0")).contains("Mariana Prison seals your authority."));
        assertTrue(game.shown(HADAL + 5).contains("The Undertow rises around you."));
        game.actAs("Bob", "entities");
        // "entities" lists nearby entities, and "attack 0" strikes the first one, Dev, whom the
        // Undertow shields.
        game.actAs("Bob", "attack 0");
        assertEquals(20F, dev.getHealth(), 0.01F);
        dev.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 0));
        // A 100-tick Weakness is cut to 70 ticks, 30 percent shorter.
        assertEquals(70, dev.getEffect(MobEffects.WEAKNESS).getDuration());
    }

    @Test
    void crushDepthSparesTheSoulsItCarries() {
        game.act(HADAL + 4);
        game.act("join Carol");
        ServerPlayer carol = game.player("Carol");
        carol.moveTo(dev.getX() + 5, dev.getY(), dev.getZ());
        assertTrue(game.shown(HADAL + 7).contains("ULTIMATE ART — CRUSH DEPTH"));
        assertTrue(carol.getHealth() < carol.getMaxHealth() || !carol.isAlive());
        // Bob, who is linked, stays at 20 while Carol, 5 blocks away and not linked, is hurt or
        // killed.
        assertEquals(20F, bob.getHealth(), 0.01F);
    }
}
