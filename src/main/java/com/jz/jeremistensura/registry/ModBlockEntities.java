/*
 * Declares the mod's one block entity type, for the story fragment block, in a deferred register
 * under the "jeremis_tensura" namespace; nothing is registered until init attaches that register
 * to the mod event bus.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.story.StoryFragmentBlockEntity;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {
    private ModBlockEntities() {}

    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "jeremis_tensura");

    /**
     * The supplier reads ModBlocks.STORY_FRAGMENT, so it can only run once that block exists; the
     * set makes that block the only one this type attaches to.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StoryFragmentBlockEntity>> STORY_FRAGMENT =
            BLOCK_ENTITIES.register("story_fragment", () -> new BlockEntityType<>(StoryFragmentBlockEntity::new, Set.of(ModBlocks.STORY_FRAGMENT.get())));

    public static void init(IEventBus eventBus) {
        BLOCK_ENTITIES.register(eventBus);
    }
}
