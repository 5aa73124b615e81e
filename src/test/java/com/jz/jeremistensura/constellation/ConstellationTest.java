/*
 * JUnit tests drive a fresh GameFixture world through chat commands and check both the text shown
 * to players and the state it leaves behind, such as EP, Probability, health, effects, skills and
 * game mode. Each test assigns its own fixture, usually through sponsor, which gives the player a
 * Giant Story, Water Blade and a chosen EP, and through bind, which makes a new player join and
 * contracts them. The EP constants are the levels the tests pair with the Historical, Narrative
 * and Mythical grades; tests move the sponsor's EP with setEp to cross grade gates between
 * commands. Time is advanced with tick commands to check expiries and cooldowns.
 */
package com.jz.jeremistensura.constellation;

import static com.jz.jeremistensura.GameFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.config.ConstellationItemWhitelist;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.scenario.ScenarioManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.stream.IntStream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

/** Player Constellations: grades, contracts, the console, interventions, projections and observation. */
class ConstellationTest {
    /**
     * EP levels used to put the sponsor at Historical, Narrative and Mythical grade.
     */
    static final double HISTORICAL = 6e6, NARRATIVE = 1.2e7, MYTHICAL = 3e7;
    /**
     * J is the mod's command prefix and BOB the prefix for incarnation subcommands aimed at Bob;
     * ULTIMATE is an Ultimate skill id used where a test needs one to be blocked or granted
     * temporarily.
     */
    static final String J = "/jeremistensura ", BOB = J + "incarnation Bob ", ULTIMATE = "jeremis_tensura:the_world_over_heaven_king_of_temporal_dominion";

    GameFixture game;

    ServerPlayer dev() { return game.player(); }
    /**
     * Looks Bob up by name on each call, so the test always gets the current player instance.
     */
    ServerPlayer bob() { return game.player("Bob"); }
    /**
     * EP is read from the Tensura existence storage, the same value setEp changes.
     */
    static double ep(ServerPlayer player) { return TensuraStorages.getExistenceFrom(player).getEP(); }

    /** A world in the Paid Service whose player has a Giant Story, Water Blade and the given EP. */
    static GameFixture sponsor(double ep, String... name) {
        // A vessel stays bound to its controller's UUID for the JVM's life: a test that manifests one plays under its own name.
        GameFixture game = paidWorld(name.length == 0 ? "Dev" : name[0]);
        // The Giant Story is granted by the fixture player's profile name, so sponsor works for
        // any name it is given.
        game.act(J + "admin story giantstory grant " + game.player().getGameProfile().getName() + " jeremis_tensura:reader_of_ruin");
        setEp(game.player(), ep);
        learn(game.player(), "tensura:water_blade");
        return game;
    }

    /** A new player joins and the sponsor binds them by contract, bestowing Water Blade; returns what the sponsor saw. */
    static String bind(GameFixture game, String name) {
        // The contract uses an exact namespaced id, which contracts require, as the contract test
        // shows.
        game.act("join " + name);
        return game.shown(J + "contract " + name + " tensura:water_blade");
    }

    @Test
    void gradeRisesWithEpAndAGiantStoryAndIsKeptAfterSpending() {
        game = paidWorld();
        setEp(dev(), MYTHICAL);
        saw(game.shown(J + "constellation status"), "Unlocked grade: None | Displayed grade: None");
        String shown = game.shown(J + "admin story giantstory grant Dev jeremis_tensura:reader_of_ruin", J + "constellation status");
        saw(shown, "You have ascended as a Mythical-grade Constellation.", "Incarnations: 0/10 | Chosen: none");
        setEp(dev(), 1e6);
        saw(game.shown(J + "constellation status"), "Unlocked grade: None | Displayed grade: Mythical-grade");
    }

