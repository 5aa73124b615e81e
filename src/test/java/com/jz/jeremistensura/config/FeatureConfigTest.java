package com.jz.jeremistensura.config;

import static com.jz.jeremistensura.GameFixture.config;
import static com.jz.jeremistensura.GameFixture.editConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import org.junit.jupiter.api.Test;

class FeatureConfigTest {
    @Test
    void defaultsAreWrittenEditsSurviveTheAdminReloadAndADisabledSkillIsRefused() {
        GameFixture game = new GameFixture();
        editConfig(FeatureConfig.FILE_NAME, written -> {
            assertTrue(written.contains("custom_skills = true") && written.contains("harem_count = 8"), written);
            // The user raises a value, drops a key and disables one Skill.
            return written.replace("maximum_bodies = 3", "maximum_bodies = 7").replace("harem_count = 8\n", "").replace("[skills]\n", "[skills]\nthe_world = false\n");
        }, FeatureConfig::reload, () -> {
            game.act("/jeremistensura admin config reload");
            String merged = config(FeatureConfig.FILE_NAME);
            assertTrue(merged.contains("harem_count = 8"), "missing default merged back");
            assertTrue(merged.contains("maximum_bodies = 7"), "user value kept");
            assertEquals(7, FeatureConfig.avatarMaximumBodies());
            assertFalse(SkillAPI.getSkillsFrom(game.player()).learnSkill(ModSkills.THE_WORLD.get().createDefaultInstance(), null));
            assertTrue(SkillAPI.getSkillsFrom(game.player()).learnSkill(ModSkills.AVATAR.get().createDefaultInstance(), null));
        });
    }
}
