// Stand-in for Minecraft's SwordItem (not served): the item class of swords (the mod tests held items against it).
package net.minecraft.world.item;

public class SwordItem extends Item {
    public SwordItem(Item.Properties properties) { super(properties); }
}
