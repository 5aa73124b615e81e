package com.jz.jeremistensura.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

class FeatureConfigTest {
    @Test
    void defaultsAreWrittenEditsSurviveTheAdminReloadAndADisabledSkillIsRefused() throws Exception {
        GameFixture game = new GameFixture();
        Path file = FMLPaths.CONFIGDIR.get().resolve("jeremistensura").resolve("features.toml");
        String written = Files.readString(file);
        assertTrue(written.contains("custom_skills = true") && written.contains("harem_count = 8"), written);
        try {
            // The user raises a value, drops a key and disables one Skill.
            Files.writeString(file, written.replace("maximum_bodies = 3", "maximum_bodies = 7")
                    .replace("harem_count = 8\n", "").replace("[skills]\n", "[skills]\nthe_world = false\n"));
            game.act("/jeremistensura admin config reload");

            String merged = Files.readString(file);
            assertTrue(merged.contains("harem_count = 8"), "missing default merged back");
            assertTrue(merged.contains("maximum_bodies = 7"), "user value kept");
            assertEquals(7, FeatureConfig.avatarMaximumBodies());
            assertFalse(SkillAPI.getSkillsFrom(game.player()).learnSkill(ModSkills.THE_WORLD.get().createDefaultInstance(), null));
            assertTrue(SkillAPI.getSkillsFrom(game.player()).learnSkill(ModSkills.AVATAR.get().createDefaultInstance(), null));
        } finally {
            Files.writeString(file, written);
            FeatureConfig.reload();
        }
    }
}
