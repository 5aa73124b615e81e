/*
 * Drives the world-wide scenarios through text commands and ticks on a GameFixture: Proof of
 * Value, regional scenarios, the Green Zone with its hidden follow-up, and the Theatre dungeon.
 * Each test builds its own fixture, starts a scenario with an admin command, advances time with
 * tick steps, and then checks the shown text, CoinManager balances, and the positions or
 * dimensions of players. Gamerules and the hosting config are changed in place to shorten timers
 * or add custom titles before the scenario is created.
 */
package com.jz.jeremistensura.scenario;

import static com.jz.jeremistensura.GameFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.nebula.CoinManager;

import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Main Scenario #1 (Proof of Value), Regional scenarios, Main Scenario #3 (Green Zone) and the Theatre Dungeon. */
class MainScenarioTest {
    @Test
    void proofOfValueBanksCoinsPerKillAndKillsWhoeverProvedNothing() {
        // This test starts from a bare fixture and turns on the paid service by command. Bob gets
        // a race first, so his maximum aura can be compared after he dies.
        GameFixture game = new GameFixture();
        game.act("join Bob");
        game.act("as Bob race jeremis_tensura:dokkaebi_egg");
        double aura = EnergyHelper.getMaxAura(game.player("Bob"));
        game.act("/jeremistensura admin StartPaidService");
        // Scenarios.slay(player, false) kills a peaceful creature and true a hostile one; here
        // both count, which gives 2 kills and 150 banked coins.
        Scenarios.slay(game.player(), false);
        // during collects what the player is shown while the kill runs.
        String banked = during(game.player(), () -> Scenarios.slay(game.player(), true));
        assertTrue(banked.contains("Proof of Value: 2 kill(s) • 150 Coins banked"), banked);
        // The 1220 ticks carry past the scenario's end: the caster is paid, and Bob, who killed
        // nothing, is failed and killed.
        assertTrue(game.shown("tick 1220").contains("Main Scenario #1 cleared — 150 Coins awarded."));
        assertEquals(150, CoinManager.balance(game.player()));
        assertTrue(seen(game.player("Bob")).contains("Main Scenario #1 failed. The Star Stream exacts its penalty."));
        assertTrue(seen(game.player("Bob")).contains("Bob was killed"));
        // The maximum aura read before the death must come back unchanged, so the death penalty
        // does not strip the race.
        assertEquals(aura, EnergyHelper.getMaxAura(game.player("Bob")), "the race's stats outlive the death");
    }

    @Test
    void regionalScenariosFollowTheRadiusAndDiscardRulesAndTakeCustomTitles() {
        GameFixture game = Scenarios.paidWorld();
        // A 60-tick discard time is 3 seconds at 20 ticks per second, which matches the announced
        // "expires in 3 seconds".
        game.act("/gamerule regionalScenarioDiscardTicks 60");
        game.act("/gamerule regionalScenarioRadius 3");
        // An unknown grade is rejected with the list of accepted grades.
        assertTrue(game.shown("/jeremistensura admin scenario regional z").contains("Choose f, d, c, b, a, s, historical, narrative or mythical."));
        // The ten ticks give the caster time to be detected inside the new scenario's area.
        String created = game.shown("/jeremistensura admin scenario regional b", "tick 10");
        assertTrue(created.contains("[REGIONAL SCENARIO]") && created.contains("Radius: 8 blocks") && created.contains("It expires in 3 seconds."), created);
        assertTrue(created.contains("You entered a Regional Scenario"), created);
        // Menu button 0 and then button 4 show the regional scenario, counting the caster as its
        // one joined player.
        assertTrue(game.shown("/jeremistensura", "click 0", "click 4").contains("Joined players: 1"));
        assertTrue(game.shown("tick 60").contains("Regional scenario expired or was declined."));

        // Raising the discard time to 6000 ticks means the later discard at 600 ticks comes from
        // the unaccepted-offer timeout, not from this rule.
        game.act("/gamerule regionalScenarioDiscardTicks 6000");
        // A fourth argument chooses an exact World challenge instead of a random one of grade b.
        assertTrue(game.shown("/jeremistensura admin scenario regional b b_rimuru").contains("[REGIONAL SCENARIO] Defeat Rimuru"), "an exact World challenge id");
        // editConfig appends a custom section to the hosting config and reloads it around the
        // body, so the reload command can see the "Dev Trial" title when it is used as a
        // selection.
        editConfig(HostingConfig.FILE_NAME, text -> text + "\n[custom.dev_trial]\ntitle = \"Dev Trial\"\n", HostingConfig::reload, () ->
                assertTrue(game.shown("/jeremistensura admin config reload", "/jeremistensura admin scenario regional c dev_trial").contains("[REGIONAL SCENARIO] Dev Trial")));
        assertTrue(game.shown("/jeremistensura", "click 0", "click 5").contains("If nobody accepts within 30 seconds, it will be discarded."));
        // 600 ticks is the 30 seconds warned of in the menu.
        assertTrue(game.shown("tick 600").contains("Regional scenario expired or was declined."), "declined and left alone, it is discarded");
        game.act("join Bob");
        game.player("Bob").teleportTo(300, 64, 300);
        // A trailing player name places the scenario at that player's position, here 300 64 300.
        assertTrue(game.shown("/jeremistensura admin scenario regional b b_rimuru Bob").contains("at 300 64 300 using selection 'b_rimuru'"), "at the target's position");
    }

