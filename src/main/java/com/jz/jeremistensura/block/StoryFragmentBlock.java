/*
 * A block that holds a StoryFragmentBlockEntity, glows at light level 8 and has no loot table. The
 * codec ignores the properties it is given and always builds the block with fixed properties.
 */
package com.jz.jeremistensura.block;

import com.jz.jeremistensura.story.StoryFragmentBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class StoryFragmentBlock extends BaseEntityBlock {
    public static final MapCodec<StoryFragmentBlock> CODEC =
            simpleCodec(properties -> new StoryFragmentBlock());

    public StoryFragmentBlock() {
        super(BlockBehaviour.Properties.of()
                .strength(1.8F, 6.0F)
                .lightLevel(state -> 8)
                .noLootTable());
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StoryFragmentBlockEntity(pos, state);
    }

    /**
     * BaseEntityBlock defaults to an invisible render shape, so MODEL is returned for the block to
     * be drawn.
     */
    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }
}
