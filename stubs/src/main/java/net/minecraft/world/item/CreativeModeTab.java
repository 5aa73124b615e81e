// Stand-in for Minecraft's CreativeModeTab (not served): a creative inventory tab, known by its key (CreativeModeTabs).
package net.minecraft.world.item;

public class CreativeModeTab {}
