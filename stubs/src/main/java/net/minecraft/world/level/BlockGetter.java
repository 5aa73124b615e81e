// Stand-in for Minecraft's BlockGetter (not served): read access to blocks (a Level is one).
package net.minecraft.world.level;

/**
 * Declares nothing here, while Minecraft puts getBlockState on it.
 */
public interface BlockGetter {}
