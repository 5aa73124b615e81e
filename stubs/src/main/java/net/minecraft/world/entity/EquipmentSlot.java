// Stand-in for Minecraft's EquipmentSlot (not served): the hands and armour slots of a living entity.
package net.minecraft.world.entity;

/**
 * The game also has a BODY slot, which this stub lacks.
 */
public enum EquipmentSlot { MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD }
