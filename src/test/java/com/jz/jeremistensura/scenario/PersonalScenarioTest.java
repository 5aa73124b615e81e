/*
 * Follows personal scenarios from the offer to the clear or the failure, covering both
 * Dokkaebi-hosted quests and quests a sponsor builds for an incarnation. Each test builds a paid
 * world, gives a player a Dokkaebi race, a contract or a sponsor, then drives menus by numbered
 * clicks and commands. It checks the shown text, ScenarioManager entries, energy totals and
 * inventories. Timers are crossed with tick steps of 20 ticks per second, and config edits run
 * inside editConfig so that a reload can see them.
 */
package com.jz.jeremistensura.scenario;

import static com.jz.jeremistensura.GameFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.network.HubNetwork;
import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.registry.ModRaces;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Personal scenarios: Dokkaebi-hosted and player-Constellation quests, from the offer to the clear or the failure. */
class PersonalScenarioTest {
    /**
     * Returns what the sponsor is shown while HubNetwork.setScenarioNumbers writes amount,
     * seconds, reward, penalty and lives into the target's draft. An empty string means nothing
     * was shown, as happens when the target is not the sponsor's incarnation.
     */
    private static String numbers(ServerPlayer sponsor, ServerPlayer target, double amount, long seconds, double reward, double penalty, int lives) {
        return during(sponsor, () -> HubNetwork.setScenarioNumbers(target.getUUID(), amount, seconds, reward, penalty, lives));
    }

    @Test
    void aHostedOfferIsAcceptedOnItsCardAndClearedByHostileKillsOnly() {
        GameFixture game = Scenarios.paidWorld();
        game.act("join Bob");
        ServerPlayer dev = game.player(), bob = game.player("Bob");
        // Only a Dokkaebi can host, so Bob is given that race before he invites the caster to an
        // F-grade hunt.
        RaceAPI.getRaceFrom(bob).setRace(ModRaces.INTERMEDIATE_GRADE_DOKKAEBI.get());
        game.shownAs("Bob", "/jeremistensura dokkaebi scenario invite Dev f hunt");
        // Menu buttons 0 and 0 list the offer, 0 opens its card, and 8 accepts it.
        assertTrue(game.shown("/jeremistensura", "click 0", "click 0").contains("[OFFERED] Dokkaebi Scenario - Hunt"));
        String card = game.shown("click 0");
        assertTrue(card.contains("CATEGORY: DOKKAEBI") && card.contains("CLEAR CONDITION: Defeat 5 hostile creatures."), card);
        String accepted = game.shown("click 8");
        assertTrue(accepted.contains("Scenario accepted: Dokkaebi Scenario - Hunt.") && accepted.contains("PROGRESS: 0/5 • ACTIVE"), accepted);

        // The kill of a peaceful creature must leave progress at 0/5.
        Scenarios.slay(dev, false);
        assertTrue(game.shown("/jeremistensura scenario list").contains("0/5"), "a peaceful creature is no hostile kill");
        // The base maximum EP is read before the kills, so the +5000 reward can be measured; four
        // hostile kills reach 4/5.
        double ep = EnergyHelper.getBaseMaxEP(dev);
        for (int i = 0; i < 4; i++) Scenarios.slay(dev, true);
        // Health is lowered before the fifth kill so that the full heal on clearing can be seen.
        dev.setHealth(5F);
        String cleared = during(dev, () -> Scenarios.slay(dev, true));
        assertTrue(cleared.contains("[Scenario Cleared] Dokkaebi Scenario - Hunt — +5000 EP, "), cleared);
        assertEquals(ep + 5000, EnergyHelper.getBaseMaxEP(dev), 1);
        assertEquals(dev.getMaxHealth(), dev.getHealth(), "a clear restores HP");
        assertTrue(seen(bob).contains("Dev cleared Dokkaebi Scenario - Hunt."));
        // Bob is credited with one hosted scenario after the caster clears it.
        assertEquals(1, DokkaebiRace.hostedScenarios(bob));
    }

