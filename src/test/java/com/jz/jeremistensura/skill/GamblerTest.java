/*
 * Tests Restless Gambler and Jackpot Fever through fixture commands, reading Fever with
 * RestlessGamblerSkill.getFever and setting it directly under TAG_FEVER in the skill tag so a test
 * can skip the grind. Mode 0 rolls for a result and mode 3 opens Idle Death Gamble, a domain that
 * rebuilds the floor and places door armor stands, which the doors helper finds. A fatal hit
 * inside the domain, or opening every door, leads to the Jackpot effect and removes the doors and
 * the shell. After each test the player's domain is dismissed.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.GameFixture.learn;
import static com.jz.jeremistensura.GameFixture.magicule;
import static org.junit.jupiter.api.Assertions.*;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.domain.DomainManager;
import com.jz.jeremistensura.registry.ModBlocks;
import com.jz.jeremistensura.registry.ModEffects;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Restless Gambler and its Ultimate, Jackpot Fever: Fever, Idle Death Gamble (a temporary Domain of doors) and the Jackpot. */
class GamblerTest {
    /**
     * Command prefix; each test appends the mode number.
     */
    private static final String GAMBLER = "skill jeremis_tensura:restless_gambler ";

    /**
     * Not final because each test builds its own fixture; closeTheDomain reads it, so every test
     * assigns it first.
     */
    private GameFixture game;

    /**
     * Runs after every test, failed ones included, and calls DomainManager.dismiss for that test's
     * player.
     */
    @AfterEach
    void closeTheDomain() {
        DomainManager.dismiss(game.player());
    }

    /**
     * inflate(40) widens the player's box by 40 blocks on every side; getBoolean gives false for
     * stands without the flag, so only the domain's doors are returned.
     */
    private static List<ArmorStand> doors(GameFixture game) {
        return game.player().serverLevel().getEntitiesOfClass(ArmorStand.class, game.player().getBoundingBox().inflate(40),
                s -> s.getPersistentData().getBoolean("JeremisRestlessDomainDoor"));
    }

    @Test
    void feverBuiltInCombatPaysForTheFeverRoll() {
        game = new GameFixture();
        ManasSkillInstance gambler = learn(game.player(), ModSkills.RESTLESS_GAMBLER);
        magicule(game.player(), 100_000);
        // The golem stands 3 blocks ahead and is the target for the hits that build Fever.
        Kit.spawn(game, EntityType.IRON_GOLEM, 0, 3);
        // With 0 Fever, mode 0 needs 10 and mode 3 needs 100, and both casts are refused.
        assertTrue(game.shown(GAMBLER + 0).contains("Need 10 Fever (0/10)"));
        assertTrue(game.shown(GAMBLER + 3).contains("Need 100 Fever (0/100)"));
        game.act("entities");
        // Four hits, each followed by 10 ticks; the 12 checked below is 4 hits at 3 Fever each.
        for (int i = 0; i < 4; i++) game.shown("attack 0", "tick 10");
        assertEquals(12, RestlessGamblerSkill.getFever(gambler), "3 Fever per hit dealt");
        String shown = game.shown(GAMBLER + 0);
        Matcher roll = Pattern.compile("Rolled (\\d+): (.+)").matcher(shown);
        assertTrue(roll.find(), shown);
        int n = Integer.parseInt(roll.group(1));
        // Roll bands: 20 or less is Bad Luck, 21 to 60 Small Win, 61 to 90 Big Win, 91 and up
        // Jackpot Chance; for example a roll of 75 is a Big Win.
        assertEquals(n <= 20 ? "Bad Luck" : n < 61 ? "Small Win" : n < 91 ? "Big Win" : "Jackpot Chance", roll.group(2));
        // From 12 Fever the roll costs 10, leaving 2; Bad Luck adds 4 to give 6, Jackpot Chance
        // adds 50 to give 52, and the two wins leave 2.
        assertEquals(n <= 20 ? 6 : n < 91 ? 2 : 52, RestlessGamblerSkill.getFever(gambler), "10 paid; Bad Luck hurts (+4), Jackpot Chance +50");
    }

