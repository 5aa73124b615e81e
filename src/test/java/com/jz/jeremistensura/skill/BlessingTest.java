/*
 * Tests the blessing skill with one fixture per test and 1,000,000 magicules where modes cost.
 * Blessing of Flame arrives by mode 0 or by fire itself and halves fire damage unless disabled;
 * mode 3 turns it into a Nullification. A management page holds ten blessings and toggles them
 * singly or all at once. The Miracle mode heals and cleanses, and Divine Blessing survives one
 * fatal blow before a five-minute wait.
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

class BlessingTest {
    private static final String OD = "skill jeremis_tensura:od_laguna_lord_of_divine_protection ";
    private final GameFixture game = new GameFixture();
    private final ServerPlayer dev = game.player();

    /**
     * Returns the health lost to one fire hit of the given amount, measured from full health.
     */
    private float burn(float amount) {
        // 21 ticks outlast the 20-tick hurt invulnerability of an earlier hit, so the new fire
        // damage lands in full; resetting health makes the loss equal the damage taken.
        game.act("tick 21");
        dev.setHealth(dev.getMaxHealth());
        dev.hurt(dev.damageSources().onFire(), amount);
        return dev.getMaxHealth() - dev.getHealth();
    }

    @Test
    void blessingArchiveFillsTenSlotsAndTheManagementPageTogglesThem() {
        learn(dev, "od_laguna_lord_of_divine_protection");
        magicule(dev, 1_000_000);
        assertTrue(game.shown(OD + 0).contains("A Divine Blessing descended: Blessing of Flame."));
        game.act("/jeremistensura");
        String page = game.click("Blessing Management");
        // Mode 0 alone fills all ten slots, though its message names only Flame; Disable All then
        // reaches the others, such as Tide.
        assertTrue(page.contains("[screen] Blessing Management") && page.contains("10/10 Blessing slots occupied"), page);
        assertTrue(game.click("Blessing of Flame").contains("Disabled: Blessing of Flame"));
        assertTrue(game.click("Disable All").contains("Disabled: Blessing of Tide"));
        assertTrue(game.click("Enable All").contains("Enabled: Blessing of Flame"));
    }

    @Test
    void blessingsHalveTheirPhenomenonUnlessDisabledAndProtectionNullifiesIt() {
        learn(dev, "od_laguna_lord_of_divine_protection");
        magicule(dev, 1_000_000);
        // A 4-damage fire hit: 2 while the blessing halves it, 4 once it is disabled, 0 after mode
        // 3 makes it a Nullification.
        assertEquals(2F, burn(4F), 0.01F, "fire at once grants and applies the Blessing of Flame");
        game.act("/jeremistensura");
        game.click("Blessing Management");
        game.click("Disable All");
        assertEquals(4F, burn(4F), 0.01F, "a disabled Blessing stays stored but protects no more");
        assertTrue(game.shown(OD + 3).contains("Divine Protection elevated Blessing of Flame into a Nullification."));
        assertEquals(0F, burn(4F), 0.01F);
    }

    @Test
    void miracleRestoresAndInspirationLendsUniqueSkills() {
        learn(dev, "od_laguna_lord_of_divine_protection");
        magicule(dev, 1_000_000);
        dev.setHealth(5F);
        dev.addEffect(new MobEffectInstance(MobEffects.POISON, 200, 0));
        // Mode 1 must bring 5 health back to full, remove the poison and add regeneration.
        assertTrue(game.shown(OD + 1).contains("Od Laguna answered with a Miracle."));
        assertEquals(dev.getMaxHealth(), dev.getHealth(), 0.01F);
        assertTrue(!dev.hasEffect(MobEffects.POISON) && dev.hasEffect(MobEffects.REGENERATION));
        assertTrue(game.shown(OD + 2).contains("for 60s."));
    }

    @Test
    void divineBlessingTurnsOneFatalBlowIntoAMiracle() {
        learn(dev, "divine_blessing");
        // A 100-damage kill leaves exactly 1 health; clearing invulnerableTime lets the second
        // blow land at once, inside the five-minute wait, so it kills.
        dev.hurt(dev.damageSources().genericKill(), 100F);
        assertEquals(1F, dev.getHealth(), 0.01F);
        assertTrue(dev.connection.seen.contains("A miracle: Divine Blessing let you survive a fatal blow (1 recorded)."));
        dev.invulnerableTime = 0;
        dev.hurt(dev.damageSources().genericKill(), 100F);
        assertTrue(dev.isDeadOrDying(), "the next miracle needs five minutes");
    }
}