    @Test
    void customHostedScenariosNeedTheirGameruleAndAreClearedByHoldingOrFailedAtTheDeadline() {
        GameFixture game = Scenarios.paidWorld();
        ServerPlayer dev = game.player();
        RaceAPI.getRaceFrom(dev).setRace(ModRaces.INTERMEDIATE_GRADE_DOKKAEBI.get());
        // The preset is a collection of 3 eggs within one minute, with an EP-loss penalty on
        // failure.
        String eggRun = "\n[custom.egg_run]\ntitle = \"Egg Run\"\ntype = \"COLLECTION\"\ntarget = \"minecraft:egg\"\namount = 3\nminutes = 1\npenalty_type = \"EP_LOSS\"\npenalty = 1000000\n";
        editConfig(HostingConfig.FILE_NAME, text -> text + eggRun, HostingConfig::reload, () -> {
            game.act("/jeremistensura admin config reload");
            // The command is refused until dokkaebiUseCustom is true, even though the preset is
            // loaded.
            assertTrue(game.shown("/jeremistensura dokkaebi scenario start f egg_run").contains("Custom scenario presets are blocked until /gamerule dokkaebiUseCustom true."));
            game.act("/gamerule dokkaebiUseCustom true");
            assertTrue(game.shown("/jeremistensura dokkaebi scenario start f egg_run").contains("[Dokkaebi Channel] Scenario started: Egg Run (F-Grade)."));
            dev.getInventory().add(new ItemStack(Items.EGG, 2));
            // Collection progress is read from the inventory on a later tick: 2 eggs give 2/3, and
            // the third egg clears it.
            assertTrue(game.shown("tick 20", "/jeremistensura scenario list").contains("2/3"));
            dev.getInventory().add(new ItemStack(Items.EGG, 1));
            assertTrue(game.shown("tick 20").contains("[Scenario Cleared] Egg Run"));

            // The inventory is emptied so that the second run cannot collect anything. One minute
            // is 1200 ticks, so 1240 ticks passes the deadline and the penalty takes more than
            // half the EP.
            dev.getInventory().clearContent();
            game.act("/jeremistensura dokkaebi scenario start f egg_run");
            IExistence existence = TensuraStorages.getExistenceFrom(dev);
            double ep = existence.getEP();
            assertTrue(game.shown("tick 1240").contains("[Scenario Failed] Egg Run: the time limit ran out."));
            assertTrue(existence.getEP() < ep / 2, "the EP loss was taken");
        });
    }

    @Test
    void adminCustomScenariosAreSavedThenStartedForEveryoneAtOnceAndRunTheirFavorAndCommands() {
        GameFixture game = Scenarios.paidWorld();
        game.act("join Bob");
        ServerPlayer dev = game.player(), bob = game.player("Bob");
        Scenarios.slay(bob, false);
        // The caster takes the witch as sponsor, and the egg clear later raises the witch's favor.
        game.act("/jeremistensura admin offer witch Dev");
        game.act("/jeremistensura sponsor offers accept witch_who_consumed_half_the_world");
        String custom = "/jeremistensura admin scenario custom f \"Egg Run\" ";
        // The edit leaves the text unchanged; the custom commands in the body write the section
        // themselves.
        editConfig(HostingConfig.FILE_NAME, text -> text, HostingConfig::reload, () -> {
            // Without a quoted display name after the internal name, the command prints its usage.
            assertTrue(game.shown(custom + "hunt 5").contains("Use custom <grade> \"<internal name>\""));
            // An empty internal name is rejected with the same usage text.
            assertTrue(game.shown("/jeremistensura admin scenario custom f \"\" \"Empty Name\" hunt hostile 2 5 10 \"x\" 5 \"y\"").contains("Use custom <grade>"), "an empty name");
            // Saving "Egg Dash" under the same internal name and then "Egg Run" checks that the
            // second save replaces the first section.
            game.act(custom + "\"Egg Dash\" hunt hostile 9 3 0 0");
            // 25 is the favor shown on the clear. The first quoted command runs on success, and
            // the last two form failure_commands in the saved config.
            game.act(custom + "\"Egg Run\" collection minecraft:egg 1 1 25 \"gamerule dokkaebiUseCustom true\" 10 \"gamerule regionalScenarioRadius 7\" \"time add 5\"");
            String saved = config(HostingConfig.FILE_NAME);
            assertEquals(saved.indexOf("[custom.egg_run]"), saved.lastIndexOf("[custom.egg_run]"), "the section is replaced");
            assertTrue(saved.contains("failure_commands = [\"gamerule regionalScenarioRadius 7\", \"time add 5\"]") && !saved.contains("Egg Dash"), saved);
            // Both players get the scenario at once and with the same deadline.
            assertTrue(game.shown("/jeremistensura admin scenario custom start egg_run").contains("Started Egg Run for 2 player(s)."));
            Scenario mine = ScenarioManager.scenarios(dev).getLast(), his = ScenarioManager.scenarios(bob).getLast();
            assertTrue(mine.status == Scenario.Status.ACTIVE && his.status == Scenario.Status.ACTIVE && mine.deadlineGameTime == his.deadlineGameTime);
            dev.getInventory().add(new ItemStack(Items.EGG));
            // One egg clears the caster's copy: favor rises by 25 of 1000, and the success command
            // has set the gamerule.
            assertTrue(game.shown("tick 20", "/gamerule dokkaebiUseCustom").contains("Favor +25 (25/1000)\nGamerule dokkaebiUseCustom is currently set to: true"));
            // Bob collects nothing, so his copy fails at the deadline and the failure command sets
            // the radius to 7.
            assertTrue(game.shown("tick 1200", "/gamerule regionalScenarioRadius").contains("Gamerule regionalScenarioRadius is currently set to: 7"));
        });
    }

