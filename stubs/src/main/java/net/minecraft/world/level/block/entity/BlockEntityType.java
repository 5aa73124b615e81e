// Stand-in for Minecraft's BlockEntityType (not served): a registered kind of block entity (the blocks make theirs: EntityBlock.newBlockEntity).
package net.minecraft.world.level.block.entity;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * This stores neither the factory nor the valid blocks, unlike Minecraft's.
 */
public class BlockEntityType<T extends BlockEntity> {
    /** Stand-in: the real constructor also takes a data fixer type. */
    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {}

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }
}
