// Stand-in for Minecraft's Rarity (not served): an item's rarity (its name colour is not drawn here).
package net.minecraft.world.item;

public enum Rarity { COMMON, UNCOMMON, RARE, EPIC }
