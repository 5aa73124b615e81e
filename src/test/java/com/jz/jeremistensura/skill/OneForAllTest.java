/*
 * Tests One for All through several holders. The holder stockpiles one mastered skill through a
 * menu, then passes the torch to a player they are looking at. Each later holder awakens the
 * stored wills, and the legacy screen lists every generation. Removing the skill, or resetting the
 * character, erases the stored legacy from OneForAllSavedData. Helpers master a skill, place one
 * player in front of another, and build a world whose first holder has already stockpiled Disaster
 * of Floods.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.GameFixture.learn;
import static com.jz.jeremistensura.GameFixture.skill;
import static org.junit.jupiter.api.Assertions.*;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class OneForAllTest {
    private static final String OFA = "skill jeremis_tensura:one_for_all ";

    /**
     * Learns the skill and raises it straight to max mastery, so it can be offered for
     * stockpiling.
     */
    private static void master(ServerPlayer player, Supplier<? extends ManasSkill> skill) {
        ManasSkillInstance instance = learn(player, skill);
        instance.setMastery(instance.getMaxMastery());
    }

    /** Places the other player 3 blocks in front of the holder, who looks at them. */
    private static void face(ServerPlayer holder, ServerPlayer other) {
        // Yaw 0 and pitch 0 face +Z, where the other player is placed 3 blocks away, turned back
        // with yaw 180.
        holder.setYRot(0);
        holder.setXRot(0);
        other.moveTo(holder.getX(), holder.getY(), holder.getZ() + 3, 180, 0);
    }

    /** A new world whose Dev holds One for All and has stockpiled a mastered Disaster of Floods into it. */
    private static GameFixture stockpiled() {
        GameFixture game = new GameFixture();
        learn(game.player(), ModSkills.ONE_FOR_ALL);
        game.act("tick 20");
        master(game.player(), ModSkills.DISASTER_OF_FLOODS);
        // Opens the stockpile menu and picks its first entry, which is the only mastered skill
        // here.
        game.shown(OFA + 0, "click 0");
        return game;
    }

    @Test
    void theHolderStockpilesOneMasteredSkillAndTheLegacyListsIt() {
        GameFixture game = new GameFixture();
        // Joins the messages sent during learning with those of the next 20 ticks, because the
        // grant of a random Unique appears in that window.
        String learned = game.during(() -> learn(game.player(), ModSkills.ONE_FOR_ALL)) + game.shown("tick 20");
        assertTrue(learned.contains("The empty stockpile answered with a second random Unique Skill."), learned);
        game.player().hurt(game.player().damageSources().magic(), 1000);
        game.act("tick 40");
        // After the death Dev still has 2 learned skills, One for All and the granted Unique.
        assertEquals(2, SkillAPI.getSkillsFrom(game.player()).getLearnedSkills().size(), "a death grants no further Unique");
        master(game.player(), ModSkills.DISASTER_OF_FLOODS);
        String stockpile = game.shown(OFA + 0);
        assertTrue(stockpile.contains("[screen] ONE FOR ALL — STOCKPILE") && stockpile.contains("Disaster of Floods"), stockpile);
        String legacy = game.click("Disaster of Floods");
        assertTrue(legacy.contains("was permanently stockpiled into One for All.") && legacy.contains("[screen] ONE FOR ALL"), legacy);
        // Dev is listed as the 1st generation, and a second stockpile by the same generation is
        // refused.
        assertTrue(legacy.contains("Dev of the 1st generation"), legacy);
        assertTrue(game.shown(OFA + 0).contains("Your generation has already entrusted"));
    }

    @Test
    void passingTheTorchHandsOnTheWillsOfEveryGenerationOnlyOnce() {
        GameFixture game = stockpiled();
        ServerPlayer dev = game.player();
        game.act("join Bob");
        game.act("join Cat");
        ServerPlayer bob = game.player("Bob"), cat = game.player("Cat");
        // Moving Bob and Cat 10 blocks to either side means Dev looks at neither of them until
        // face is called.
        bob.moveTo(10, 64, 0, 0, 0);
        cat.moveTo(-10, 64, 0, 0, 0);
        assertTrue(game.shown(OFA + 1).contains("Look directly at another player to pass the torch."));
        face(dev, bob);
        assertTrue(game.shown(OFA + 1).contains("You passed One for All to Bob. Your inherited wills have left you."));
        // Passing the torch takes One for All and the granted Unique with it, leaving Dev 1 skill.
        assertEquals(1, SkillAPI.getSkillsFrom(dev).getLearnedSkills().size(), "the granted Unique leaves; its own Disaster of Floods stays");
        assertNotNull(skill(dev, ModSkills.DISASTER_OF_FLOODS));
        assertTrue(bob.connection.seen.contains("The will of Dev resonates with you."));
        assertTrue(game.during(() -> learn(dev, ModSkills.ONE_FOR_ALL))
                .contains("One for All remembers you. The same person can never inherit its mantle twice."));

        // The next holder stockpiles too and passes on; the new holder awakens one will now and the next at +20% EP.
        master(bob, ModSkills.COLLECTOR);
        game.actAs("Bob", OFA + 0);
        game.actAs("Bob", "click 0");
        face(bob, dev);
        // A former holder is refused even when looked at directly.
        assertTrue(game.actAs("Bob", OFA + 1).contains("Dev has already carried One for All and can never receive it again."));
        face(bob, cat);
        game.actAs("Bob", OFA + 1);
        game.actAs("Cat", "tick 20");
        // After 20 ticks Cat has awakened exactly one will.
        assertEquals(1, cat.connection.seen.stream().filter(line -> line.endsWith("has awakened.")).count());
        // Raising max magicule by 20% of max EP meets the threshold for awakening the remaining
        // wills.
        EnergyHelper.setMaxMagicule(cat, EnergyHelper.getMaxMagicule(cat) + EnergyHelper.getMaxEP(cat) * 0.2);
        game.actAs("Cat", "tick 20");
        assertTrue(cat.connection.seen.contains("You hold the will of all the previous generations."));
        game.actAs("Cat", OFA + 2);
        // The legacy menu has three entries, with Bob as the 2nd generation at index 1.
        var legacy = ((TensuraListMenu) cat.containerMenu).entries();
        assertEquals("Bob of the 2nd generation", legacy.get(1).detail());
        assertEquals(3, legacy.size());

        SkillAPI.getSkillsFrom(cat).forgetSkill(ModSkills.ONE_FOR_ALL.get().getRegistryName());
        assertTrue(cat.connection.seen.contains("One for All was forcibly removed; its stored legacy was erased."));
        assertNull(skill(cat, ModSkills.DISASTER_OF_FLOODS), "inherited wills leave with it");
    }

    @Test
    void aCharacterResetErasesTheLegacyBeforeTheSkillsGo() {
        GameFixture game = stockpiled();
        String reset = game.shown("reset");
        // The reset reports the erased legacy and leaves no skills, and the forced-removal message
        // is not sent.
        assertTrue(reset.contains("The character reset erased One for All's stored legacy.") && reset.contains("(character reset: 0 skills, no race, EP 0)"), reset);
        assertFalse(reset.contains("forcibly removed"), reset);
        assertTrue(OneForAllSavedData.get(game.game.server).generations().isEmpty());
    }
}
