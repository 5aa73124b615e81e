package com.jz.jeremistensura.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class HubNetworkTest {
    static List<String> labels(GameFixture game) {
        return ((TensuraListMenu) game.player().containerMenu).entries().stream().map(TensuraListMenu.Entry::label).toList();
    }

    static String click(GameFixture game, String label) { return game.shown("click " + labels(game).indexOf(label)); }

    /** Types into the open screen's focused field and presses Enter, as the player does in the argument form. */
    static String type(GameFixture game, String text) {
        return String.join("\n", game.during(() -> {
            for (char c : text.toCharArray()) Minecraft.getInstance().screen.charTyped(c, 0);
            Minecraft.getInstance().screen.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
        }));
    }

    @Test
    void submittedArgumentIsValidatedByTheServerBeforeTheBrowserMovesOn() {
        GameFixture game = new GameFixture();
        game.act("/jeremistensura");
        click(game, "All Player Controls");
        click(game, "Constellation");
        click(game, "Rule");
        click(game, "Same Constellation Pvp");
        assertTrue(click(game, "Set <value>").contains("Argument value"));
        assertTrue(type(game, "").contains("Enter a value for <value>."));
        String invalid = type(game, "maybe");
        assertTrue(invalid.contains("That value is not valid for <value>.") && invalid.contains("[screen] Set <value>"), invalid);
        assertTrue(type(game, "true").contains("Constellation › Rule › Same Constellation Pvp › True"));
        assertTrue(labels(game).contains("Run This Action"));
        HubNetwork.submitCommandArgument("false");
        assertTrue(labels(game).contains("Run This Action"), "a value sent outside the argument form is ignored");
    }

    @Test
    void rightClickOnARuleEntryStepsTheValueBackward() {
        GameFixture game = new GameFixture();
        SkillAPI.getSkillsFrom(game.player()).learnSkill(ModSkills.RULEBOOK.get().createDefaultInstance(), null);
        EnergyHelper.setMaxMagicule(game.player(), 1e6);
        TensuraStorages.getExistenceFrom(game.player()).setMagicule(1e6);
        game.act("/jeremistensura admin");
        click(game, "Incarnation Spawner");
        click(game, "Kyrgios");
        assertTrue(game.shown("skill jeremis_tensura:rulebook 0").contains("Write Rule - Kyrgios Rodgraim"));
        String first = labels(game).get(0);
        game.act("click 0");
        assertTrue(!labels(game).get(0).equals(first));
        game.act("rclick 0");
        assertEquals(first, labels(game).get(0));
        game.act("rclick 0");
        game.act("click 0");
        assertEquals(first, labels(game).get(0));
    }
}