    @Test
    void idleDeathGambleRefusesDeathWithAJackpotAndUnkillableFever() {
        game = new GameFixture();
        ServerPlayer player = game.player();
        ManasSkillInstance gambler = learn(player, ModSkills.RESTLESS_GAMBLER);
        IronGolem boss = Kit.spawn(game, EntityType.IRON_GOLEM, 0, 3);
        game.act("/gamerule HakariSong true");
        // Exactly the 100 Fever that mode 3 asks for, which opening spends down to 0.
        gambler.getOrCreateTag().putInt(RestlessGamblerSkill.TAG_FEVER, 100);
        BlockPos floor = player.blockPosition().below();
        // The block under the player is recorded so the test can later confirm that the domain
        // shell gives the original ground back.
        Block ground = player.level().getBlockState(floor).getBlock();
        String open = game.shown(GAMBLER + 3);
        assertTrue(open.contains("[title] §6§lIDLE DEATH GAMBLE") && open.contains("Private Pure Love Train opens."), open);
        assertEquals(0, RestlessGamblerSkill.getFever(gambler));
        // The door stand stores its lower door block as a packed long under DoorLower; BlockPos.of
        // unpacks it.
        BlockPos door = BlockPos.of(doors(game).getFirst().getPersistentData().getLong("DoorLower"));
        assertEquals(Blocks.DARK_OAK_DOOR, player.level().getBlockState(door).getBlock());
        assertEquals(ModBlocks.IDLE_DEATH_GAMBLE_INNER.get(), player.level().getBlockState(floor).getBlock(), "the domain shell is built");

        // during returns the messages produced while the lambda runs; 1000 damage would kill the
        // player, so only the jackpot keeps them alive.
        String jackpot = game.during(() -> player.hurt(player.damageSources().mobAttack(boss), 1000));
        assertTrue(jackpot.contains("[title] §6§lJACKPOT!") && jackpot.contains("Death has to wait its turn."), jackpot);
        assertEquals(1, player.getHealth(), 0.01);
        assertTrue(player.hasEffect(ModEffects.JACKPOT));
        assertTrue(doors(game).isEmpty() && player.level().getBlockState(door).isAir(), "the doors are taken away");
        assertEquals(ground, player.level().getBlockState(floor).getBlock(), "and the shell");
        // Twenty ticks later health must be above 10, so the effect heals quickly.
        game.act("tick 20");
        assertTrue(player.getHealth() > 10, "Unkillable Fever heals");

        // Killing the golem while the effect is active meets the second condition that the obtain
        // report lists.
        boss.hurt(player.damageSources().playerAttack(player), 1000);
        String report = game.shown("/jeremistensura obtain restless_gambler");
        assertTrue(report.contains("✔ A fatal blow survived inside Idle Death Gamble") && report.contains("✔ A boss defeated during Unkillable Fever"), report);
        // After 2400 ticks, which is two minutes, the effect has ended and Fever is still 0.
        game.act("tick 2400");
        assertFalse(player.hasEffect(ModEffects.JACKPOT));
        assertEquals(0, RestlessGamblerSkill.getFever(gambler));
    }

    @Test
    void openingEveryDoorForcesTheJackpot() {
        game = new GameFixture();
        ManasSkillInstance gambler = learn(game.player(), ModSkills.RESTLESS_GAMBLER);
        gambler.getOrCreateTag().putInt(RestlessGamblerSkill.TAG_FEVER, 100);
        game.act(GAMBLER + 3);
        List<ArmorStand> doors = doors(game);
        // The domain places five doors, and interacting with each one removes it.
        assertEquals(5, doors.size());
        for (ArmorStand door : doors) game.player().interactOn(door, InteractionHand.MAIN_HAND);
        assertTrue(doors(game).isEmpty());
        // With no fatal hit involved, 400 ticks after the last door the jackpot title appears.
        assertTrue(game.shown("tick 400").contains("[title] §6§lJACKPOT!"));
        assertTrue(game.player().hasEffect(ModEffects.JACKPOT));
    }

    @Test
    void jackpotFeverBindsAVowAgainstDeathAndOpensTheWiderDomain() {
        game = new GameFixture();
        ServerPlayer player = game.player();
        ManasSkillInstance fever = learn(player, ModSkills.JACKPOT_FEVER_LORD_OF_FORTUNE);
        magicule(player, 1_000_000);
        // At 0 Fever, mode 0 of the Ultimate needs 20, and mode 2 is refused while the player is
        // at full health.
        assertTrue(game.shown("skill jeremis_tensura:jackpot_fever_lord_of_fortune 0").contains("Need 20 Fever (0/20)"));
        assertTrue(game.shown("skill jeremis_tensura:jackpot_fever_lord_of_fortune 2").contains("[action bar] Last-Second Binding Vow requires you to be below 15% HP."));
        fever.getOrCreateTag().putInt(RestlessGamblerSkill.TAG_FEVER, 60);
        // The fatal hit triggers the vow, leaving 1 HP and raising Fever from 60 to 100.
        player.hurt(player.damageSources().magic(), 1000);
        assertEquals(1, player.getHealth(), 0.01, "the Last-Second Binding Vow");
        assertEquals(100, RestlessGamblerSkill.getFever(fever), "+50 Fever");
        fever.setCoolDowns(0); // the vow's price may be a random mode's cooldown

        String open = game.shown("skill jeremis_tensura:jackpot_fever_lord_of_fortune 1");
        assertTrue(open.contains("IDLE DEATH GAMBLE EX"), open);
        // Clears the hurt-immunity window left by the previous hit, so the second 1000 damage is
        // not ignored.
        player.invulnerableTime = 0;
        player.hurt(player.damageSources().magic(), 1000);
        // Amplifier 1 marks the jackpot from the wider EX domain; the Restless Gambler tests only
        // check that the effect is present.
        assertTrue(player.hasEffect(ModEffects.JACKPOT) && player.getEffect(ModEffects.JACKPOT).getAmplifier() == 1);
    }
}
