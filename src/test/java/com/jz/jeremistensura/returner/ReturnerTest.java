/*
 * Tests the Returner skill from its offer through the Otherworld campaign to the return and its
 * seals. hero() builds a Paid Service world whose player has accepted the journey, holds 2,000,000
 * EP and keeps only Returner and Survivor. Tests use skill modes through KEY plus a number and
 * admin subcommands through ADMIN, and dim reports where the player is. Config tests pass
 * editConfig the file name, a text transform, ReturnerConfig::reload and a body that runs after
 * the admin reload. Several tests depend on the default values that the transforms replace, such
 * as hold_seconds = 5 and seal_count = 20.
 */
package com.jz.jeremistensura.returner;

import static com.jz.jeremistensura.GameFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.config.ReturnerConfig;
import com.jz.jeremistensura.registry.ModBlocks;
import com.jz.jeremistensura.registry.ModItems;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.Test;

class ReturnerTest {
    /**
     * WORLD is the Otherworld dimension id, and KEY and ADMIN are command prefixes that need a
     * mode number or a subcommand appended.
     */
    static final String WORLD = "jeremis_tensura:returner_world", KEY = "skill jeremis_tensura:returner ", ADMIN = "/jeremistensura admin returner ";

    /**
     * Magicule is set after the EP so that it fills the maximum the new EP yields; reading the
     * maximum first would fill the old one.
     */
    static void energy(ServerPlayer p, double ep) {
        EnergyHelper.setBaseMaxEP(p, ep);
        TensuraStorages.getExistenceFrom(p).setMagicule(EnergyHelper.getMaxMagicule(p));
    }

    /**
     * Returns the dimension id as text, for example "minecraft:overworld".
     */
    static String dim(ServerPlayer p) { return p.level().dimension().location().toString(); }

    /** Paid Service (its first scenario cleared by a kill), 2M EP, Returner accepted and the first Divine Gift (Survivor) chosen. */
    static GameFixture hero() {
        GameFixture g = paidWorld();
        // The daemon takes 1000 damage from the player's own attack, so the kill counts as the
        // player's.
        daemon(g.player(), 3).hurt(g.player().damageSources().playerAttack(g.player()), 1000);
        energy(g.player(), 2_000_000);
        learn(g.player(), ModSkills.RETURNER);
        // After twenty ticks the offer shows: slot 1 accepts the journey and slot 0 takes the
        // first gift.
        g.shown("tick 20", "click 1", "click 0");
        // The random parting gift is set aside so that no death-defying Unique changes the outcomes.
        var skills = SkillAPI.getSkillsFrom(g.player());
        // matches() compares the whole path, so only skills whose path is exactly returner or
        // survivor are kept, in any namespace.
        skills.getLearnedSkills().stream().filter(i -> !i.getSkillId().getPath().matches("returner|survivor")).forEach(i -> skills.forgetSkill(i.getSkillId()));
        return g;
    }

    @Test
    void returnerWaitsForThePaidServiceThenAcceptingSummonsTheHeroIntoACellAndTheGiftFreesTime() {
        GameFixture g = new GameFixture();
        g.act("tick 3");
        // Learning Returner before the Paid Service leaves it dormant, and its modes say so.
        assertTrue(g.during(() -> learn(g.player(), ModSkills.RETURNER)).contains("Returner lies dormant. Its choice opens when the Paid Service begins."));
        assertTrue(g.shown(KEY + 0).contains("Returner lies dormant until the Paid Service begins."));
        String offer = g.shown("/jeremistensura admin StartPaidService", "tick 20");
        assertTrue(offer.contains("[Hidden Scenario] Another world calls for a Hero.") && offer.contains("Accept the Journey"), offer);
        // An egg in the inventory lets the test see that accepting erases the inventory.
        g.player().getInventory().add(new ItemStack(Items.EGG));
        String accepted = g.shown("click 1");
        assertTrue(accepted.contains("You were summoned as a Hero into the Ashen World.") && accepted.contains("[screen] Divine Gift"), accepted);
        assertEquals(WORLD, dim(g.player()));
        assertTrue(g.player().getInventory().getItem(0).isEmpty() && g.player().getInventory().getItem(1).isEmpty(), "inventory erased");
        assertTrue(g.shown("click 0").contains("Your personal time flows again."));
        assertTrue(has(g.player(), "tensura:survivor"));
        String dashboard = g.shown("/jeremistensura returner");
        // The camp objective is already ticked at the start, while the Greater Demon objective is
        // still open.
        assertTrue(dashboard.contains("Summoned Hero") && dashboard.contains("✔ Establish a camp") && dashboard.contains("✘ Defeat a Greater Demon"), dashboard);
    }

