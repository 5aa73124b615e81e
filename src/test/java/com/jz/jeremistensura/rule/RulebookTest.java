/*
 * Exercises the rulebook and law skills end to end: each test sends skill, click and tick commands
 * through a GameFixture, then checks the text shown, what Bob's connection received and the rules
 * RuleManager holds for the caster. JUnit builds a new instance for every test method, so the
 * constructor gives each test a fresh fixture in which the caster has learned both skills, holds
 * ten million magicules and has run a "tick 60" step before the first action.
 */
package com.jz.jeremistensura.rule;

import static com.jz.jeremistensura.GameFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class RulebookTest {
    /**
     * Both prefixes end in a space so a mode index can be appended directly; BOOK + 0 sends the
     * rulebook skill with argument 0.
     */
    private static final String BOOK = "skill jeremis_tensura:rulebook ", LAW = "skill jeremis_tensura:the_law_lord_of_commandments ";
    private final GameFixture game = new GameFixture();
    private final ServerPlayer dev = game.player();
    /**
     * Bob is the target that every rule, preset and law in these tests lands on.
     */
    private final ServerPlayer bob = game.rival("Bob", 3);

    RulebookTest() {
        learn(dev, "rulebook");
        learn(dev, "the_law_lord_of_commandments");
        magicule(dev, 10_000_000);
        game.act("tick 60");
    }

    @Test
    void writeRuleEditorCyclesWithBothClicksAndImposesTheRule() {
        // Mode 0 opens the Write Rule editor on Bob, and the first condition is shown before any
        // click.
        String editor = game.shown(BOOK + 0);
        assertTrue(editor.contains("[screen] Write Rule - Bob") && editor.contains("Condition: Move forward, then do not stop"), editor);
        // A left click on button 0 moves to the next condition, and right clicks on the same
        // button change it too; one left and two right clicks end on the low-HP condition that is
        // stored below.
        assertTrue(game.shown("click 0").contains("Condition: Stop moving, then do not move again"));
        game.act("rclick 0");
        assertTrue(game.shown("rclick 0").contains("Condition: Below the selected HP threshold, do not retreat"));
        // Button 5 confirms the draft, storing it under the caster and notifying Bob.
        assertTrue(game.shown("click 5").contains("Rule imposed on Bob."));
        assertTrue(bob.connection.seen.contains("A Rule has been imposed upon you."));
        assertEquals(Rule.Condition.LOW_HP_NO_RETREAT, RuleManager.getRules(dev).get(0).condition);
    }

    @Test
    void silenceIsGoldenPunishesSpeechAndSilencesSkills() {
        // Mode 1 opens the preset picker on Keep Moving; three left clicks on button 0 reach
        // Silence Is Golden, and button 3 imposes it.
        assertTrue(game.shown(BOOK + 1).contains("Preset: Keep Moving"));
        game.act("click 0");
        game.act("click 0");
        assertTrue(game.shown("click 0").contains("Preset: Silence Is Golden"));
        assertTrue(game.shown("click 3").contains("Silence Is Golden was imposed."));
        // Bob needs a skill of his own so the silencing check has an activation to block.
        learn(bob, "the_world");
        // The assertion relies on Bob's chat line not reaching the caster while he speaks, so a
        // missing line means the chat was cancelled.
        assertFalse(during(dev, () -> game.actAs("Bob", "hello")).contains("<Bob> hello"), "the rule cancels Bob's chat");
        assertTrue(bob.connection.seen.stream().anyMatch(l -> l.startsWith("[action bar] Rule violated: Remain silent")));
        assertTrue(String.join("\n", game.actAs("Bob", "skill jeremis_tensura:the_world 0")).contains("A commandment silences your abilities."));
    }

    @Test
    void punishmentForcesARuleAndCourtroomKeepsTheAccusedInside() {
        // Mode 2 punishes through an existing rule, so one is imposed first with the default
        // condition and button 5.
        game.act(BOOK + 0);
        game.act("click 5");
        game.act(BOOK + 2);
        // From 20 health, 10 fixed damage at half strength is 5, leaving 15.
        assertEquals(15F, bob.getHealth(), 0.01F, "a forced punishment: the rule's 10 fixed damage at half strength");
        assertTrue(RuleManager.getRules(dev).isEmpty(), "the punished rule is spent");
        // Moving Bob 30 blocks away before mode 3 lets the test see the courtroom pull him back
        // within 15 blocks after five ticks.
        bob.teleportTo(bob.getX(), bob.getY(), bob.getZ() + 30);
        game.act(BOOK + 3);
        game.act("tick 5");
        assertTrue(bob.distanceTo(dev) < 15, "the courtroom pulls Bob back inside its walls");
    }

    @Test
    void theLawDeclaresCommandmentsAndAWorldLawThatForbidsHealing() {
        assertTrue(game.shown(LAW + 0).contains("[screen] Absolute Commandment - Bob"));
        // Two clicks go in one call and the third reaches the Equivalent Harm condition.
        game.shown("click 0", "click 0");
        assertTrue(game.shown("click 0").contains("Condition: Endure part of the harm you deal"));
        assertTrue(game.shown("click 5").contains("Rule imposed on Bob."));
        // Bob lists nearby entities first so "attack 0" can refer to the first listed one.
        game.actAs("Bob", "entities");
        game.actAs("Bob", "attack 0");
        // From 20 health Bob ends at 19, so one point came back to him.
        assertEquals(19F, bob.getHealth(), 0.01F, "Equivalent Harm: half of the harm Bob deals returns to him, at least 1");
        String editor = game.shown(LAW + 4);
        assertTrue(editor.contains("[screen] World Law") && editor.contains("Law: Do not heal"), editor);
        assertTrue(game.shown("click 4").contains("World Law established: Do not heal."));
        assertTrue(bob.connection.seen.contains("A World Law has been established."));
        // Bob is hurt first so the later heal has room to act; health is read after two ticks, so
        // the comparison starts from a settled value.
        bob.hurt(bob.damageSources().generic(), 4F);
        game.act("tick 2");
        float hurt = bob.getHealth();
        bob.heal(4F);
        game.act("tick 2");
        assertEquals(hurt, bob.getHealth(), 0.01F, "healing inside the World Law is undone");
    }

    @Test
    void rulesRespectTheirLimitsAndPreconditions() {
        // Thirty blocks puts Bob past the 20-block reach, so mode 0 refuses; moving him back
        // restores a valid target.
        bob.teleportTo(bob.getX() + 30, bob.getY(), bob.getZ());
        assertTrue(game.shown(BOOK + 0).contains("Look at a living target within 20 blocks."));
        bob.teleportTo(bob.getX() - 30, bob.getY(), bob.getZ());
        game.act(BOOK + 0);
        // Button 6 cancels and leaves RuleManager without a rule.
        game.act("click 6");
        assertTrue(RuleManager.getRules(dev).isEmpty(), "Cancel discards the draft");
        game.act("tick 1");
        game.act(BOOK + 0);
        game.act("click 5");
        // A preset on the same target is refused while the custom rule from mode 0 is active.
        game.act(BOOK + 1);
        assertTrue(game.shown("click 3").contains("That target already carries your custom rule."));
        // With no violations recorded and only one rule on Bob, law modes 3 and 5 both stop at
        // their preconditions.
        assertTrue(game.shown(LAW + 3).contains("Guilty requires at least three recorded violations."));
        assertTrue(game.shown(LAW + 5).contains("Final Verdict requires three active rules on the target."));
    }
}
