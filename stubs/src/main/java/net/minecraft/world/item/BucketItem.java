// Stand-in for Minecraft's BucketItem (not served): a bucket holding a fluid (its block here); used on a block it pours the fluid against the clicked face and is left empty.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;

public class BucketItem extends Item {
    private final Block content;

    public BucketItem(Block content, Item.Properties properties) {
        super(properties);
        this.content = content;
    }

    /**
     * The game pours from use with a ray trace, not useOn.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        BlockPos pos = context.getClickedPos().relative(context.getClickedFace());
        if (!context.getLevel().getBlockState(pos).isAir()) return InteractionResult.FAIL;
        context.getLevel().setBlock(pos, content.defaultBlockState(), 3);
        if (context.getPlayer().getAbilities().instabuild) return InteractionResult.SUCCESS;
        context.getItemInHand().shrink(1);
        context.getPlayer().getInventory().add(new ItemStack(Items.BUCKET));
        return InteractionResult.SUCCESS;
    }
}
