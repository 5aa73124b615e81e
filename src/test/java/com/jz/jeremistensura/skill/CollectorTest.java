/*
 * Tests the Collector skill against an Iron Golem given Skills. Mode 0 takes a Skill from a
 * looked-at target but never a world authority such as Dawn of Creation. Mode 1, Order 6, puts
 * short cooldowns on the target's Skills and its own. A target whose EP is too high is refused,
 * and the refusal still costs the mode's cooldown.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.GameFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.IronGolem;
import org.junit.jupiter.api.Test;

class CollectorTest {
    @Test
    void aFineAdditionCollectsALookedAtTargetsSkill() {
        GameFixture game = new GameFixture();
        ManasSkillInstance collector = learn(game.player(), ModSkills.COLLECTOR);
        // 2100 is 5% above a 2000 base max EP.
        assertEquals(2100, EnergyHelper.getMaxEP(game.player()), 0.001, "+5% max EP on learning");
        magicule(game.player(), 1_000_000);
        IronGolem golem = Kit.spawn(game, EntityType.IRON_GOLEM, 0, 4);
        learn(golem, ModSkills.DAWN_OF_CREATION);
        learn(golem, ModSkills.FALSE_MIRAGE);
        String shown = "";
        // A use may not collect, so the cooldown is cleared and mode 0 tried again, up to 40
        // times, until the success message appears.
        for (int i = 0; i < 40 && !shown.contains("A fine addition"); i++) {
            collector.setCoolDown(0, CollectorSkill.MODE_A_FINE_ADDITION);
            shown = game.shown("skill jeremis_tensura:collector 0");
        }
        assertTrue(shown.contains("A fine addition to your collection."), shown);
        assertNotNull(skill(game.player(), ModSkills.FALSE_MIRAGE));
        assertNull(skill(game.player(), ModSkills.DAWN_OF_CREATION), "world authorities are never collected");
        // Only False Mirage counts as obtained; Dawn of Creation stays with the golem.
        assertEquals(1, CollectorSkill.getObtainedCount(collector));
    }

    @Test
    void order6AndTheCollectionLimits() {
        GameFixture game = new GameFixture();
        ManasSkillInstance collector = learn(game.player(), ModSkills.COLLECTOR);
        magicule(game.player(), 1_000_000);
        // Before any golem is spawned, mode 0 finds no target.
        assertTrue(game.shown("skill jeremis_tensura:collector 0").contains("No valid collection target."));
        IronGolem golem = Kit.spawn(game, EntityType.IRON_GOLEM, 0, 4);
        ManasSkillInstance mirage = learn(golem, ModSkills.FALSE_MIRAGE);

        // Order 6 puts 3 s cooldowns (5 s mastered) on every Skill of the target.
        assertTrue(game.shown("skill jeremis_tensura:collector 1").contains("Order 6 imposed 3s cooldowns."));
        assertTrue(mirage.onCoolDown(FalseMirageSkill.MODE_STUBBORNNESS) && mirage.onCoolDown(FalseMirageSkill.MODE_REFUSAL));
        // 80 ticks are 4 seconds, past the 3-second imposed cooldown, yet Collector's own Order 6
        // cooldown is still running.
        game.act("tick 80");
        assertFalse(mirage.onCoolDown(FalseMirageSkill.MODE_STUBBORNNESS), "the imposed cooldown lasts 3 seconds");
        assertTrue(collector.onCoolDown(CollectorSkill.MODE_ORDER_6));

        // 2,000,000 max magicules lift the golem's EP above the collectible limit.
        EnergyHelper.setMaxMagicule(golem, 2_000_000);
        assertTrue(game.shown("skill jeremis_tensura:collector 0").contains("Target's EP is too high to collect from."));
        assertTrue(collector.onCoolDown(CollectorSkill.MODE_A_FINE_ADDITION));
    }
}