    @Test
    void tenStoriesWithTwoHighOnesAlsoQualifyAndNpcIncarnationsNeedMoreEp() {
        game = paidWorld();
        game.act(J + "admin offer witch Dev");
        game.act(J + "sponsor offers accept witch_who_consumed_half_the_world");
        setEp(dev(), 6e6);
        for (String story : new String[] {"beaten_by_a_dwarf", "survivor_of_the_first_scenario", "the_first_kill", "the_one_who_endured", "domain_breaker",
                "hunter_of_giants", "protector_of_the_weak", "scenario_conqueror", "the_last_one_standing"})
            game.act(J + "admin story complete Dev jeremis_tensura:" + story);
        saw(game.shown(J + "constellation status"), "Unlocked grade: None");
        game.act(J + "admin story complete Dev jeremis_tensura:the_one_who_reads");
        saw(game.shown(J + "constellation status"), "Unlocked grade: None");
        setEp(dev(), 8e6);
        saw(game.shown(J + "constellation status"), "Displayed grade: Historical-grade");
    }

    @Test
    void contractsBindIncarnationsWithinTheirRules() {
        game = sponsor(HISTORICAL);
        game.act("join Bob");
        learn(dev(), "tensura:berserk");
        String shown = game.shown(J + "contract Bob water_blade", J + "contract self tensura:water_blade", J + "contract Bob tensura:great_sage",
                J + "contract Bob tensura:berserk", J + "contract self jeremis_tensura:regressor");
        saw(shown, "All player contracts require an exact namespaced ability ID", "Only the Regressor contract can be formed with yourself.");
        saw(shown, "You can only bestow an eligible ability you own", "The Regressor contract requires The Oldest Dream.");
        setEp(dev(), 100_000);
        // Water Blade costs 250,000 EP, so 100,000 is refused, and after binding the sponsor's EP
        // drops by exactly that amount.
        saw(game.shown(J + "contract Bob tensura:water_blade"), "Bestowing tensura:water_blade costs 250000 EP.");
        setEp(dev(), HISTORICAL);
        saw(game.shown(J + "contract Bob tensura:water_blade"), "Contract bound with Bob: bestowed tensura:water_blade.");
        assertTrue(has(bob(), "tensura:water_blade") && !has(bob(), "tensura:berserk"));
        assertEquals(HISTORICAL - 250_000, ep(dev()), 1);
        bind(game, "Cat");
        bind(game, "Dan");
        // A Historical sponsor is capped at 3 Incarnations: Bob, Cat and Dan fill the roster, so
        // Eve is refused.
        assertTrue(bind(game, "Eve").contains("Your grade allows at most 3 Incarnations."));
        saw(game.shown(J + "constellation status"), "Incarnations: 3/3");
        game.act("join Fay");
        learn(game.player("Fay"), "tensura:water_blade");
        setEp(game.player("Fay"), HISTORICAL);
        game.act(J + "admin story giantstory grant Fay jeremis_tensura:reader_of_ruin");
        // Fay qualifies as a sponsor in every other way, so the only refusal left is that Bob
        // already has a permanent Sponsor.
        assertTrue(game.actAs("Fay", J + "contract Bob tensura:water_blade").contains("Bob already has another permanent Sponsor."));
    }

    @Test
    void regressorContractHalvesEpAndASelfContractRelinquishesTheOldestDream() {
        // 4e7 EP is halved to 2e7 by the contract with Bob and halved again to 1e7 by the self
        // contract, which is the value checked at the end.
        game = sponsor(4e7);
        learn(dev(), "jeremis_tensura:the_oldest_dream");
        game.act("join Bob");
        saw(game.shown(J + "contract Bob jeremistensura:regressor"), "Contract bound with Bob: bestowed jeremis_tensura:regressor. Half of your EP was sacrificed.");
        assertTrue(has(bob(), "jeremis_tensura:regressor") && has(dev(), "jeremis_tensura:the_oldest_dream"));
        String shown = game.shown(J + "contract self jeremis_tensura:regressor");
        saw(shown, "You sponsored yourself: bestowed jeremis_tensura:regressor. Half of your EP was sacrificed and The Oldest Dream");
        assertFalse(has(dev(), "jeremis_tensura:the_oldest_dream"));
        assertEquals(1e7, ep(dev()), 1);
    }

