// Stand-in for Minecraft's BlockItem (not served): the item form of a block; using it on a block places it.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    /** Places the block against the clicked face; NeoForge's EntityPlaceEvent may cancel it. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        BlockPos pos = context.getClickedPos().relative(context.getClickedFace());
        BlockState state = block.defaultBlockState();
        // Only air is replaced here; the game also places into replaceable blocks such as grass.
        if (!context.getLevel().getBlockState(pos).isAir()
                || NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(pos, state, context.getPlayer())).isCanceled()) return InteractionResult.FAIL;
        context.getLevel().setBlock(pos, state, 3);
        if (!context.getPlayer().getAbilities().instabuild) context.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }

    @Override public String getDescriptionId() { return block.getDescriptionId(); }
}
