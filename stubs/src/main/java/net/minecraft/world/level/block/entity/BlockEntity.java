// Stand-in for Minecraft's BlockEntity (not served): data attached to one placed block (the level keeps it by position); subclasses save/load their NBT.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    /**
     * This keeps neither the type, the position nor the state; Minecraft's block entity stores all
     * three.
     */
    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {}

    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {}
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {}

    /** The block entity's own data (the level saves it with the block). */
    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    /** The block entity's data as the game copies it elsewhere (no id or position is needed here). */
    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }

    /** Reads what saveWithoutMetadata wrote (the level loads it with the block). */
    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) { loadAdditional(tag, registries); }

    /** Marks the block entity changed (the chunk would be saved): the level saves every block entity. */
    public void setChanged() {}
}
