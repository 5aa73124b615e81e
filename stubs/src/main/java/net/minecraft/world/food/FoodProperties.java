// Stand-in for Minecraft's FoodProperties (not served): what eating an item gives (nutrition and saturation).
package net.minecraft.world.food;

/**
 * Only two of the game's food fields exist here.
 */
public record FoodProperties(int nutrition, float saturation) {}