    @Test
    void nickIsAPermanentAliasShownToIncarnations() {
        game = sponsor(0);
        saw(game.shown(J + "nick Star Maker"), "Only Constellations can choose an alias.");
        setEp(dev(), HISTORICAL);
        // "x" is too short for the 3-32 letter rule, "Star Maker" is taken, and "Other" is refused
        // because the alias is permanent.
        String shown = game.shown(J + "nick x", J + "nick Star Maker", J + "nick Other");
        saw(shown, "Aliases use 3-32 letters", "You are now known as the Constellation 'Star Maker'.", "Your Constellation alias is permanent: Star Maker");
        bind(game, "Bob");
        saw(seen(bob()), "Star Maker has become your permanent Sponsor");
    }

    @Test
    void sameConstellationPvpRuleStopsIncarnationsHurtingEachOther() {
        game = sponsor(0);
        String rule = J + "constellation rule same_constellation_pvp";
        String shown = game.shown(rule, rule + " false");
        // The rule defaults to true, and a sponsor with 0 EP cannot change it.
        saw(shown, "same_constellation_pvp = true (default: true)", "You must be a Constellation Sponsor before changing");
        setEp(dev(), HISTORICAL);
        bind(game, "Bob");
        bind(game, "Cat");
        ServerPlayer cat = game.player("Cat");
        bob().attack(cat);
        float hurt = cat.getHealth();
        // With the rule on, Bob's attack hurts Cat; after it is switched off, the same attack
        // leaves Cat's health unchanged.
        assertTrue(hurt < cat.getMaxHealth());
        saw(game.shown(rule + " false"), "same_constellation_pvp is now false.");
        bob().attack(cat);
        assertEquals(hurt, cat.getHealth());
        saw(seen(bob()), "Your Sponsor has disabled same-constellation PvP.");
        // The sponsor is removed from the player list and 20 ticks pass, checking that the rule is
        // still read while the sponsor is offline.
        game.game.server.getPlayerList().remove(dev());
        game.actAs("Bob", "tick 20");
        bob().attack(cat);
        assertEquals(hurt, cat.getHealth(), "the rule holds while its Sponsor is offline");
    }

    @Test
    void sponsorTitlesUnlockAndDisplay() {
        game = sponsor(HISTORICAL);
        // At Historical grade only Fledgling Constellation unlocks, so setting Myth Bearer is
        // refused, setting the lower-case name works, and "title none" clears it to an empty
        // string.
        String shown = game.shown(J + "title list", J + "title set myth bearer", J + "title set fledgling constellation", J + "constellation status", J + "title none");
        saw(shown, "Sponsor title unlocked: Fledgling Constellation", "- Fledgling Constellation");
        assertFalse(shown.contains("Myth Bearer"), shown);
        saw(shown, "You have not unlocked that Sponsor title.", "Displayed title: Fledgling Constellation");
        assertTrue(shown.contains("Sponsor title display disabled.") && ConstellationData.displayedTitle(dev()).isEmpty(), shown);
        game.act(J + "title set Fledgling Constellation");
        // Once displayed, the title appears as a bracketed prefix on the sponsor's chat.
        saw(game.shown("hello"), "[Fledgling Constellation] ");
    }

    @Test
    void chosenIncarnationIsMythicalPermanentAndGetsADailyFreeIntervention() {
        game = sponsor(NARRATIVE);
        bind(game, "Bob");
        bind(game, "Cat");
        // At Narrative EP a Chosen Incarnation is refused; at Mythical the first choice sticks and
        // choosing Cat is refused as permanent.
        saw(game.shown(BOB + "chosen"), "Chosen Incarnations require Mythical-grade.");
        setEp(dev(), MYTHICAL);
        String shown = game.shown(BOB + "chosen", J + "incarnation Cat chosen", J + "constellation status");
        saw(shown, "Bob is now your permanent Chosen Incarnation.", "Your Chosen Incarnation is permanent", "Chosen: Bob");
        double before = ep(dev());
        ServerPlayer bob = bob();
        bob.setHealth(2);
        saw(game.shown(BOB + "intervene heal"), "Your free daily Chosen-Incarnation intervention was used.");
        // The first heal on the Chosen Incarnation uses the free daily intervention, so EP is
        // unchanged and Bob is fully healed; the second heal is paid in EP.
        assertEquals(before, ep(dev()));
        assertEquals(bob.getMaxHealth(), bob.getHealth());
        saw(seen(bob), "✦ [CHOSEN INCARNATION] Dev intervened and restored 100%");
        game.act(BOB + "intervene heal");
        assertTrue(ep(dev()) < before);
    }

    @Test
    void contractEndsFromTheSponsorOrAnAdministrator() {
        game = sponsor(HISTORICAL);
        bind(game, "Bob");
        bind(game, "Cat");
        String shown = game.shown(BOB + "contract end", BOB + "contract end");
        // Ending the contract takes back the bestowed Water Blade, and a second end fails because
        // Bob is no longer an Incarnation.
        saw(shown, "You ended your contract with Bob", "That player is not your permanent incarnation.");
        assertFalse(has(bob(), "tensura:water_blade"));
        // Bob cannot use the admin remove command, so none of his reply lines report a removal.
        assertTrue(game.actAs("Bob", J + "admin contract remove Cat").stream().noneMatch(l -> l.contains("Removed")));
        shown = game.shown(J + "admin contract remove Cat", J + "admin contract remove Bob", J + "constellation status");
        saw(shown, "Removed Cat's permanent Sponsor contract.", "Bob has no permanent player-Sponsor contract.");
        // After both contracts are gone the roster reads 0 of the Historical cap of 3, and Cat has
        // lost Water Blade.
        assertTrue(shown.contains("Incarnations: 0/3") && !has(game.player("Cat"), "tensura:water_blade"), shown);
    }

    @Test
    void projectionIsAWeakerVesselBesideTheIncarnationWithoutForbiddenUltimates() {
        game = sponsor(HISTORICAL);
        bind(game, "Bob");
        learn(dev(), ULTIMATE);
        // Bob is moved far away so the projection's move to his side and the return trip can both
        // be measured by distance.
        bob().teleportTo(100, 64, 100);
        ServerPlayer dev = dev();
        float health = dev.getMaxHealth();
        String shown = game.shown(BOB + "project", BOB + "project", "skill " + ULTIMATE);
        saw(shown, "You projected beside Bob at 20% of your strength for 3 minutes.", "You are already projecting.", "Your projection cannot use that Ultimate.");
        // The projection sets the sponsor's max health to 20% of its own; a second projection and
        // using the Ultimate are both refused.
        assertEquals(health * 0.2F, dev.getMaxHealth(), 0.01);
        assertTrue(dev.distanceTo(bob()) < 3);
        saw(game.shown(J + "projection return"), "Your projection ended; you returned safely.");
        // Returning restores the full max health and puts the sponsor back more than 100 blocks
        // from Bob.
        assertEquals(health, dev.getMaxHealth());
        assertTrue(dev.distanceTo(bob()) > 100);
        saw(game.shown(J + "projection return"), "You have no active projection.");
    }

    @Test
    void manifestationSpendsProbabilityAndDispersesOnReturn() {
        // Uses its own player name because of the vessel binding noted in sponsor.
        game = sponsor(NARRATIVE, "Pia");
        bind(game, "Bob");
        saw(game.shown(BOB + "manifest"), "A manifestation costs 20000 Probability.");
        ConstellationData.setProbability(dev(), 25_000);
        String shown = game.shown(BOB + "manifest", "entities");
        saw(shown, "Your projection manifested beside Bob for 3 minutes.", "Pia's Projection (jeremis_tensura:constellation_manifestation)");
        // A manifestation costs 20,000 Probability, so 25,000 leaves 5,000, and the manifestation
        // shows up as a named entity until the return disperses it.
        assertEquals(5_000, ConstellationData.probability(dev()), 1);
        shown = game.shown(J + "projection return", "entities");
        assertTrue(shown.contains("Your manifested projection dispersed.") && !shown.contains("Pia's Projection"), shown);
    }