    @Test
    void travelCountsAtMostFortyBlocksASecond() {
        GameFixture game = Scenarios.paidWorld();
        ServerPlayer dev = game.player();
        RaceAPI.getRaceFrom(dev).setRace(ModRaces.INTERMEDIATE_GRADE_DOKKAEBI.get());
        game.act("tick 20");
        game.act("/jeremistensura dokkaebi scenario start f exploration");
        game.act("tick 20");
        // Each 100-block jump per second counts as only 40 blocks, so twelve jumps give 480 of
        // 500.
        for (int i = 1; i <= 12; i++) { dev.teleportTo(i * 100, 64, 0.5); game.act("tick 20"); }
        assertTrue(game.shown("/jeremistensura scenario list").contains("480/500"));
        // One more jump adds the last 20 blocks and clears the scenario.
        dev.teleportTo(1300, 64, 0.5);
        assertTrue(game.shown("tick 20").contains("[Scenario Cleared] Dokkaebi Scenario - Exploration"));
    }

    @Test
    void theQuestBuilderTakesExactNumbersAndAnItemRewardAndKeepsTemplates() {
        GameFixture game = Scenarios.paidWorld();
        game.act("join Bob");
        game.act("join Carl");
        ServerPlayer dev = game.player(), bob = game.player("Bob");
        // The contract makes Bob the caster's incarnation, and Carl is not one.
        Scenarios.contract(dev, bob);
        assertTrue(game.shown("/jeremistensura incarnation Bob quest create").contains("[screen] Quest Builder - Bob"));
        // A negative amount is rejected with the rule for all five numbers.
        assertTrue(numbers(dev, bob, -1, 0, 0, 0, 1).contains("Amount must be positive; time, reward, penalty and lives cannot be negative."));
        assertEquals("", numbers(dev, game.player("Carl"), 2, 0, 0, 0, 1), "Carl is not Dev's incarnation");
        // The stored values come back clamped and rounded: 2.2 becomes 3, 9,999,999 seconds
        // becomes 604800 (seven days), and 500 lives becomes 99.
        String applied = numbers(dev, bob, 2.2, 9_999_999, 0, 30, 500);
        assertTrue(applied.contains("Scenario values applied.") && applied.contains("3\n604800\n0\n30\n99"), applied);

        // Two clicks on button 3 switch the reward to an item, which is still empty.
        assertTrue(game.shown("click 3", "click 3").contains("Reward stack: none"));
        dev.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.EGG, 3));
        // Confirming the selector with nothing placed is refused, even while a stack is held.
        assertTrue(game.shown("click 4", "click 0").contains("Place the reward stack in the slot."), "the held stack is not the reward");
        // The sponsor drags the held stack (the inventory's first slot, after the selector's own) into the selector's slot.
        game.act("click 4");
        game.act("slot 1 0");
        // The drag moves the held stack out of the main hand and into the selector.
        assertTrue(dev.getMainHandItem().isEmpty());
        assertTrue(game.shown("click 0").contains("Reward set: 3x"));
        assertEquals(3, dev.getMainHandItem().getCount(), "the stack is returned after selection");
        // Button 7 saves the draft as a template, and button 6 offers the scenario to Bob.
        assertTrue(game.shown("click 7").contains("Saved to your Quest Log."));
        assertEquals(1, ScenarioTemplateManager.all(dev).size());
        assertTrue(game.shown("click 6").contains("Offered Dev's Hunt Scenario to Bob."));
        // The reward stack is held until the scenario is issued, and issuing it takes the stack.
        assertTrue(dev.getMainHandItem().isEmpty(), "the reward stack is taken when the scenario is issued");

        // Bob accepts by the scenario's short id.
        String id = ScenarioManager.scenarios(bob).getFirst().shortId();
        assertTrue(game.shownAs("Bob", "/jeremistensura scenario accept " + id).contains("Scenario accepted: Dev's Hunt Scenario. Defeat 3 hostile creatures."));
        for (int i = 0; i < 3; i++) Scenarios.slay(bob, true);
        assertTrue(seen(bob).contains("[Scenario Cleared] Dev's Hunt Scenario — 3x"));
        int eggs = 0;
        // Eggs are summed over every slot, so the check does not depend on where the reward was
        // placed.
        for (int i = 0; i < bob.getInventory().getContainerSize(); i++) if (bob.getInventory().getItem(i).getItem() == Items.EGG) eggs += bob.getInventory().getItem(i).getCount();
        assertEquals(3, eggs);

        // In a new builder, button 7 loads the saved template; button 9 then deletes it.
        assertTrue(game.shown("/jeremistensura incarnation Bob quest create", "click 7").contains("Reward: ITEM"), "the saved quest is cloned into the editor");
        game.act("click 9");
        assertTrue(ScenarioTemplateManager.all(dev).isEmpty());
        // Placing a stack and closing the selector without confirming must give the stack back.
        dev.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.EGG, 2));
        game.act("click 4");
        game.act("slot 1 0");
        dev.closeContainer();
        assertEquals(2, dev.getMainHandItem().getCount(), "closed unused, the selector gives the stack back");
    }

    @Test
    void livesAreSpentByDeathsAndGradeCQuestsCarryHiddenModifiers() {
        GameFixture game = Scenarios.paidWorld();
        game.act("join Bob");
        ServerPlayer dev = game.player();
        Scenarios.contract(dev, game.player("Bob"));
        game.act("/jeremistensura incarnation Bob quest create");
        // Three clicks on button 2 move the difficulty to C-Grade, which adds hidden modifiers.
        assertTrue(game.shown("click 2", "click 2", "click 2").contains("Difficulty: C-Grade"));
        // Two lives and an amount of 1; button 5 issues the scenario.
        numbers(dev, game.player("Bob"), 1, 0, 0, 0, 2);
        game.act("click 5");
        String id = ScenarioManager.scenarios(game.player("Bob")).getFirst().shortId();
        assertTrue(game.shownAs("Bob", "/jeremistensura scenario accept " + id).contains("This scenario carries hidden modifiers."));
        // The first death leaves one life; a tick passes before the second death, and that death
        // fails the scenario.
        assertTrue(during(game.player("Bob"), game.player("Bob")::kill).contains("Dev's Hunt Scenario: 1 life left."));
        game.act("tick 1");
        assertTrue(during(game.player("Bob"), game.player("Bob")::kill).contains("[Scenario Failed] Dev's Hunt Scenario: no lives remain."));
        assertTrue(seen(dev).contains("Bob failed Dev's Hunt Scenario."));
    }

    @Test
    void aGuardedPlayersDeathFailsProtectionAndATargetsDeathClearsAssassination() {
        GameFixture game = Scenarios.paidWorld();
        game.act("join Bob");
        game.act("join Carl");
        ServerPlayer dev = game.player(), bob = game.player("Bob");
        Scenarios.contract(dev, bob);
        game.act("/jeremistensura incarnation Bob quest create");
        // Five clicks on button 0 reach the Protection type, and button 1 sets the target to Carl.
        for (int i = 0; i < 5; i++) game.act("click 0");
        assertTrue(game.shown("click 1").contains("Target: Carl"));
        // Issuing is refused without a time limit, so 60 seconds is set before button 5 is clicked
        // again.
        assertTrue(game.shown("click 5").contains("Protection scenarios need a time limit."));
        numbers(dev, bob, 1, 60, 0, 0, 0);
        game.act("click 5");
        game.shownAs("Bob", "/jeremistensura scenario accept " + ScenarioManager.scenarios(bob).getFirst().shortId(), "tick 20");
        ServerPlayer carl = game.player("Carl");
        // Carl's death fails the quest for Bob, and the failure penalty is Weakness.
        assertTrue(during(bob, carl::kill).contains("[Scenario Failed] Dev's Protection Scenario: the protected target fell."));
        assertTrue(bob.hasEffect(MobEffects.WEAKNESS), "the failure penalty");

        game.act("tick 1");
        game.act("/jeremistensura incarnation Bob quest create");
        // Four clicks on button 0 reach Assassination, button 1 targets Carl, and button 3 selects
        // the maximum-MP reward set to 100 below.
        for (int i = 0; i < 4; i++) game.act("click 0");
        game.act("click 1");
        game.act("click 3");
        numbers(dev, bob, 1, 0, 100, 0, 0);
        game.act("click 5");
        game.shownAs("Bob", "/jeremistensura scenario accept " + ScenarioManager.scenarios(bob).getLast().shortId());
        ServerPlayer target = game.player("Carl");
        target.setHealth(1F);
        TensuraStorages.getExistenceFrom(target).setSkippingEPDrop(true); // the kill's own EP aside
        // Removing Weakness keeps the earlier penalty from reducing Bob's hit on the 1-HP target.
        bob.removeEffect(MobEffects.WEAKNESS);
        double mp = EnergyHelper.getBaseMaxMagicule(bob);
        assertTrue(during(bob, () -> bob.attack(target)).contains("[Scenario Cleared] Dev's Assassination Scenario — +100 maximum MP, "));
        assertEquals(mp + 100, EnergyHelper.getBaseMaxMagicule(bob), 0.01);
    }

    @Test
    void sponsorRewardRequestsObeyTheirGamerules() {
        GameFixture game = Scenarios.paidWorld();
        // The admin menu buttons lead to the witch offer that the caster accepts next.
        game.act("/jeremistensura admin");
        game.act("click 0");
        game.act("click 0");
        game.act("click 3");
        assertTrue(game.shown("/jeremistensura sponsor offers accept " + NpcConstellation.WITCH_WHO_CONSUMED_HALF_THE_WORLD.id()).contains("has become your permanent Sponsor."));
        game.act("/gamerule sponsorItemRequests false");
        // With sponsorItemRequests false, item rewards are refused.
        assertTrue(game.shown("/jeremistensura sponsor scenario request auto item:minecraft:egg").contains("Item requests are disabled by /gamerule sponsorItemRequests."));
        // A unique or ultimate skill reward is refused until sponsorUniqueUltimateRequests is
        // true. After that, the created scenario carries the skill as its reward id.
        assertTrue(game.shown("/jeremistensura sponsor scenario request auto skill:jeremis_tensura:the_world").contains("Your Sponsor cannot grant jeremis_tensura:the_world."));
        game.act("/gamerule sponsorUniqueUltimateRequests true");
        game.act("/jeremistensura sponsor scenario request auto skill:jeremis_tensura:the_world");
        assertEquals("jeremis_tensura:the_world", ScenarioManager.scenarios(game.player()).getFirst().rewardId);
    }
}
