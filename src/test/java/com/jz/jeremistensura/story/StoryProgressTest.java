package com.jz.jeremistensura.story;

import static com.jz.jeremistensura.GameFixture.paidWorld;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;

import org.junit.jupiter.api.Test;

class StoryProgressTest {
    private final GameFixture game = paidWorld();

    private List<Integer> progress() {
        PlayerStoryData data = PlayerStoryData.get(game.player());
        return List.of(data.objectiveProgress(ResourceLocation.parse("jeremis_tensura:the_first_kill"), "kill_entities_0"),
                data.objectiveProgress(ResourceLocation.parse("jeremis_tensura:hunter_of_giants"), "kill_boss_0"),
                data.objectiveProgress(ResourceLocation.parse("jeremis_tensura:the_one_who_endured"), "take_damage_0"));
    }

    @Test
    void killsAndDamageTakenAdvanceObjectivesButFarmedOnesDoNot() {
        ServerPlayer dev = game.player();
        dev.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(200);
        StoryKit.golem(game);
        game.shown("entities", "attack 0");
        assertEquals(List.of(1, 1, 0), progress());
        StoryKit.golem(game).getPersistentData().putBoolean("no_story_progress", true);
        game.shown("entities", "attack 0");
        assertEquals(List.of(1, 1, 0), progress());

        IronGolem attacker = StoryKit.golem(game);
        dev.hurt(dev.damageSources().mobAttack(attacker), 5F);
        game.act("tick 20");
        dev.hurt(dev.damageSources().playerAttack(dev), 5F);
        assertEquals(List.of(1, 1, 5), progress());
    }

    @Test
    void hiddenStoryShowsItselfOnceItProgresses() {
        game.act("/jeremistensura story");
        assertTrue(game.click("quasi_mythical").contains("??? Hidden Story\nLook closer at what others hide."));
        assertTrue(game.shown("/jeremistensura debug story fireevent Dev hidden_stat_revealed")
                .contains("A forgotten fragment of your story has begun to take shape."));
        game.act("/jeremistensura story");
        String page = game.click("quasi_mythical");
        assertTrue(page.contains("The One Who Reads\nProgress 1/25") && !page.contains("??? Hidden Story"), page);
    }
}