    @Test
    void spectatingAnIncarnationLastsThirtySecondsOrUntilReturn() {
        game = sponsor(HISTORICAL);
        bind(game, "Bob");
        // Observation is refused at Historical grade and costs 50,000 EP at Narrative.
        saw(game.shown(BOB + "spectate"), "Remote observation requires Narrative-grade.");
        setEp(dev(), NARRATIVE);
        String shown = game.shown(BOB + "spectate", J + "observation return", J + "observation return");
        saw(shown, "Observing Bob for up to 30 seconds.", "Your remote observation ended.", "You are not remotely observing an incarnation.");
        assertEquals(NARRATIVE - 50_000, ep(dev()), 1);
        game.act(BOB + "spectate");
        assertEquals(GameType.SPECTATOR, dev().gameMode.getGameModeForPlayer());
        // Observation lasts 600 ticks: after 590 it is still running and 20 more ticks end it,
        // putting the sponsor back in survival.
        assertFalse(game.shown("tick 590").contains("Your remote observation ended."));
        saw(game.shown("tick 20"), "Your remote observation ended.");
        assertEquals(GameType.SURVIVAL, dev().gameMode.getGameModeForPlayer());
    }

    @Test
    void recallAndPrivateDomainAreMythicalInterventions() {
        game = sponsor(NARRATIVE);
        bind(game, "Bob");
        bind(game, "Cat");
        bob().teleportTo(500, 64, 500);
        saw(game.shown(BOB + "recall"), "That intervention requires Mythical-grade.");
        setEp(dev(), MYTHICAL);
        // Recall is refused at Narrative grade; at Mythical its Probability quote is 251, and the
        // EP-paid recall moves the sponsor to within one block of Bob.
        saw(game.shown(BOB + "recall probability"), "This intervention costs 251 Probability.");
        saw(game.shown(BOB + "recall"), "Intervention completed for Bob.");
        assertTrue(dev().distanceTo(bob()) < 1);
        // Cat is moved away from Bob and the sponsor so the domain's Damage Resistance reaches Bob
        // and not Cat.
        game.player("Cat").teleportTo(100, 64, 0);
        String shown = game.shown(BOB + "domain", BOB + "domain");
        saw(shown, "Dev has manifested a private Sponsor Domain.", "Your private Sponsor Domain is already active.");
        assertTrue(bob().hasEffect(MobEffects.DAMAGE_RESISTANCE) && !game.player("Cat").hasEffect(MobEffects.DAMAGE_RESISTANCE));
        // The domain fades within 6000 ticks.
        saw(game.shown("tick 6000"), "Your private Sponsor Domain has faded.");
    }

    @Test
    void interventionsNeedTheirGradeAndArePaidInScaledEpOrProbability() {
        game = sponsor(HISTORICAL);
        bind(game, "Bob");
        ServerPlayer bob = bob();
        bob.setHealth(1);
        double before = ep(dev());
        String shown = game.shown(BOB + "intervene heal", BOB + "intervene teleport", BOB + "intervene barrier probability");
        // Heal restores a quarter of max health on top of Bob's 1 health.
        assertEquals(1 + bob.getMaxHealth() * 0.25F, bob.getHealth(), 0.01);
        // The charge is ceil(50,000 × (1 + 2000 / 5e6)), about 50,020 EP, checked to within 1.
        assertEquals(before - Math.ceil(50_000 * (1 + 2000 / 5e6)), ep(dev()), 1);
        saw(shown, "That intervention requires Narrative-grade.", "This intervention costs 76 Probability.");
        ConstellationData.setProbability(dev(), 100);
        game.act(BOB + "intervene barrier probability");
        assertTrue(bob.hasEffect(MobEffects.ABSORPTION));
        // The barrier quoted at 76 Probability leaves 24 of the 100 given.
        assertEquals(24, ConstellationData.probability(dev()), 0.01);
        TensuraStorages.getExistenceFrom(bob).setMagicule(0);
        game.act(BOB + "intervene mp");
        // With magicules emptied, the mp intervention restores a quarter of Bob's max.
        assertEquals(EnergyHelper.getMaxMagicule(bob) * 0.25, magicule(bob), 0.01);
        setEp(dev(), NARRATIVE);
        double x = bob.getX(), z = bob.getZ();
        game.act(BOB + "intervene teleport");
        // At Narrative grade the teleport moves Bob exactly 20 blocks horizontally.
        assertEquals(20, Math.hypot(bob.getX() - x, bob.getZ() - z), 0.01);
        // The Demon King's decree cancels the teleport, and the sponsor is told.
        bob.getPersistentData().putInt("JeremisReturnerDecree", 1);
        // The decree marker together with an expiry 300 game ticks ahead makes the next teleport
        // fail and the sponsor is told so.
        bob.getPersistentData().putLong("JeremisReturnerDecreeUntil", bob.level().getGameTime() + 300);
        saw(game.shown(BOB + "intervene teleport"), "The incarnation's teleport was refused.");
        bob.getPersistentData().remove("JeremisReturnerDecree");
        setEp(dev(), 1000);
        // At 1000 EP the buff is refused with a quote of 75,030 EP.
        saw(game.shown(BOB + "intervene buff"), "This intervention costs 75030 EP");
    }

