/*
 * Checks the Dokkaebi race line through GameFixture. It covers status, hosting scenarios for
 * oneself or others within a rank's grade and slot limits, and custom presets gated by a gamerule.
 * It also covers the single King throne, flight, evolution requirements, the Cap barrier and the
 * Egg's two evolution paths. Each test builds its world with as, which adds Bob, starts the Paid
 * Service and sets Dev's race. Stages then change through RaceAPI or race commands, and results
 * are read from shown text and from race, throne and ability state.
 */
package com.jz.jeremistensura.race;

import static com.jz.jeremistensura.GameFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.registry.ModBlocks;
import com.jz.jeremistensura.registry.ModRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class DokkaebiTest {
    /** A world in the Paid Service with Bob online; Dev becomes the given race. */
    static GameFixture as(Supplier<? extends ManasRace> race) {
        GameFixture game = new GameFixture();
        // Bob joins before the Paid Service so tests have a second player without a Dokkaebi race.
        game.act("join Bob");
        game.act("/jeremistensura admin StartPaidService");
        game.act("race " + race.get().getRegistryName());
        return game;
    }

    /** The race ability key, sneaking or not; returns what the player was shown. */
    static String ability(GameFixture game, boolean sneaking) { return game.shown("sneak " + (sneaking ? "on" : "off"), "ability"); }

    /**
     * orElseThrow fails the test outright if the player has no race.
     */
    static ManasRaceInstance race(ServerPlayer player) { return RaceAPI.getRaceFrom(player).getRace().orElseThrow(); }

    @Test
    void statusShowsRankAuthorityAndSlots() {
        GameFixture game = as(ModRaces.LOW_GRADE_DOKKAEBI);
        String status = game.shown("/jeremistensura dokkaebi status");
        // Low grade hosts up to D-Grade with one slot; Semi-advanced below raises this to B-Grade
        // and three slots.
        assertTrue(status.contains("Scenario authority: D-Grade | active/offered slots: 0/1"), status);
        assertTrue(status.contains("Custom scenario presets: blocked until /gamerule dokkaebiUseCustom true"), status);
        RaceAPI.getRaceFrom(game.player()).setRace(ModRaces.SEMI_ADVANCED_GRADE_DOKKAEBI.get());
        assertTrue(game.shown("/jeremistensura dokkaebi status").contains("Scenario authority: B-Grade | active/offered slots: 0/3"));
        // Bob has no Dokkaebi race, so status is refused for him.
        assertTrue(String.join("\n", game.actAs("Bob", "/jeremistensura dokkaebi status")).contains("You are not a Dokkaebi."));
    }

    @Test
    void hostingForSelfIsCappedByRankAndSlots() {
        GameFixture game = as(ModRaces.DOKKAEBI_EGG);
        // An Egg cannot host at all.
        assertTrue(game.shown("/jeremistensura dokkaebi scenario start f").contains("Dokkaebi Egg cannot host scenarios yet."));
        RaceAPI.getRaceFrom(game.player()).setRace(ModRaces.LOW_GRADE_DOKKAEBI.get());
        // C is above Low grade's D cap, an unknown grade is named back, and D starts; a second D
        // then exceeds the single slot.
        assertTrue(game.shown("/jeremistensura dokkaebi scenario start c").contains("Your Dokkaebi rank can only host up to D-Grade."));
        assertTrue(game.shown("/jeremistensura dokkaebi scenario start legendary").contains("Unknown grade: legendary"));
        assertTrue(game.shown("/jeremistensura dokkaebi scenario start d").contains("[Dokkaebi Channel] Scenario started:"));
        assertTrue(game.shown("/jeremistensura dokkaebi scenario start d").contains("Dev already has 1 active or offered scenarios."));
    }

    @Test
    void customPresetsWaitForTheGameruleAndACompletedOneCountsAsHosted() {
        GameFixture game = as(ModRaces.SEMI_ADVANCED_GRADE_DOKKAEBI);
        // Appends a custom preset named eggs to the hosting config: a COLLECTION of 3
        // minecraft:egg.
        editConfig(HostingConfig.FILE_NAME, text -> text + "\n[custom.eggs]\ntitle = \"Egg Hoard\"\ntype = \"COLLECTION\"\ntarget = \"minecraft:egg\"\namount = 3\n", HostingConfig::reload, () -> {
            game.act("/jeremistensura admin config reload");
            // Even after reload the preset is refused until the gamerule is set.
            assertTrue(game.shown("/jeremistensura dokkaebi scenario start d eggs").contains("Custom scenario presets are blocked until /gamerule dokkaebiUseCustom true."));
            game.act("/gamerule dokkaebiUseCustom true");
            assertTrue(game.shown("/jeremistensura dokkaebi status").contains("Custom scenario presets: allowed by dokkaebiUseCustom"));
            assertTrue(game.shown("/jeremistensura dokkaebi scenario start d eggs").contains("Scenario started: Egg Hoard (D-Grade)"));
            // Three eggs in the inventory complete the collection within 20 ticks, counting as one
            // successful hosted scenario toward 30.
            game.player().getInventory().add(new ItemStack(Items.EGG, 3));
            game.act("tick 20");
            String hosted = game.shown("/jeremistensura dokkaebi hosted");
            assertTrue(hosted.contains("Successful hosted scenario completions: 1") && hosted.contains("Host and Complete 30 Scenarios: 1/30 (29 remaining)"), hosted);
        });
    }

    @Test
    void invitesOfferScenariosToOthers() {
        GameFixture game = as(ModRaces.LOW_GRADE_DOKKAEBI);
        // Inviting only oneself creates no invite, while @a reaches Bob, whose scenario list then
        // shows it OFFERED.
        assertTrue(game.shown("/jeremistensura dokkaebi scenario invite Dev d").contains("No Dokkaebi scenario invites were created."));
        assertTrue(game.shown("/jeremistensura dokkaebi scenario invite @a d").contains("Offered Dokkaebi Scenario"));
        String bob = seen(game.player("Bob"));
        assertTrue(bob.contains("[Dokkaebi Channel] Dev offers you Dokkaebi Scenario"), bob);
        assertTrue(String.join("\n", game.actAs("Bob", "/jeremistensura scenario list")).contains("[OFFERED]"));
    }

    @Test
    void channelPageOffersTheGradesTheStageMayHost() {
        GameFixture game = as(ModRaces.LOW_GRADE_DOKKAEBI);
        game.act("/jeremistensura");
        // Click 6 opens the channel; a Low-grade host sees F and D but not C, and click 4 starts a
        // scenario.
        String page = game.shown("click 6");
        assertTrue(page.contains("[screen] Dokkaebi Channel") && page.contains("Host F-Grade") && page.contains("Host D-Grade") && !page.contains("Host C-Grade"), page);
        assertTrue(game.shown("click 4").contains("[Dokkaebi Channel] Scenario started:"));
    }

    @Test
    void onlyOneKingHoldsTheThrone() {
        GameFixture game = as(ModRaces.DOKKAEBI_KING);
        // Becoming King claims the throne for Dev and grants 10,000,000,000 Probability.
        assertTrue(seen(game.player()).contains("The Dokkaebi throne is yours. 10,000,000,000 Probability was granted."));
        assertEquals(10_000_000_000D, ConstellationData.probability(game.player()), 1);
        ServerPlayer bob = game.player("Bob");
        // Bob takes the King race while Dev holds the throne, so he is demoted to Great and Dev
        // stays owner.
        RaceAPI.getRaceFrom(bob).setRace(ModRaces.DOKKAEBI_KING.get());
        assertTrue(seen(bob).contains("Another Dokkaebi King holds the throne; you were demoted to Great Dokkaebi."));
        assertEquals(DokkaebiRace.Stage.GREAT, DokkaebiRace.currentStage(bob));
        assertEquals(game.player().getUUID(), DokkaebiThroneData.get(game.game.server).owner());
        float health = bob.getHealth();
        // 10 magic damage must cost Bob only 8 health.
        bob.hurt(bob.damageSources().magic(), 10F);
        assertEquals(health - 8F, bob.getHealth(), 0.01);
        // Slowness on the King for 400 ticks must be gone after 20 ticks.
        game.player().addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 400, 1));
        game.act("tick 20");
        assertFalse(game.player().hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        ManasRaceInstance great = race(bob);
        // While the throne is held, Bob's progress toward King reads 0.
        assertEquals(0F, ((DokkaebiRace) great.getRace()).getEvolutionProgress(great, bob, ModRaces.DOKKAEBI_KING.get()));

        // A King who takes another race (or is reset) gives the throne up; the next King claims it.
        assertTrue(game.shown("race " + ModRaces.GREAT_DOKKAEBI.get().getRegistryName(), "tick 20").contains("You gave up the Dokkaebi throne; it stands unclaimed."));
        // After Dev leaves the race, Bob becoming King takes ownership.
        game.actAs("Bob", "race " + ModRaces.DOKKAEBI_KING.get().getRegistryName());
        assertEquals(bob.getUUID(), DokkaebiThroneData.get(game.game.server).owner());
    }

    @Test
    void flightGrantedFromIntermediateGradeEndsWithTheRace() {
        GameFixture game = as(ModRaces.INTERMEDIATE_GRADE_DOKKAEBI);
        // Flight is on after a tick as Intermediate grade and off on the first tick after
        // switching to human.
        game.act("tick 20");
        assertTrue(game.player().getAbilities().mayfly);
        game.act("race tensura:human");
        game.act("tick 20");
        assertFalse(game.player().getAbilities().mayfly);
    }

    @Test
    void evolutionNeedsEpHostingAndIncarnationScenarios() {
        GameFixture game = as(ModRaces.SEMI_ADVANCED_GRADE_DOKKAEBI);
        ServerPlayer dev = game.player();
        ManasRaceInstance instance = race(dev);
        // Requirements are read as display strings in order: EP, hosted completions and
        // Incarnation scenarios, each starting at 0.
        List<String> requirements = ((DokkaebiRace) instance.getRace()).getEvolutionRequirements(instance, dev).keySet().stream()
                .map(r -> r.getRequirementComponent(instance, dev).getString()).toList();
        assertEquals(List.of("Reach 500,000 EP", "Host and complete 30 scenarios (0)", "Complete 5 Incarnation scenarios (0)"), requirements);
        // The ability without sneaking gives Star Stream Sense instead of the Cap.
        assertTrue(ability(game, false).contains("Star Stream Sense: 1 ordinary beings"));
    }

    @Test
    void capBuildsAnUnbreakableBarrierRoom() {
        GameFixture game = as(ModRaces.LOW_GRADE_DOKKAEBI);
        ServerPlayer dev = game.player();
        // The ability while sneaking raises the barrier room; the block 3 along +x must be barrier
        // and survive a break.
        assertTrue(ability(game, true).contains("Dokkaebi Cap: a barrier room closes around you."));
        BlockPos wall = dev.blockPosition().offset(3, 0, 0);
        assertTrue(dev.level().getBlockState(wall).is(ModBlocks.DOKKAEBI_BARRIER.get()));
        game.act("break " + wall.getX() + " " + wall.getY() + " " + wall.getZ());
        assertTrue(dev.level().getBlockState(wall).is(ModBlocks.DOKKAEBI_BARRIER.get()));
        // Using it again while sneaking dismisses the room and leaves the wall as air.
        assertTrue(ability(game, true).contains("Dokkaebi Cap dismissed."));
        assertTrue(dev.level().getBlockState(wall).isAir());
    }

    @Test
    void anEggEvolvesByEpOrIntoAChickenAfterEatingExactlyThirtyTwoRawChicken() {
        GameFixture game = as(ModRaces.DOKKAEBI_EGG);
        // 32 raw chicken eaten as an Egg unlock the Chicken path; a 33rd removes it, so the count
        // must be exact.
        for (int i = 0; i < 32; i++) game.act("use minecraft:chicken");
        assertTrue(seen(game.player()).contains("Something strange stirs inside the Egg... (Chicken evolution available)"));
        game.act("use minecraft:chicken");
        assertTrue(game.shown("evolve jeremis_tensura:chicken").contains("(Chicken is not a next evolution of Dokkaebi Egg)"));
        // The EP path reports its 1,000 EP requirement until mp 1000, then evolving into Low grade
        // succeeds.
        assertTrue(game.shown("evolve jeremis_tensura:low_grade_dokkaebi").contains("Reach 1,000 EP ("));
        game.act("mp 1000");
        assertTrue(game.shown("evolve jeremis_tensura:low_grade_dokkaebi").contains("(evolved into Low-grade Dokkaebi)"));
        assertEquals(DokkaebiRace.Stage.LOW, DokkaebiRace.currentStage(game.player()));
    }
}
