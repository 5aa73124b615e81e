package com.jz.jeremistensura.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FeatureConfigTest {
    @TempDir
    static Path configDir;

    @Test
    void firstLoadWritesDefaultsAndEditsSurviveReload() throws Exception {
        FMLPaths.setConfigDir(configDir);
        // The class binds its file when first used; another test may have loaded it with another folder.
        Field field = FeatureConfig.class.getDeclaredField("PATH");
        field.setAccessible(true);
        Path file = (Path) field.get(null);
        String original = Files.isRegularFile(file) ? Files.readString(file) : null;
        ResourceLocation theWorld = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "the_world");
        try {
            Files.deleteIfExists(file);
            FeatureConfig.load();
            String written = Files.readString(file);
            assertTrue(written.contains("custom_skills = true") && written.contains("harem_count = 8"), written);
            assertTrue(FeatureConfig.skillEnabled(theWorld));

            // The user raises a value, drops a key and disables one Skill.
            Files.writeString(file, written.replace("maximum_bodies = 3", "maximum_bodies = 7")
                    .replace("harem_count = 8\n", "").replace("[skills]\n", "[skills]\nthe_world = false\n"));
            FeatureConfig.reload();

            assertEquals(7, FeatureConfig.avatarMaximumBodies());
            assertEquals(8, FeatureConfig.avatarHaremCount());
            assertTrue(Files.readString(file).contains("harem_count = 8"), "missing default merged back");
            assertTrue(Files.readString(file).contains("maximum_bodies = 7"), "user value kept");
            assertFalse(FeatureConfig.skillEnabled(theWorld));
            assertTrue(FeatureConfig.skillEnabled(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "avatar")));
        } finally {
            if (original != null) {
                Files.writeString(file, original);
            } else {
                Files.deleteIfExists(file);
            }
            FeatureConfig.reload();
        }
    }
}