    @Test
    void cooldownResetsAndTemporaryAbilities() {
        game = sponsor(NARRATIVE);
        bind(game, "Bob");
        ServerPlayer bob = bob();
        ManasSkillInstance blade = skill(bob, "tensura:water_blade");
        blade.setCoolDown(100, 0);
        String shown = game.shown(BOB + "intervene cooldown", BOB + "intervene cooldown \"tensura:water_blade\"");
        // The two cooldown commands leave the blade off cooldown, and one of them answers that Bob
        // lacks the selected ability.
        assertTrue(shown.contains("That incarnation does not possess the selected ability.") && !blade.onCoolDown(0), shown);
        for (String id : new String[] {"tensura:water_attack_resistance", "tensura:water_attack_nullification", ULTIMATE}) learn(dev(), id);
        shown = game.shown(BOB + "intervene resistance \"tensura:water_blade\"", BOB + "intervene resistance \"tensura:water_attack_resistance\"",
                BOB + "intervene nullification \"tensura:water_attack_nullification\"", BOB + "intervene ability \"" + ULTIMATE + "\" 30",
                BOB + "intervene ability \"tensura:predator\" 30");
        saw(shown, "Select a Resistance owned by you.");
        // Water Blade is not a Resistance and is refused; the Resistance grant expires after about
        // 12,000 ticks.
        assertEquals(12_000, skill(bob, "tensura:water_attack_resistance").getRemoveTime(), 20);
        saw(shown, "That intervention requires Mythical-grade.", "Temporary Ultimate Skills require Mythical-grade.", "You cannot temporarily grant that ability.");
        double before = ep(dev());
        // Repeating the Resistance grant fails, and the unchanged EP shows a failed grant is not
        // charged.
        saw(game.shown(BOB + "intervene resistance \"tensura:water_attack_resistance\""), "The temporary ability could not be granted.");
        assertEquals(before, ep(dev()), "a grant that fails costs nothing");
        setEp(dev(), MYTHICAL);
        // At Mythical the temporary Ultimate is still refused until Bob is made the Chosen
        // Incarnation.
        saw(game.shown(BOB + "intervene ability \"" + ULTIMATE + "\" 30"), "may only be granted to your Chosen Incarnation.");
        game.act(BOB + "chosen");
        game.act(BOB + "intervene resistance \"tensura:water_attack_resistance\"");
        saw(game.shown(BOB + "intervene heal"), "Your free daily Chosen-Incarnation intervention was used.");
        saw(game.shown(BOB + "intervene ability \"" + ULTIMATE + "\" 30"), "Intervention completed for Bob.");
        // The Ultimate granted with argument 30 expires after about 6,000 ticks.
        assertEquals(6_000, skill(bob, ULTIMATE).getRemoveTime(), 20);
        blade.setCoolDown(100, 0);
        // Run with no ability named, the cooldown intervention still clears the blade's fresh
        // cooldown.
        game.act(BOB + "intervene cooldown");
        assertFalse(blade.onCoolDown(0));
    }

