// Stand-in for Minecraft's UseOnContext (not served): who used which hand's item on which block face.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class UseOnContext {
    private final Player player;
    private final BlockPos clickedPos;
    private final Direction clickedFace;
    private final Level level;
    private final ItemStack itemStack;

    /** Stand-in internal (the real one takes a BlockHitResult): the player clicks face {@code face} of the block at {@code pos}. */
    public UseOnContext(Player player, InteractionHand hand, BlockPos pos, Direction face) {
        this.player = player;
        this.clickedPos = pos;
        this.clickedFace = face;
        this.level = player.level();
        this.itemStack = player.getItemInHand(hand);
    }

    public BlockPos getClickedPos() { return clickedPos; }
    public Direction getClickedFace() { return clickedFace; }
    public ItemStack getItemInHand() { return itemStack; }
    public Player getPlayer() { return player; }
    public Level getLevel() { return level; }
}
