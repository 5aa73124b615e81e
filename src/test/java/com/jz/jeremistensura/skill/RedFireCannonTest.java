/*
 * Red Fire Cannon's gates are tested in order: it refuses a player without Returner, then refuses
 * while too few seals are broken, then refuses the large mode without mastery. Seals are raised
 * first through ReturnerData and then through the player's persistent data tag. After that, the
 * regular cannon is fired at golems, and the test checks the kill, the magicule cost, which
 * cooldown slot was set, and the reach to a farther golem.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.GameFixture.learn;
import static com.jz.jeremistensura.GameFixture.magicule;
import static org.junit.jupiter.api.Assertions.*;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.returner.ReturnerData;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.IronGolem;
import org.junit.jupiter.api.Test;

class RedFireCannonTest {
    private static final String CANNON = "skill jeremis_tensura:red_fire_cannon ";

    @Test
    void onlyAReturnerWithBrokenSealsFiresTheCannon() {
        GameFixture game = new GameFixture();
        var cannon = learn(game.player(), ModSkills.RED_FIRE_CANNON);
        magicule(game.player(), 1_000_000);
        IronGolem golem = Kit.spawn(game, EntityType.IRON_GOLEM, 0, 12);
        game.act("tick 5");
        assertTrue(game.shown(CANNON + 0).contains("Red Fire Cannon only answers a Returner."));
        learn(game.player(), ModSkills.RETURNER);
        assertTrue(game.shown(CANNON + 0).contains("More Returner seals must be broken."));

        ReturnerData data = ReturnerData.get(game.player());
        data.brokenSeals(5);
        data.save();
        // Five broken seals still fail mode 2, the large cannon, which the assertion message says
        // needs 10.
        assertTrue(game.shown(CANNON + 2).contains("More Returner seals must be broken."), "large needs 10 seals");
        // Writing 10 into the persistent tag, not ReturnerData, is enough to pass the seal check,
        // so the refusal moves on to mastery.
        game.player().getPersistentData().putInt("JeremisQuestionSeals", 10);
        assertTrue(game.shown(CANNON + 2).contains("Large Red Fire Cannon requires mastery."));

        game.act(CANNON + 0);
        assertFalse(golem.isAlive(), "150 damage in the cone");
        // From 1,000,000 magicule, one mode 0 shot leaves about 970,000, a cost near 30,000 within
        // the 10,000 delta.
        assertEquals(970_000, magicule(game.player()), 10_000);
        // Only cooldown slot 0 is set, so mode 1 can fire straight after it below.
        assertTrue(cannon.onCoolDown(0) && !cannon.onCoolDown(1));
        IronGolem far = Kit.spawn(game, EntityType.IRON_GOLEM, 0, 30);
        game.act(CANNON + 1);
        assertFalse(far.isAlive(), "the regular cannon reaches 40 blocks");
    }
}
