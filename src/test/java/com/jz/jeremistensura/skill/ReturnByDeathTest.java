/*
 * Return by Death is exercised here: the fatal-damage return, one owner per world with an operator
 * release, the Witch's Scent, the Unspeakable Secret in chat, dormancy before the Paid Service,
 * Forced Return and the Invisible Providence modes. The local learn helper calls SkillAPI directly
 * and returns whether learning succeeded, which the ownership test needs. owner builds a Paid
 * Service world whose default player already holds the skill. Each test drives the fixture with
 * ticks, commands and skill modes, then checks the text shown and entity state such as position,
 * health, magicule, effects and mastery.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.GameFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.registry.ModEffects;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

class ReturnByDeathTest {
    /**
     * Because this class declares a method named learn, it shadows the statically imported
     * GameFixture.learn, so every learn call here goes through SkillAPI and yields its boolean
     * result.
     */
    static boolean learn(ServerPlayer p) { return SkillAPI.getSkillsFrom(p).learnSkill(ModSkills.RETURN_BY_DEATH.get().createDefaultInstance(), null); }

    /** The Paid Service has begun and Dev, standing on the ground, owns Return by Death. */
    static GameFixture owner() {
        GameFixture g = paidWorld();
        learn(g.player());
        return g;
    }

    @Test
    void fatalDamageReturnsTheOwnerFullyRestoredToWhereHeStoodTwentySecondsAgo() {
        GameFixture g = owner();
        ServerPlayer p = g.player();
        g.act("tick 40");
        p.teleportTo(p.serverLevel(), 30, 64, 30, 0, 0);
        g.act("tick 20");
        LivingEntity killer = daemon(p, 3);
        assertTrue(during(p, () -> p.hurt(p.damageSources().mobAttack(killer), 1000)).contains("[Return by Death] The world returns to a moment you already lived."));
        // The player stood at X 30 right before dying, yet he returns to X 0.5, the spot held
        // before the teleport.
        assertEquals(0.5, p.getX(), 0.01);
        assertEquals(p.getMaxHealth(), p.getHealth());
        assertEquals(EnergyHelper.getMaxMagicule(p), magicule(p), 0.01);
        // Three seconds of protection, then the 200-second recovery lets the next fatal blow land.
        p.hurt(p.damageSources().mobAttack(killer), 1000);
        assertTrue(p.isAlive());
        g.act("tick 60");
        p.hurt(p.damageSources().mobAttack(killer), 1000);
        assertTrue(p.isDeadOrDying());
    }

    @Test
    void onlyOneOwnerPerWorldUntilAnOperatorReleasesIt() {
        GameFixture g = owner();
        g.act("join Bob");
        ServerPlayer bob = g.player("Bob");
        // learn returns false for Bob while the first owner holds the skill; the fallback Unique
        // message shows for Bob after one more tick.
        String refused = during(bob, () -> assertFalse(learn(bob)));
        g.act("tick 1");
        assertTrue(refused.contains("Return by Death already belongs to someone in this world. The Witch's favour was revoked."), refused);
        assertTrue(seen(bob).contains("A different Unique Skill answered instead."));
        // Run by the operator, release both strips the skill from its owner and clears ownership;
        // a second run reports that there is no owner.
        String released = g.shown("/jeremistensura admin returnbydeath release");
        assertTrue(released.contains("Return by Death left you.") && released.contains("Return by Death ownership was released."), released);
        assertFalse(SkillAPI.getSkillsFrom(g.player()).getSkill(ModSkills.RETURN_BY_DEATH.getId()).isPresent());
        assertTrue(g.shown("/jeremistensura admin returnbydeath release").contains("Return by Death has no owner in this world."));
        // After the release Bob can learn it, but as a non-operator his own release is not
        // honoured.
        assertTrue(learn(bob));
        assertFalse(String.join("\n", g.actAs("Bob", "/jeremistensura admin returnbydeath release")).contains("ownership was released"));
    }

    @Test
    void theWitchsScentDrawsMonstersTheSecretCannotBeSpokenAndNothingWorksBeforeThePaidService() {
        GameFixture g = owner();
        ServerPlayer p = g.player();
        g.act("join Bob");
        LivingEntity monster = daemon(p, 10);
        // After 100 ticks the daemon carries the scent effect and targets the owner.
        g.act("tick 100");
        assertTrue(monster.hasEffect(ModEffects.WITCH_SCENT));
        assertEquals(p, ((Mob) monster).getTarget());
        assertTrue(during(p, () -> p.hurt(p.damageSources().mobAttack(monster), 1)).contains("You fought what the Witch's Scent drew to you."));
        // One hit from the drawn monster counts as a fight and is worth 1 mastery.
        assertEquals(1, skill(p, ModSkills.RETURN_BY_DEATH).getMastery(), 0.01);
        assertTrue(g.shown("I came back from death, believe me").contains("[Unspeakable Secret] A hand closes around your heart."));
        // The chat line triggers the Secret for the speaker, and Bob never sees the message.
        assertFalse(seen(g.player("Bob")).contains("I came back from death"));

        // Without the Paid Service, mode 0 does not activate and a fatal hit kills.
        GameFixture dormant = new GameFixture();
        ServerPlayer q = dormant.player();
        learn(q);
        dormant.act("tick 3");
        assertTrue(dormant.shown("skill jeremis_tensura:return_by_death 0").contains("did not activate"));
        q.hurt(q.damageSources().mobAttack(daemon(q, 3)), 1000);
        assertTrue(q.isDeadOrDying());
    }

    @Test
    void forcedReturnRecoversForTwoHundredSecondsAndInvisibleProvidenceNeedsFullMastery() {
        GameFixture g = owner();
        ServerPlayer p = g.player();
        // Forced Return, mode 0, is shown within 60 ticks; using mode 0 again after releasing
        // reports the 200-second recovery.
        EnergyHelper.setBaseMaxEP(p, 2_000_000);
        TensuraStorages.getExistenceFrom(p).setMagicule(1_000_000);
        assertTrue(g.shown("skill jeremis_tensura:return_by_death 0", "tick 60").contains("[Forced Return] The world returns to a moment you already lived."));
        assertTrue(g.shown("release", "skill jeremis_tensura:return_by_death 0", "tick 2").contains("Return by Death recovers for 200 more seconds."));
        LivingEntity target = daemon(p, 3);
        // Before full mastery, mode 1 reports progress as 1/100; setting mastery to 100 unlocks
        // Invisible Grasp.
        assertTrue(g.shown("release", "skill jeremis_tensura:return_by_death 1").contains("Invisible Providence awakens at 100 mastery (1/100)."));
        skill(p, ModSkills.RETURN_BY_DEATH).setMastery(100);
        assertTrue(g.shown("skill jeremis_tensura:return_by_death 1").contains("Invisible Grasp restrains Lesser Daemon."));
        // Invisible Grasp leaves slowness at amplifier 6 on the daemon.
        assertEquals(6, target.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());
        // Aura is filled to its maximum before mode 3, Heart Stopper, which kills the target
        // within 400 ticks.
        TensuraStorages.getExistenceFrom(p).setAura(EnergyHelper.getMaxAura(p));
        assertTrue(g.shown("skill jeremis_tensura:return_by_death 3", "tick 400").contains("Heart Stopper crushed Lesser Daemon's heart."));
        assertFalse(target.isAlive());
        // A new daemon replaces the dead target for mode 2, Invisible Punch.
        daemon(p, 3);
        assertTrue(g.shown("skill jeremis_tensura:return_by_death 2").contains("Invisible Punch strikes Lesser Daemon's soul."));
    }
}
