/*
 * Tests Judgement and Last Judgement with Dev as the holder and Bob as the attacker. judge learns
 * a skill and gives Dev plenty of magicules, then advances 5 ticks and lists entities. provokeQte
 * has Bob strike Dev repeatedly until the HUD shows the dodge prompt, and reads the letter it asks
 * for. KEYS turns that letter into the key-mapping name that the "key" command sends.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.GameFixture.learn;
import static com.jz.jeremistensura.GameFixture.magicule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;

import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class JudgementTest {
    /**
     * The HUD shows W, A, S or D; the "key" command takes the matching mapping name.
     */
    private static final Map<String, String> KEYS = Map.of("W", "key.forward", "A", "key.left", "S", "key.back", "D", "key.right");
    private final GameFixture game = new GameFixture();
    private final ServerPlayer dev = game.player();
    private final ServerPlayer bob = game.rival("Bob", 3);

    /**
     * Always returns dev; the tests ignore the result and use the field.
     */
    private ServerPlayer judge(String skill) {
        learn(dev, skill);
        magicule(dev, 5_000_000);
        game.act("tick 5");
        game.act("entities");
        return dev;
    }

    /** Bob strikes Dev until the dodge prompt shows on Dev's HUD; returns the key it asks for (null if it never did). */
    private String provokeQte(int attempts) {
        game.actAs("Bob", "entities");
        for (int i = 0; i < attempts; i++) {
            // Healing to full before each strike keeps many attempts from killing Dev before a
            // prompt appears.
            dev.setHealth(dev.getMaxHealth());
            game.actAs("Bob", "attack 0");
            List<String> hud = game.act("hud");
            // Returns the first HUD line that is exactly one of the four letters; orElseThrow
            // fails the test if the prompt shows without a letter.
            if (hud.contains("DODGE — press before the rings meet")) return hud.stream().filter(KEYS::containsKey).findFirst().orElseThrow();
        }
        // null means no attempt produced the prompt.
        return null;
    }

    @Test
    void perfectDodgeAnswersTheQteWithTheShownKey() {
        judge("judgement");
        // The toggle is needed because with Judgement off no QTE appears, as the next test checks.
        game.act("toggle jeremis_tensura:judgement");
        // 80 attempts gives plenty of room when about a third of hits start the QTE.
        String key = provokeQte(80);
        assertNotNull(key, "a third of Bob's hits start the dodge QTE");
        float health = dev.getHealth();
        assertTrue(game.shown("key " + KEYS.get(key)).contains("[action bar] Perfect dodge."));
        // Health unchanged after the right key means the stored hit never landed.
        assertEquals(health, dev.getHealth());
    }

    @Test
    void aMissedOrUnansweredQteLetsTheStoredHitLand() {
        judge("judgement");
        assertEquals(null, provokeQte(15), "no QTE while Judgement is toggled off");
        game.act("toggle jeremis_tensura:judgement");
        String key = provokeQte(80);
        // Any letter other than the prompted one will do, so the map's iteration order does not
        // matter.
        String wrong = KEYS.keySet().stream().filter(k -> !k.equals(key)).findFirst().orElseThrow();
        float health = dev.getHealth();
        assertFalse(game.shown("key " + KEYS.get(wrong)).contains("Perfect dodge."));
        assertTrue(dev.getHealth() < health, "a wrong key lets the hit land");
        assertNotNull(provokeQte(80));
        health = dev.getHealth();
        // Thirty ticks with no key pressed lets the stored hit land.
        game.act("tick 30");
        assertTrue(dev.getHealth() < health, "an unanswered QTE lets the hit land");
    }

    @Test
    void theFinalCorridorPlaysItsCutsceneOnceItsConditionsAreMet() {
        judge("judgement");
        assertTrue(game.shown("skill jeremis_tensura:judgement 1").contains("Blue Soul: Bob is bound by gravity."));
        // Five hits build the five KARMA that the corridor needs; without them mode 5 is refused,
        // as the next test shows.
        for (int i = 0; i < 5; i++) game.act("attack 0");
        float health = bob.getHealth();
        game.act("tick 40");
        // 40 ticks is the two-second detonation interval.
        assertTrue(bob.getHealth() < health, "KARMA detonates every two seconds");
        // Lowering Bob to 9 HP meets the remaining condition for mode 5.
        bob.setHealth(9F);
        String shown = game.shown("skill jeremis_tensura:judgement 5");
        assertTrue(shown.contains("The Final Corridor closes around Bob."), shown);
        assertTrue(shown.contains("This corridor is where yours ends."));
        // After 62 ticks the cutscene is on the HUD, and after 100 more it has ended.
        game.act("tick 62");
        assertTrue(game.act("hud").contains("THE FINAL CORRIDOR"));
        game.act("tick 100");
        assertTrue(bob.isAlive(), "the gamerule execution is false: the corridor ends with Bob alive");
    }

    @Test
    void theCorridorRefusesUnmetConditionsWithOverloadedKarma() {
        judge("judgement");
        // Mode 5 with no KARMA built is refused and fires Overloaded KARMA instead; Last
        // Judgement's mode 6 asks for Really Bad Time level five.
        assertTrue(game.shown("skill jeremis_tensura:judgement 5").contains("The corridor needs five KARMA. Overloaded KARMA instead."));
        learn(dev, "last_judgement");
        assertTrue(game.shown("skill jeremis_tensura:last_judgement 6").contains("The corridor needs Really Bad Time level five."));
    }

    @Test
    void lastJudgementDodgeShortcutAndLastBreath() {
        judge("last_judgement");
        double z = dev.getZ();
        game.act("skill jeremis_tensura:last_judgement 3");
        // 4 HP is Dev's 20 max health cut by 80%, applied while the dodge key is held.
        assertEquals(4F, dev.getMaxHealth(), 0.01F, "the Easiest Enemy: -80% max HP while a key is held");
        game.act("tick 10");
        game.act("release");
        // Holding for 10 ticks, half a second, moves Dev exactly 16 blocks along +Z.
        assertEquals(z + 16, dev.getZ(), 1e-6, "held past half a second the shortcut covers sixteen blocks");
        // A stone block 8 blocks ahead on the new path makes the second dodge land inside a wall,
        // so Dev does not move.
        dev.level().setBlock(dev.blockPosition().offset(0, 0, 8), Blocks.STONE.defaultBlockState(), 3);
        game.act("skill jeremis_tensura:last_judgement 3");
        assertTrue(game.shown("release").contains("No room to dodge there."));
        assertEquals(z + 16, dev.getZ(), 1e-6, "no dodge ends inside a wall");
        // At 1 HP any hit from Bob would kill; Last Judgement keeps Dev at 1 HP and shows LAST
        // BREATH.
        dev.setHealth(1F);
        game.actAs("Bob", "entities");
        game.actAs("Bob", "attack 0");
        assertEquals(1F, dev.getHealth(), "a fatal hit leaves the Last Judgement holder at 1 HP");
        assertTrue(game.act("hud").contains("LAST BREATH"));
    }
}
