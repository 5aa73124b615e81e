/*
 * The three Stigma skills are tested once the admin command has started the Paid Service. Combat
 * Record reports dormancy before the start and adds the mob that dealt a fatal hit to the record.
 * On the next use it studies an Iron Golem for LP and damage resistance, then sits on cooldown.
 * Armed Zone hurts a golem inside its zone and regenerates the player, while a farther golem is
 * untouched. Thousand Spirits Poison costs magicule, stops the target's health from rising, is
 * rejected by Poison Nullification, and when toggled keeps poison off the player.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.GameFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.IronGolem;
import org.junit.jupiter.api.Test;

/** Stigmas: Combat Record, Armed Zone, Thousand Spirits Poison (dormant before the Paid Service). */
class StigmaTest {
    @Test
    void combatRecordRemembersTheKillerAcrossTheRespawnAndTrainsAgainstIt() {
        GameFixture game = new GameFixture();
        learn(game.player(), ModSkills.STIGMA_COMBAT_RECORD);
        assertTrue(game.shown("skill jeremis_tensura:stigma_combat_record").contains("dormant until the Paid Service begins"));
        game.act("/jeremistensura admin StartPaidService");
        IronGolem killer = Kit.spawn(game, EntityType.IRON_GOLEM, 0, 3);
        assertTrue(game.shown("skill jeremis_tensura:stigma_combat_record").contains("is not in the Combat Record"));

        // The 1000-point hit kills the player, and the record entry is announced during that hit.
        String death = game.during(() -> game.player().hurt(game.player().damageSources().mobAttack(killer), 1000));
        assertTrue(death.contains("Iron Golem was added to the Combat Record."), death);
        game.act("tick 1");
        Kit.spawn(game, EntityType.IRON_GOLEM, 90, 4);
        String study = game.shown("skill jeremis_tensura:stigma_combat_record");
        // The study names the type and grants 1 LP out of 400, along with damage resistance on the
        // player.
        assertTrue(study.contains("Combat simulation studied Iron Golem. LP: 1/400."), study);
        assertTrue(game.player().hasEffect(MobEffects.DAMAGE_RESISTANCE));
        // Pressing again at once does not activate; the message gives 120 seconds as the cooldown.
        assertTrue(game.shown("skill jeremis_tensura:stigma_combat_record").contains("did not activate"), "120 s cooldown");
    }

    @Test
    void armedZoneAndThousandSpiritsPoison() {
        GameFixture game = new GameFixture();
        ServerPlayer player = game.player();
        learn(player, ModSkills.STIGMA_ARMED_ZONE);
        learn(player, ModSkills.STIGMA_THOUSAND_SPIRITS_POISON);
        game.act("/jeremistensura admin StartPaidService");
        // Magicule starts at 1,000,000, so the poison's cost shows as a drop to about 900,000
        // within the 10,000 delta.
        magicule(player, 1_000_000);
        IronGolem far = Kit.spawn(game, EntityType.IRON_GOLEM, 180, 12);
        IronGolem near = Kit.spawn(game, EntityType.IRON_GOLEM, 0, 4);

        assertTrue(game.shown("skill jeremis_tensura:stigma_armed_zone").contains("Armed Zone designated for 120 seconds."));
        game.act("tick 40");
        // After 40 ticks the near golem has lost health and the player has regeneration.
        assertTrue(near.getHealth() < near.getMaxHealth() && player.hasEffect(MobEffects.REGENERATION));
        assertEquals(far.getMaxHealth(), far.getHealth(), "outside the 8-block zone");

        assertTrue(game.shown("skill jeremis_tensura:stigma_thousand_spirits_poison").contains("Thousand Spirits Poison infected the target."));
        assertEquals(900_000, magicule(player), 10_000);
        game.act("tick 20");
        // capped holds the health after 20 ticks of poison, and heal(30) must not lift it above
        // that value.
        float capped = near.getHealth();
        near.heal(30);
        game.act("tick 10");
        assertTrue(near.hasEffect(MobEffects.POISON) && near.getHealth() <= capped, "the target's health cannot rise while poisoned");

        // A third golem holding Poison Nullification is spawned, and the cooldown is cleared with
        // setCoolDown(0, 0) so the skill can be used again at once.
        learn(Kit.spawn(game, EntityType.IRON_GOLEM, 90, 5), ResistanceSkills.POISON_NULLIFICATION);
        skill(player, ModSkills.STIGMA_THOUSAND_SPIRITS_POISON).setCoolDown(0, 0);
        assertTrue(game.shown("skill jeremis_tensura:stigma_thousand_spirits_poison").contains("Poison Nullification rejected"));

        game.act("toggle jeremis_tensura:stigma_thousand_spirits_poison");
        // Once the skill is toggled, poison added to the player does not stay.
        player.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 0));
        assertFalse(player.hasEffect(MobEffects.POISON), "toggled on: poison immunity");
    }
}
