/*
 * Declares the mod's six blocks in a deferred register under the "jeremis_tensura" namespace, each
 * held by a DeferredHolder whose get() yields the block only after init has attached the register
 * to the mod event bus and registration has run. Other registries, such as the story fragment
 * block entity type, read these holders inside their own suppliers rather than at class load.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.block.DokkaebiBarrierBlock;
import com.jz.jeremistensura.block.RestlessDomainBlock;
import com.jz.jeremistensura.block.StoryFragmentBlock;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {
    private ModBlocks() {}

    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "jeremis_tensura");

    public static final DeferredHolder<Block, StoryFragmentBlock> STORY_FRAGMENT =
            BLOCKS.register("story_fragment", StoryFragmentBlock::new);
    /**
     * strength takes hardness then blast resistance, and requiresCorrectToolForDrops means
     * breaking it without the right tool yields no drop; charred soul rock below follows the same
     * pattern at lower values.
     */
    public static final DeferredHolder<Block, Block> DEMON_STONE =
            BLOCKS.register("demon_stone", () -> new Block(BlockBehaviour.Properties.of().strength(3.0F, 9.0F).requiresCorrectToolForDrops()));
    public static final DeferredHolder<Block, Block> CHARRED_SOUL_ROCK =
            BLOCKS.register("charred_soul_rock", () -> new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops()));
    // Idle Death Gamble: the white inner layer and floor, and the black outer shell.
    public static final DeferredHolder<Block, RestlessDomainBlock> IDLE_DEATH_GAMBLE_INNER =
            BLOCKS.register("idle_death_gamble_inner", () -> new RestlessDomainBlock(-1.0F, 3600000.0F, 15));
    /**
     * Takes the same first two arguments as the inner layer; only the last argument differs, 0
     * here against 15 there.
     */
    public static final DeferredHolder<Block, RestlessDomainBlock> DOMAIN_BARRIER_OUTER =
            BLOCKS.register("domain_barrier_outer", () -> new RestlessDomainBlock(-1.0F, 3600000.0F, 0));
    public static final DeferredHolder<Block, DokkaebiBarrierBlock> DOKKAEBI_BARRIER =
            BLOCKS.register("dokkaebi_barrier", DokkaebiBarrierBlock::new);

    public static void init(IEventBus eventBus) {
        BLOCKS.register(eventBus);
    }
}