    @Test
    void greenZoneSealsItsParticipantsAndLosingEveryZoneRevealsEmergencyDefense() {
        GameFixture game = Scenarios.paidWorld();
        ServerLevel level = game.player().serverLevel();
        String started = game.shown("/jeremistensura admin scenario greenzone start");
        assertTrue(started.contains("[screen] MAIN SCENARIO #3 — GREEN ZONE") && started.contains("zones and 1 participants."), started);
        // A second start is refused while the first Green Zone runs.
        assertTrue(game.shown("/jeremistensura admin scenario greenzone start").contains("already running"));
        // At x = 80 the caster is outside the barrier; after 20 ticks the assertion expects x
        // below 48.
        game.player().teleportTo(80, 64, 0);
        assertTrue(game.shown("tick 20").contains("The scenario barrier holds you inside."));
        assertTrue(game.player().getX() < 48);

        // Every lime or red concrete block at y 63 within 48 blocks of the origin is turned to
        // air, so no Green Zone marker is left. Flag 2 sends the change to clients without
        // neighbour updates.
        for (int x = -48; x <= 48; x++) for (int z = -48; z <= 48; z++) {
            BlockPos pos = new BlockPos(x, 63, z);
            if (level.getBlockState(pos).is(Blocks.LIME_CONCRETE) || level.getBlockState(pos).is(Blocks.RED_CONCRETE)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
        }
        assertTrue(game.shown("tick 20").contains("[HIDDEN SCENARIO] Every Green Zone is gone. Emergency Defense (B-)"));
        assertTrue(game.shown("/jeremistensura", "click 0", "click 6").contains("[Hidden Scenario] Emergency Defense | B-"));
        // After 200 ticks the entity list must hold at least one tensura entity, which shows the
        // horde spawned.
        assertTrue(game.shown("tick 200", "entities").contains("(tensura:"), "the horde's monsters came");
        // The check uses at least 2000 because other payouts in this world may already have added
        // coins.
        assertTrue(game.shown("tick 24000").contains("[Hidden Scenario Cleared] Emergency Defense — 2000 Coins."));
        assertTrue(CoinManager.balance(game.player()) >= 2000);
    }

    @Test
    void theTheatreMasterAppearsWhenApproachedAndItsDefeatPaysAndReturnsEveryParticipant() {
        GameFixture game = Scenarios.paidWorld();
        game.act("join Bob");
        // The @a selector sends every player in, including Bob.
        game.act("/jeremistensura admin scenario theatre @a");
        ServerPlayer dev = game.player();
        assertEquals(TheatreDungeonManager.THEATRE, game.player("Bob").level().dimension());
        // The master does not appear until someone comes near; the teleport below brings the
        // caster close enough.
        assertFalse(game.shown("tick 20").contains("The curtain rises"));
        game.act("tp 70.5 25 28.5");
        assertTrue(game.shown("tick 20").contains("The curtain rises. The Master of the Theatre has appeared!"));
        // The master is found by its tag within 16 blocks of the caster.
        LivingEntity master = dev.serverLevel().getEntitiesOfClass(LivingEntity.class, new AABB(dev.blockPosition()).inflate(16), e -> e.getTags().contains("JeremisTheatreMaster")).getFirst();
        // Float.MAX_VALUE damage ends the fight in one hit, and the clear pays 4000 coins and
        // sends both players back to the overworld.
        assertTrue(during(dev, () -> master.hurt(dev.damageSources().playerAttack(dev), Float.MAX_VALUE)).contains("[Hidden Scenario Cleared] Theatre Dungeon — 4000 Coins."));
        assertEquals(Level.OVERWORLD, dev.level().dimension());
        assertEquals(Level.OVERWORLD, game.player("Bob").level().dimension());
        assertTrue(CoinManager.balance(game.player("Bob")) >= 4000);
    }
}
