// Stand-in for Minecraft's TooltipFlag (not served): whether a tooltip is drawn in normal or advanced mode.
package net.minecraft.world.item;

public interface TooltipFlag {
    Default NORMAL = new Default(false, false);

    record Default(boolean advanced, boolean creative) implements TooltipFlag {}
}