    @Test
    void aHeroWhoHoldsEveryDivineGiftAlreadyHasTimeFreedAtOnce() {
        GameFixture g = paidWorld();
        // Holding the whole gift pool beforehand means the gift screen is skipped, and time is
        // freed as soon as the journey is accepted.
        ReturnerConfig.divineGiftPool().forEach(id -> learn(g.player(), id));
        learn(g.player(), ModSkills.RETURNER);
        g.act("tick 20");
        assertTrue(g.shown("click 1").contains("Your personal time flows again."));
        // No slowness remains once time flows again.
        assertFalse(g.player().hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
    }

    @Test
    void decliningGrantsAStarterUniqueDropsReturnerAndIsNotOfferedAgain() {
        GameFixture g = paidWorld();
        learn(g.player(), ModSkills.RETURNER);
        g.act("tick 20");
        // Slot 2 declines the journey.
        String declined = g.shown("click 2");
        assertTrue(declined.contains("Returner's parting gift") && declined.contains("You declined the journey."), declined);
        assertFalse(has(g.player(), "jeremis_tensura:returner"));
        // After declining, forty more ticks bring no new offer.
        assertFalse(g.shown("tick 40").contains("[Hidden Scenario]"));
    }

    @Test
    void subspaceStoresTheHeldStackForMagiculesAndHandsItBack() {
        GameFixture g = hero();
        ServerPlayer p = g.player();
        p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.EGG, 5));
        // Opening the Subspace costs 5,000 magicule and shows 0 of 27 stacks used.
        double before = magicule(p);
        assertTrue(g.shown(KEY + 1).contains("0/27 stacks"));
        assertEquals(before - 5_000, magicule(p), 1);
        // Slot 0 stores the held stack of five eggs, and a second store with an empty hand asks
        // for an item.
        assertTrue(g.shown("click 0").contains("1/27 stacks"));
        assertTrue(p.getMainHandItem().isEmpty());
        assertTrue(g.shown("click 0").contains("Hold the item to store."));
        // Reopening is on cooldown, yet slot 1 on the screen already open still hands the stack
        // back into slot 0.
        assertTrue(g.shown(KEY + 1).contains("Subspace Inventory is on cooldown."));
        assertTrue(g.shown("click 1").contains("0/27 stacks"));
        assertEquals(5, p.getInventory().getItem(0).getCount());
    }

    @Test
    void theHolyWeaponIsDesignatedOnceByASneakingHeroDoublesItsBlowsAndComesBackAfterACampaignDeath() {
        GameFixture g = hero();
        ServerPlayer p = g.player();
        p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(ModItems.GASTER_BLASTER_FOCUS.get()));
        // Without sneaking, mode 2 only explains how to designate; after sneaking it designates,
        // and a third use is refused.
        assertTrue(g.shown(KEY + 2).contains("Sneak-activate to designate the Holy Weapon."));
        p.setShiftKeyDown(true);
        assertTrue(g.shown(KEY + 2).contains("Holy Weapon designated: "));
        assertTrue(g.shown(KEY + 2).contains("The Holy Weapon can be designated once, during the campaign."));
        g.act("tick 120");
        g.act("entities");
        // After 120 ticks the test takes the first living entity within 64 blocks other than the
        // player as the demon it attacks.
        LivingEntity demon = p.serverLevel().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(64), e -> e != p).get(0);
        float hp = demon.getHealth(), base = (float) p.getAttributeValue(Attributes.ATTACK_DAMAGE);
        p.attack(demon);
        // A designated Holy Weapon deals twice the attack damage, so health falls by 2 × base.
        assertEquals(hp - 2 * base, demon.getHealth(), 0.01);
        p.kill();
        g.act("tick 1");
        // The player is fetched again after the respawn. The hero is still in the Otherworld, and
        // the weapon is back in slot 0.
        ServerPlayer back = g.player();
        assertEquals(WORLD, dim(back));
        assertEquals(ModItems.GASTER_BLASTER_FOCUS.get(), back.getInventory().getItem(0).getItem());
    }

    @Test
    void returnSealsTheJourneyInTheVaultAndQuestionsBreakSealsUntilADeathRestoresThem() {
        GameFixture g = hero();
        ServerPlayer p = g.player();
        // Four million EP and the demon_lord objective unlock Return in mode 5.
        energy(p, 4_000_000);
        g.act(ADMIN + "completeobjective Dev demon_lord");
        // Releasing after 40 ticks cancels, while 100 ticks, the 5 default seconds, reach the
        // Confirm Return screen.
        assertTrue(g.shown(KEY + 5, "tick 40", "release").contains("Return cancelled."));
        assertTrue(g.shown(KEY + 5, "tick 100").contains("Confirm Return"));
        assertTrue(g.shown("click 0").contains("You returned. 20 seals bind what you became; Ask Question to break them."));
        assertEquals("minecraft:overworld", dim(p));
        // On return, max EP drops back to the EP stored as EntryEP when the journey began, and
        // Survivor is sealed away.
        double entry = ReturnerData.get(p).tag().getDouble("EntryEP");
        assertEquals(entry, EnergyHelper.getMaxEP(p), 1);
        assertFalse(has(p, "tensura:survivor"));
        daemon(p, 3);
        String asked = g.shown(KEY + 3);
        // Each seal returns 200,000 EP and one sealed ability, here Survivor.
        assertTrue(asked.contains("[System] Question to Lesser Daemon") && asked.contains("Seal 1/20 broke: 200,000 EP and 1 sealed ability returned."), asked);
        assertTrue(has(p, "tensura:survivor"));
        assertTrue(g.shown(KEY + 3).contains("Ask Question is on cooldown"));
        // Death closes all 20 seals again: Survivor is gone and max EP returns to EntryEP.
        assertTrue(g.during(p::kill).contains("All 20 seals close again."));
        assertFalse(has(g.player(), "tensura:survivor"));
        assertEquals(entry, EnergyHelper.getMaxEP(p), 1);
    }

    @Test
    void acceptingTheJourneyAbandonsMainScenarioOne() {
        GameFixture g = paidWorld();
        learn(g.player(), ModSkills.RETURNER);
        g.act("tick 20");
        g.act("click 1");
        // After 1300 ticks Main Scenario #1 has not failed, and the player is still alive.
        String later = g.shown("tick 1300");
        assertFalse(later.contains("Main Scenario #1 failed"), later);
        assertTrue(g.player().isAlive());
    }

    @Test
    void theBlessingMultipliesMasteryResistanceLearningAndRegenerationInTheOwnCell() {
        GameFixture g = hero();
        ServerPlayer p = g.player();
        // The leading newline ties the first replacement to the line that starts with
        // mastery_multiplier. Each new value differs from the default, so the results show which
        // multiplier applied.
        editConfig(ReturnerConfig.FILE_NAME, text -> text.replace("\nmastery_multiplier = 2.0", "\nmastery_multiplier = 3.0").replace("mastered_mastery_multiplier = 2.5", "mastered_mastery_multiplier = 7.0")
                .replace("resistance_learning_multiplier = 2.0", "resistance_learning_multiplier = 4.0").replace("mp_regeneration_multiplier = 1.5", "mp_regeneration_multiplier = 5.0")
                .replace("aura_regeneration_multiplier = 1.5", "aura_regeneration_multiplier = 6.0"), ReturnerConfig::reload, () -> {
            g.act("/jeremistensura admin config reload");
            g.act("tick 20");
            // In the hero's own cell the regeneration multipliers equal the configured 5 and 6.
            assertEquals(5, p.getAttributeValue(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER), 1e-9);
            assertEquals(6, p.getAttributeValue(TensuraAttributes.AURA_REGENERATION_MULTIPLIER), 1e-9);
            ManasSkillInstance blade = learn(p, "tensura:water_blade"), resistance = learn(p, "tensura:water_attack_resistance");
            blade.setMastery(0);
            blade.addMasteryPoint(p);
            resistance.setMastery(-10);
            resistance.addMasteryPoint(p);
            // With a multiplier of 3, a point from 0 gives 3; the resistance multiplier of 4 takes
            // −10 to −6.
            assertEquals(3, blade.getMastery(), 1e-9);
            assertEquals(-6, resistance.getMastery(), 1e-9);
            ManasSkillInstance returner = skill(p, ModSkills.RETURNER);
            // Once Returner is fully mastered, the mastered multiplier of 7 applies: 3 + 7 = 10.
            returner.setMastery(returner.getMaxMastery());
            blade.addMasteryPoint(p);
            assertEquals(10, blade.getMastery(), 1e-9);
            // Outside the cell the blessing no longer applies: one point adds just 1 (10 → 11),
            // and the magicule regeneration multiplier is back to 1.
            p.teleportTo(g.game.server.overworld(), 0, 80, 0, 0, 0);
            g.act("tick 20");
            blade.addMasteryPoint(p);
            assertEquals(11, blade.getMastery(), 1e-9);
            assertEquals(1, p.getAttributeValue(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER), 1e-9);
        });
    }

    @Test
    void returnCanWipeTheEnderChestAndResetToHumanAndARegressionMayCallTheHero() {
        GameFixture g = hero();
        ServerPlayer p = g.player();
        // A hidden_scenario_chance of 1.0 makes the offer certain, so the regression check below
        // does not depend on chance.
        editConfig(ReturnerConfig.FILE_NAME, text -> text.replace("preserve_ender_chest = true", "preserve_ender_chest = false").replace("reset_to_human = false", "reset_to_human = true")
                .replace("reset_ep = 1000", "reset_ep = 2500").replace("hidden_scenario_chance = 0.01", "hidden_scenario_chance = 1.0"), ReturnerConfig::reload, () -> {
            g.act("/jeremistensura admin config reload");
            p.getEnderChestInventory().setItem(0, new ItemStack(Items.EGG));
            energy(p, 4_000_000);
            g.act(ADMIN + "completeobjective Dev demon_lord");
            assertTrue(g.shown(KEY + 5, "tick 100", "click 0").contains("You returned."));
            // With preserve_ender_chest off, the egg in the ender chest is wiped; with
            // reset_to_human on, the race becomes human and max EP becomes the configured 2500.
            assertTrue(p.getEnderChestInventory().getItem(0).isEmpty());
            assertEquals("tensura:human", RaceAPI.getRaceFrom(p).getRace().orElseThrow().getRace().getRegistryName().toString());
            assertEquals(2500, EnergyHelper.getMaxEP(p), 1);

            // A separate world checks the regression: a Regressor killed by a daemon takes slot 0,
            // and twenty ticks later the Hero offer appears.
            GameFixture other = paidWorld();
            ServerPlayer q = other.player();
            learn(q, ModSkills.REGRESSOR);
            other.act("tick 3");
            q.hurt(q.damageSources().mobAttack(daemon(q, 3)), 1000);
            String regressed = other.shown("click 0", "tick 20");
            assertTrue(regressed.contains("[Hidden Scenario] Another world calls for a Hero."), regressed);
        });
    }

    @Test
    void anotherPlayerInTheCellIsSentHome() {
        GameFixture g = hero();
        ServerPlayer p = g.player();
        g.act("join Bob");
        ServerPlayer bob = g.player("Bob");
        // Bob is placed at the hero's own position inside the hero's cell.
        bob.teleportTo(p.serverLevel(), p.getX(), p.getY(), p.getZ(), 0, 0);
        assertTrue(String.join("\n", g.actAs("Bob", "tick 20")).contains("This Otherworld cell belongs to another Returner."));
        assertEquals("minecraft:overworld", dim(bob));
    }

    @Test
    void operatorsInspectAReturnersCellAndLeaveBackToWhereTheyStood() {
        GameFixture g = paidWorld();
        g.act("join Bob");
        learn(g.player("Bob"), ModSkills.RETURNER);
        g.actAs("Bob", "tick 20");
        g.actAs("Bob", "click 1");
        // Dev never accepted, so has no cell to inspect, while Bob's cell can be entered.
        assertTrue(g.shown(ADMIN + "enter Dev").contains("Dev has no Otherworld cell."));
        assertTrue(g.shown(ADMIN + "enter Bob").contains("Inspecting Bob's cell."));
        assertEquals(WORLD, dim(g.player()));
        // An inspecting operator is not sent home the way an intruder is.
        assertFalse(g.shown("tick 20").contains("belongs to another Returner"));
        assertTrue(g.shown(ADMIN + "leave").contains("Left the Otherworld cell."));
        assertEquals("minecraft:overworld", dim(g.player()));
        // Leaving puts the operator back at x 0.5, where they stood before entering.
        assertEquals(0.5, g.player().getX(), 0.01);
        assertTrue(g.shown(ADMIN + "leave").contains("You are not inspecting a cell."));
        // Bob, who is not inspecting, gets no inspecting reply at all.
        assertFalse(String.join("\n", g.actAs("Bob", ADMIN + "leave")).contains("inspecting"));
    }

    @Test
    void recoveryToolsConfirmRegenerationSetPhasesBreakAndRestoreSealsCompleteObjectivesAndRepairTheVault() {
        GameFixture g = hero();
        ServerPlayer p = g.player();
        // regeneratecell only acts when the identical command is repeated within 30 seconds.
        assertTrue(g.shown(ADMIN + "regeneratecell Dev").contains("Repeat the identical command within 30 seconds to confirm."));
        assertTrue(g.shown(ADMIN + "regeneratecell Dev").contains("Regenerated Dev's Otherworld cell."));
        assertTrue(g.shown(ADMIN + "setphase Dev nonsense").contains("Unknown phase: nonsense"));
        assertTrue(g.shown(ADMIN + "setphase Dev sealed_returner").contains("Dev's Returner phase is now sealed_returner."));
        assertTrue(g.shown(ADMIN + "breakseal Dev").contains("Broke 1 of Dev's seals."));
        // After one seal is broken, asking for 20 breaks only the 19 that remain, and breaking the
        // last grants the Disaster of Questions; resetseals takes it away again.
        String all = g.shown(ADMIN + "breakseal Dev 20");
        assertTrue(all.contains("Broke 19 of Dev's seals.") && all.contains("You are the Disaster of Questions."), all);
        assertTrue(has(p, "jeremis_tensura:disaster_of_questions"));
        assertTrue(g.shown(ADMIN + "resetseals Dev").contains("Restored every seal of Dev."));
        assertFalse(has(p, "jeremis_tensura:disaster_of_questions"));
        assertTrue(g.shown(ADMIN + "completeobjective Dev nope").contains("Unknown objective: nope"));
        // Without an objective name, every prerequisite is completed and the citadel opens.
        String opened = g.shown(ADMIN + "completeobjective Dev");
        assertTrue(opened.contains("The Demon Lord answers.") && opened.contains("Completed every prerequisite for Dev and opened the citadel."), opened);
        assertTrue(g.shown(ADMIN + "spawndemonlord Dev").contains("Summoned Dev's Demon Lord at the citadel."));
        // Exactly one Demon Lord exists within 2000 blocks after the spawn command.
        assertEquals(1, p.serverLevel().getEntitiesOfClass(DemonLordEntity.class, p.getBoundingBox().inflate(2000), e -> true).size());
        ReturnerData data = ReturnerData.get(p);
        ListTag vault = new ListTag();
        // The vault holds a duplicate entry and an id with no ability, and repair skips both, so 3
        // − 2 leaves 1.
        for (String id : List.of("tensura:berserk", "tensura:berserk", "missing:ability")) {
            CompoundTag e = new CompoundTag();
            e.putString("Id", id);
            vault.add(e);
        }
        data.vaultAbilities(vault);
        data.save();
        assertTrue(g.shown(ADMIN + "repairvault Dev").contains("2 invalid or duplicate entries were skipped."));
        assertEquals(1, ReturnerData.get(p).vaultAbilities().size());
    }

    @Test
    void onlyTheOwnerHurtsTheDemonLordWhosePhasesEscalateUntilItsFallMakesTheHeroSavior() {
        GameFixture g = hero();
        ServerPlayer p = g.player();
        sturdy(p);
        g.act("join Bob");
        assertTrue(g.shown(ADMIN + "completeobjective Dev citadel", "tick 1").contains("[boss bar] Demon Lord — Tyrant of the Ashen World 100%"));
        DemonLordEntity lord = p.serverLevel().getEntitiesOfClass(DemonLordEntity.class, p.getBoundingBox().inflate(2000), e -> true).get(0);
        ServerPlayer bob = g.player("Bob");
        float full = lord.getHealth();
        // Damage from another player is refused, the hurt call returns false, and health stays
        // full.
        assertFalse(lord.hurt(bob.damageSources().playerAttack(bob), 5_000));
        assertTrue(seen(bob).contains("This Demon Lord belongs to another Returner's campaign."));
        assertEquals(full, lord.getHealth());
        // Taking 60% of full health leaves 40%, which the next ten ticks turn into the Dominion
        // phase.
        assertTrue(lord.hurt(p.damageSources().playerAttack(p), full * 0.6F));
        assertTrue(g.shown("tick 10").contains("The Demon Lord enters Dominion: Hero Suppression intensifies."));
        // At 25% health the third phase starts, and at 5% the Final Calamity starts.
        lord.setHealth(full * 0.25F);
        String third = g.shown("tick 10");
        assertTrue(third.contains("The Tyrant releases Stolen Hope") && third.contains("End of the Hero"), third);
        lord.setHealth(full * 0.05F);
        String calamity = g.shown("tick 10");
        assertTrue(calamity.contains("FINAL CALAMITY — deal 10% of the Demon Lord's maximum HP within 15 seconds!"), calamity);
        // Not dealing the required damage for 300 ticks, 15 seconds at 20 ticks a second, costs
        // ninety percent of body and spirit but does not kill.
        assertTrue(g.shown("tick 300").contains("Final Calamity consumed ninety percent of your body and spirit, but cannot directly kill you."));
        // The player is fetched again before the killing blow, which makes the phase SAVIOR.
        ServerPlayer hero = g.player();
        assertTrue(g.during(() -> lord.hurt(hero.damageSources().playerAttack(hero), 1_000_000)).contains("[Savior of the Otherworld] The Demon Lord has fallen."));
        assertEquals(ReturnerData.Phase.SAVIOR, ReturnerData.get(hero).phase());
    }

    @Test
    void theDecreeForbiddingTeleportationHoldsTheHeroInPlaceWhileItLasts() {
        GameFixture g = new GameFixture();
        ServerPlayer p = g.player();
        learn(p, "judgement");
        magicule(p, 5_000_000);
        g.act("tick 5");
        // As the Demon Lord decrees it in its second phase: for fifteen seconds.
        p.getPersistentData().putInt("JeremisReturnerDecree", 1);
        // The decree lasts 300 ticks of game time, fifteen seconds.
        p.getPersistentData().putLong("JeremisReturnerDecreeUntil", p.level().getGameTime() + 300);
        double x = p.getX(), z = p.getZ();
        assertTrue(g.shown("tp 10 64 10").contains("The Demon King's Decree forbids teleportation."));
        // Mode 3 of Judgement teleports and is refused by the same decree, and the position stays
        // unchanged.
        assertTrue(g.shown("skill jeremis_tensura:judgement 3").contains("The Demon King's Decree forbids teleportation."), "Dodge's teleport");
        assertEquals(x, p.getX());
        assertEquals(z, p.getZ());
        // After the 300 ticks pass, teleporting works again.
        g.act("tick 300");
        g.act("tp 10 64 10");
        assertEquals(10, p.getX());
    }

    @Test
    void instructionBooksTeachAnUnknownArtThenDeepenMasteryThenRewriteAndRefuseOtherReturners() {
        GameFixture g = new GameFixture();
        ServerPlayer p = g.player();
        g.act("tick 3");
        String learned = g.shown("use jeremis_tensura:returner_magic_instruction_book");
        // The first book teaches an unknown art and is used up.
        assertTrue(learned.contains("from the Otherworld."), learned);
        assertTrue(p.getMainHandItem().isEmpty(), "the book is used up");
        // Once every ability in the pool is known, the book deepens mastery instead; once all are
        // mastered, its pages rewrite and the book is kept.
        for (String id : ReturnerConfig.magicBookPool()) learn(p, id);
        assertTrue(g.shown("use jeremis_tensura:returner_magic_instruction_book").contains("mastery deepened."));
        SkillAPI.getSkillsFrom(p).getLearnedSkills().forEach(i -> i.setMastery(i.getMaxMastery()));
        assertTrue(g.shown("use jeremis_tensura:returner_magic_instruction_book").contains("the pages rewrite themselves."));
        assertFalse(p.getMainHandItem().isEmpty(), "a rewritten book is kept");
        ItemStack bound = new ItemStack(ModItems.RETURNER_BATTLEWILL_MANUAL.get());
        CompoundTag tag = new CompoundTag();
        // Binding the book to a random id makes it belong to another Returner, so its use is
        // refused.
        tag.putUUID("JeremisReturnerBound", UUID.randomUUID());
        bound.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        p.setItemSlot(EquipmentSlot.MAINHAND, bound);
        assertTrue(g.during(() -> bound.use(p.level(), p, InteractionHand.MAIN_HAND)).contains("This knowledge is bound to another Returner."));
    }

    @Test
    void aKnowledgeFragmentTeachesFromBothPoolsAndIsCountedAsCampaignKnowledge() {
        GameFixture g = new GameFixture();
        g.act("tick 3");
        assertTrue(g.shown("use jeremis_tensura:returner_knowledge_fragment").contains("from the Otherworld."));
        // One fragment raises the campaign Knowledge count from 0 to 1.
        assertEquals(1, ReturnerData.get(g.player()).tag().getInt("Knowledge"));
    }

    @Test
    void returnerTomlIsWrittenMergedAndItsEditsApplyAfterTheAdminReload() {
        GameFixture g = new GameFixture();
        editConfig(ReturnerConfig.FILE_NAME, written -> {
            // The written file must contain the questions section and the default seal_count
            // before it is edited.
            assertTrue(written.contains("[returner.questions]") && written.contains("seal_count = 20"), written);
            return written.replace("hold_seconds = 5", "hold_seconds = 2").replace("seal_count = 20\n", "")
                    .replaceAll("magic_books = \\[[^\\]]*\\]", "magic_books = [\"missing:ability\"]");
        }, ReturnerConfig::reload, () -> {
            g.act("/jeremistensura admin config reload");
            // After the reload, the deleted seal_count line is written back with its default.
            assertTrue(config(ReturnerConfig.FILE_NAME).contains("seal_count = 20"), "missing default merged back");
            g.act("tick 3");
            learn(g.player(), ModSkills.RETURNER);
            // The savior phase lets Return be held without first clearing the campaign.
            g.act(ADMIN + "setphase Dev savior");
            assertTrue(g.shown(KEY + 5).contains("Hold Return for 2 seconds."));
            assertTrue(g.shown("release", "use jeremis_tensura:returner_magic_instruction_book").contains("The pages are blank: none of its abilities exist on this server."));
        });
        // With the section's enabled set to false, any mode reports that Returner is disabled.
        editConfig(ReturnerConfig.FILE_NAME, text -> text.replace("[returner]\nenabled = true", "[returner]\nenabled = false"), ReturnerConfig::reload, () -> {
            g.act("/jeremistensura admin config reload");
            assertTrue(g.shown(KEY + 0).contains("Returner is disabled by server config."));
        });
    }

    @Test
    void theCellHoldsTheHeroInsideItsBoundaryAndAwayFromTheSealedCitadelWhileTheDashboardTracksAGeneral() {
        GameFixture g = hero();
        ServerPlayer p = g.player();
        // At x 1500 the hero is outside the cell and is pushed back to about x 995.
        p.teleportTo(p.serverLevel(), 1500, 70, 0, 0, 0);
        assertTrue(g.shown("tick 20").contains("The bedrock boundary of your cell stops you."));
        assertEquals(995, p.getX(), 1);
        // At x 20, near the sealed citadel, the hero is pushed out to about x 56 while the
        // generals live.
        p.teleportTo(p.serverLevel(), 20, 70, 0, 0, 0);
        assertTrue(g.shown("tick 20").contains("The citadel barrier holds while its three generals live."));
        assertEquals(56, p.getX(), 1);
        // Slot 9 of the dashboard tracks a general on the action bar.
        assertTrue(g.shown("/jeremistensura returner", "click 9", "tick 20").contains("[action bar] General of Ash: "));
    }

    @Test
    void discoveredSitesGiveLootAndCallTheGeneralsWhoseFallOpensTheCitadelWhileOwnedKillsGrantBonusEp() {
        GameFixture g = hero();
        ServerPlayer p = g.player();
        sturdy(p);
        ServerLevel level = p.serverLevel();
        Block stone = ModBlocks.DEMON_STONE.get();
        StringBuilder found = new StringBuilder();
        // The runtime sites are floors ringed with Demon Stone; the camp's ring is the only one without a wall.
        for (int x = -710; x <= 710; x++) for (int z = -710; z <= 710; z++) {
            if (!level.getBlockState(new BlockPos(x + 3, 70, z)).is(stone) || !level.getBlockState(new BlockPos(x - 3, 70, z)).is(stone)
                    || !level.getBlockState(new BlockPos(x, 70, z + 3)).is(stone)) continue;
            p.teleportTo(level, x + 0.5, 70, z + 0.5, 0, 0);
            found.append(g.shown("tick 20"));
        }
        assertTrue(found.toString().contains("Discovered: Magic Library") && found.toString().contains("The General of Ash guards this keep."), found.toString());
        // The Magic Library's loot lands in one of the nine hotbar slots, 0 to 8.
        assertTrue(IntStream.range(0, 9).anyMatch(i -> p.getInventory().getItem(i).is(ModItems.RETURNER_MAGIC_BOOK.get())));
        LivingEntity greater = level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(2000),
                e -> e.getPersistentData().getString("JeremisReturnerTier").equals("greater")).get(0);
        // For example, a greater demon with 100,000 max EP gives 100,000 × 0.1 × 3 = 30,000 bonus
        // EP.
        double ep = EnergyHelper.getMaxEP(p), bonus = EnergyHelper.getMaxEP(greater) * 0.1 * 3; // Tensura's tenth, tripled in the cell
        greater.hurt(p.damageSources().playerAttack(p), 1_000_000);
        assertEquals(ep + bonus, EnergyHelper.getMaxEP(p), 1);
        StringBuilder fell = new StringBuilder();
        // Each general is killed in turn, and the third fall reports (3/3) and opens the citadel.
        for (LivingEntity general : level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(2000), e -> e.getPersistentData().contains("JeremisReturnerGeneral")))
            fell.append(g.during(() -> general.hurt(p.damageSources().playerAttack(p), 1_000_000)));
        assertTrue(fell.toString().contains("(3/3)") && fell.toString().contains("The three Citadel Seals shatter the central barrier. The Demon Lord answers."), fell.toString());
        String checklist = g.shown("/jeremistensura returner");
        assertTrue(checklist.contains("✔ Defeat a Greater Demon") && checklist.contains("✔ Discover a Magic Library") && checklist.contains("✔ Break the citadel barrier"), checklist);
    }

    @Test
    void summonedHolyWeaponCopiesNeedFiveSealsAndFadeAfterTheirTime() {
        GameFixture g = hero();
        ServerPlayer p = g.player();
        p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(ModItems.GASTER_BLASTER_FOCUS.get()));
        p.setShiftKeyDown(true);
        g.act(KEY + 2);
        // The test designates the weapon and then returns, so only the seal count stands between
        // the hero and the summon.
        g.shown(ADMIN + "completeobjective Dev demon_lord", KEY + 5, "tick 100", "click 0");
        energy(p, 2_000_000);
        assertTrue(g.shown(KEY + 4).contains("Summon Holy Weapon needs a designated weapon and 5 broken seals."));
        g.act(ADMIN + "breakseal Dev 5");
        // After five seals are broken the summon succeeds and puts the copy in slot 0, and a
        // second summon is on cooldown.
        assertTrue(g.shown(KEY + 4).contains("The Holy Weapon answers your call."));
        assertEquals(ModItems.GASTER_BLASTER_FOCUS.get(), p.getInventory().getItem(0).getItem());
        assertTrue(g.shown(KEY + 4).contains("Summon Holy Weapon is on cooldown."));
        // After 2440 ticks the summoned copy is gone from slot 0.
        g.act("tick 2440");
        assertTrue(p.getInventory().getItem(0).isEmpty());
    }
}
