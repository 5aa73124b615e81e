// Stand-in for Minecraft's DoubleBlockHalf (not served): the upper or lower half of a two-block-high block.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf { UPPER, LOWER }
