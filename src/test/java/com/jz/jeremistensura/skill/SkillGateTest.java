/*
 * Switching skills off in features.toml and reloading it gates them at run time, and after the
 * edit scope ends they tick again. Inside editConfig, Disaster of Floods refuses activation and
 * leaves the golem untamed. Dawn of Creation, which was toggled on before the edit, can be toggled
 * off but not back on. Once the lambda returns, ticking tames the golem.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.GameFixture.editConfig;
import static com.jz.jeremistensura.GameFixture.learn;
import static org.junit.jupiter.api.Assertions.*;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.IronGolem;
import org.junit.jupiter.api.Test;

/** features.toml's [skills] switches: a disabled Skill cannot be activated, toggled on or ticked; toggling it off stays possible. */
class SkillGateTest {
    @Test
    void aSkillDisabledByTheServerConfigIsRefused() {
        GameFixture game = new GameFixture();
        learn(game.player(), ModSkills.DISASTER_OF_FLOODS);
        ManasSkillInstance dawn = learn(game.player(), ModSkills.DAWN_OF_CREATION);
        game.act("toggle jeremis_tensura:dawn_of_creation");
        EnergyHelper.setMaxMagicule(game.player(), 1_000_000);
        // The golem's JeremisBeastOwner UUID tag is how taming is detected.
        IronGolem beast = Kit.spawn(game, EntityType.IRON_GOLEM, 0, 4);
        // The replace needs a line reading exactly "[skills]" followed by a newline in the file.
        editConfig(FeatureConfig.FILE_NAME, text -> text.replace("[skills]\n", "[skills]\ndisaster_of_floods = false\ndawn_of_creation = false\n"), FeatureConfig::reload, () -> {
            game.act("/jeremistensura admin config reload");
            String pressed = game.shown("skill jeremis_tensura:disaster_of_floods 0");
            assertTrue(pressed.contains("[action bar] That Skill is disabled by server config.") && pressed.contains("did not activate"), pressed);
            game.act("tick 40");
            assertFalse(beast.getPersistentData().hasUUID("JeremisBeastOwner"), "a disabled Skill does not tick");
            // The first toggle switches the skill off and is allowed; the second would switch it
            // on and is refused.
            assertFalse(game.shown("toggle jeremis_tensura:dawn_of_creation").contains("did not toggle"));
            assertFalse(dawn.isToggled());
            assertTrue(game.shown("toggle jeremis_tensura:dawn_of_creation").contains("did not toggle"));
        });
        // These ticks run after the lambda, and the tag appearing now is what the message counts
        // as enabled again.
        game.act("tick 40");
        assertTrue(beast.getPersistentData().hasUUID("JeremisBeastOwner"), "enabled again: weak beasts are tamed by themselves");
    }
}
