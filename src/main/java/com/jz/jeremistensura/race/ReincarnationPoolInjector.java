package com.jz.jeremistensura.race;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.ReturnerConfig;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * The mod's entry-level Unique Skills for the reincarnation starter pool. Rebuilt on every call (construction, common setup,
 * config reload): ids whose Skill is not registered (yet) or is switched off are left out, so early calls are harmless.
 */
public final class ReincarnationPoolInjector {
    private static final List<String> STARTER_UNIQUES = List.of("false_mirage", "collector", "equivalent_exchange", "adaptor", "reader",
            "returner", "the_world", "heavenly_acceleration", "divine_blessing", "restless_gambler", "evil_kitchen", "rulebook", "judgement", "avatar");
    private static volatile List<ResourceLocation> pool = List.of();

    private ReincarnationPoolInjector() {}

    /**
     * Rebuilds the pool from scratch on every call, so a skill that was switched off since the
     * last call drops out as well.
     */
    public static void inject() {
        List<ResourceLocation> out = new ArrayList<>();
        for (String path : STARTER_UNIQUES) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
            // Every id must be registered and enabled. "returner" also needs both Returner config
            // flags, so it can be excluded while the other skills stay in.
            if (SkillAPI.getSkillRegistry().get(id) != null && FeatureConfig.skillEnabled(id)
                    && (!path.equals("returner") || ReturnerConfig.enabled() && ReturnerConfig.starterPoolEnabled())) out.add(id);
        }
        // Publishes an unmodifiable copy through the volatile field, so readers see either the old
        // list or the new one, never a list half built.
        pool = List.copyOf(out);
    }

    /** The current starter pool of unevolved Unique Skills. */
    public static List<ResourceLocation> starterUniques() { return pool; }
}