    @Test
    void sendItemGivesPartOfTheHeldStackWithinTheWhitelist() {
        game = sponsor(HISTORICAL);
        bind(game, "Bob");
        // Turns off allow_all and limits the whitelist to eggs, then reloads the config so the
        // change takes effect.
        editConfig(ConstellationItemWhitelist.FILE_NAME, text -> text.replace("allow_all = true", "allow_all = false").replace("items = []", "items = [\"minecraft:egg\"]"),
                ConstellationItemWhitelist::load, () -> {
            game.act(J + "admin config reload");
            dev().setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.CHICKEN, 3));
            saw(game.shown(BOB + "intervene senditem 3"), "minecraft:chicken is not allowed by config/constellation_item_whitelist.toml");
            dev().setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.EGG, 3));
            // Four from a stack of three is refused; two are sent, leaving one in the sponsor's
            // hand.
            saw(game.shown(BOB + "intervene senditem 4", BOB + "intervene senditem 2"), "Hold enough of the item you want to send.");
            saw(seen(bob()), "intervened and sent you 2× Egg.");
            assertEquals(1, dev().getMainHandItem().getCount());
            var inventory = bob().getInventory();
            // Counts eggs across all of Bob's inventory slots, so the check passes however the two
            // eggs were stacked.
            assertEquals(2, IntStream.range(0, inventory.getContainerSize()).filter(i -> inventory.getItem(i).is(Items.EGG)).map(i -> inventory.getItem(i).getCount()).sum());
        });
    }

    @Test
    void deathNegationSavesTheIncarnationOnce() {
        game = sponsor(MYTHICAL);
        bind(game, "Bob");
        // Only one unused death negation can be queued at a time.
        saw(game.shown(BOB + "intervene death", BOB + "intervene death"), "That incarnation already has an unused death-negation intervention.");
        ServerPlayer bob = bob();
        bob.hurt(bob.damageSources().magic(), 1000);
        assertTrue(bob.isAlive() && seen(bob).contains("Your Sponsor's intervention negated death."));
        // The first lethal hit leaves Bob alive at half max health; after 20 ticks a second lethal
        // hit kills him, so the negation is used up.
        assertEquals(bob.getMaxHealth() / 2, bob.getHealth(), 0.01);
        game.act("tick 20");
        bob.hurt(bob.damageSources().magic(), 1000);
        assertFalse(bob.isAlive());
    }

    @Test
    void messagesReactionsAndRewards() {
        game = sponsor(HISTORICAL);
        bind(game, "Bob");
        ServerPlayer bob = bob();
        String shown = game.shown(BOB + "message Hold the line", BOB + "react impressed", BOB + "react amused", BOB + "react reward 100000", BOB + "react reward 100000000");
        // At Historical a custom message is refused, the reaction after "impressed" hits a
        // 299-second cooldown, and a 100,000,000 EP reward cannot be paid.
        saw(shown, "Custom constellation messages require Narrative-grade.", "Constellation message cooldown: 299s remaining.");
        saw(shown, "You cannot afford that EP reaction reward.");
        assertTrue(seen(bob).contains("Dev is impressed by your story.") && !seen(bob).contains("amused"), seen(bob));
        saw(seen(bob), "Dev rewarded you with 100000 EP.");
        // The 100,000 EP reward gives exactly 10 Faith through recordRewardedEp.
        assertEquals(10, ConstellationData.faith(dev()), 0.01);
        setEp(dev(), NARRATIVE);
        game.act("tick 1200");
        // After moving to Narrative and 1200 ticks, a 161-character message is refused, "Hold the
        // line" is sent, and the next reaction hits a 59-second cooldown.
        shown = game.shown(BOB + "message " + "x".repeat(161), BOB + "message Hold the line", BOB + "react furious");
        saw(shown, "Messages must contain 1-160 safe characters.", "Constellation message cooldown: 59s remaining.");
        saw(seen(bob), "[Dev] Hold the line");
    }

    @Test
    void questBuilderIssuesListsAndCancelsScenarios() {
        game = sponsor(HISTORICAL);
        game.act("join Cat");
        // Cat joined without a contract, so the quest builder refuses him.
        saw(game.shown(J + "incarnation Cat quest create"), "That player is not your incarnation.");
        bind(game, "Bob");
        String shown = game.shown(BOB + "quest create", "click 5", BOB + "quest list");
        saw(shown, "[screen] Quest Builder - Bob", "Offered Dev's Hunt Scenario to Bob.");
        // The scenario's short id is read from Bob's scenarios so the list, accept and cancel
        // commands can name it.
        String id = ScenarioManager.scenarios(bob()).get(0).shortId();
        assertTrue(shown.contains("[OFFERED] " + id + " Dev's Hunt Scenario"), shown);
        assertTrue(game.actAs("Bob", J + "scenario accept " + id).contains("Scenario accepted: Dev's Hunt Scenario. Defeat 1 hostile creatures."));
        shown = game.shown(BOB + "quest cancel " + id, BOB + "quest cancel " + id);
        saw(shown, "Cancelled Dev's Hunt Scenario.");
        // Cancelling twice shows the scenario is no longer open after the first cancel.
        assertTrue(shown.contains("You have no open scenario '" + id + "' for that player."), shown);
        saw(seen(bob()), "Your Sponsor cancelled Dev's Hunt Scenario.");
    }

    @Test
    void uniqueSkillsAreBestowedOnNpcIncarnationsWithinTheirLimits() {
        game = sponsor(HISTORICAL);
        // Spawns two NPC Incarnations at different distances so the nearest and furthest selectors
        // pick different ones.
        game.act("use jeremis_tensura:moonwisp_spawn_egg 3 63 0");
        game.act("use jeremis_tensura:ironfern_spawn_egg 9 63 0");
        for (String id : new String[] {"tensura:berserk", "tensura:great_sage", "tensura:survivor"}) learn(dev(), id);
        String near = J + "incarnation npc bestow_unique @e[type=jeremis_tensura:npc_incarnation,limit=1,sort=nearest] ";
        saw(game.shown(near + "\"tensura:berserk\""), "requires Narrative-grade or Myth-grade.");
        setEp(dev(), NARRATIVE);
        magicule(dev(), 1e7);
        String shown = game.shown(J + "incarnation npc bestow_unique @s \"tensura:berserk\"", near + "\"tensura:water_blade\"", near + "\"tensura:predator\"", near + "\"tensura:berserk\"");
        // At Narrative the refusals are: the sponsor is not an NPC Incarnation, Water Blade is not
        // a Unique Skill, Predator is not owned, and the 100,000 Probability cost cannot be paid.
        saw(shown, "Target a living NPC Incarnation.", "That ability is not a Unique Skill.", "You can only bestow Unique Skills that you personally own");
        saw(shown, "costs 100,000 Probability.");
        ConstellationData.setProbability(dev(), 1e6);
        shown = game.shown(near + "\"tensura:berserk\"", near.replace("nearest", "furthest") + "\"tensura:berserk\"", near + "\"tensura:great_sage\"", near + "\"tensura:survivor\"");
        saw(shown, "Bestowed tensura:berserk onto NPC Incarnation Moonwisp.", "You have already bestowed tensura:berserk");
        // The second berserk bestowal is refused even on the other NPC, and Survivor is refused at
        // the cap of 2; two paid bestowals take 1e6 down to 8e5.
        saw(shown, "already carries the maximum of 2 bestowed Unique Skills.");
        assertEquals(8e5, ConstellationData.probability(dev()), 0.01);
        // Finds the nearer NPC within five blocks and checks it carries both bestowed skills.
        NpcIncarnationEntity npc = dev().serverLevel().getEntitiesOfClass(NpcIncarnationEntity.class, dev().getBoundingBox().inflate(5), e -> true).get(0);
        assertTrue(npc.hasBestowedUnique(ResourceLocation.parse("tensura:great_sage")) && has(npc, "tensura:berserk"));
    }

    @Test
    void constellationConsoleManagesIncarnations() {
        game = sponsor(HISTORICAL);
        bind(game, "Bob");
        // The bare command prefix opens the console screen that the click commands then use.
        game.act(J.trim());
        String shown = game.shown("click 3", "click 1", "click 3");
        saw(shown, "Player Constellation Console", "Historical-grade • 1 Incarnation(s)");
        // After these clicks the status shows the sponsor's grade and roster size, and
        // same-constellation PvP is switched off.
        assertTrue(shown.contains("Same-Constellation PvP: OFF") && !ConstellationRules.sameConstellationPvp(dev()), shown);
        shown = game.shown("click 4", "click 5", "click 0");
        saw(shown, "[screen] Bob", "[screen] End Contract?", "You ended your contract with Bob");
        // After the end-contract confirmation, the last console screen no longer lists Bob.
        assertFalse(shown.substring(shown.lastIndexOf("[screen] Player Constellation")).contains("Bob"), shown);
    }
}
