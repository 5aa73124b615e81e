// Stand-in for Minecraft's Items (not served): the vanilla items the mod names, registered as minecraft:<name> (blocks' items as their BlockItem).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = register("air", new BlockItem(Blocks.AIR, new Item.Properties()));
    public static final Item EGG = register("egg", new Item(new Item.Properties().stacksTo(16)));
    public static final Item CHICKEN = register("chicken", new Item(new Item.Properties().food(new FoodProperties(2, 1.2F))));
    public static final Item DARK_OAK_DOOR = register("dark_oak_door", new BlockItem(Blocks.DARK_OAK_DOOR, new Item.Properties()));
    /**
     * A plain item, so an empty bucket picks up no fluid, unlike the game's empty BucketItem.
     */
    public static final Item BUCKET = register("bucket", new Item(new Item.Properties().stacksTo(16)));

    static {
        register("water_bucket", new BucketItem(Blocks.WATER, new Item.Properties().stacksTo(1)));
        // The other items the mod's code and data name by id (menu icons, shop rules and prices, objectives, recipes): plain entries.
        for (String name : ("amethyst_shard armor_stand arrow barrier beacon bedrock bell book chain chain_command_block chest clock command_block "
                + "command_block_minecart comparator compass debug_stick diamond dirt dragon_egg echo_shard elytra emerald enchanted_book "
                + "enchanted_golden_apple end_crystal end_portal_frame ender_chest ender_eye ender_pearl experience_bottle filled_map glowstone_dust "
                + "gold_block gold_ingot gold_nugget golden_apple golden_helmet grass_block gray_dye gunpowder heart_of_the_sea hopper iron_ingot "
                + "iron_sword jigsaw jukebox knowledge_book lead leather light light_blue_banner lightning_rod lime_banner lime_concrete lime_dye "
                + "lodestone map milk_bucket music_disc_11 name_tag nether_star netherite_ingot netherite_sword netherrack oak_door paper "
                + "petrified_oak_slab player_head recovery_compass red_banner red_dye redstone redstone_block reinforced_deepslate repeater "
                + "repeating_command_block shield shulker_shell skeleton_skull spawner spyglass stone structure_block structure_void target tnt "
                + "totem_of_undying trial_key trial_spawner vault white_banner wither_rose writable_book written_book").split(" ")) {
            Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.withDefaultNamespace(name));
            // Weapons, armour and tools are single-stack, as the game's damageable items are.
            Item.Properties properties = name.matches(".*_sword|golden_helmet|shield|elytra") ? new Item.Properties().stacksTo(1) : new Item.Properties();
            // Everything else stacks to 64 with plain behaviour, unlike the game, where for
            // example ender pearls stack to 16 and totems, music discs and milk buckets to 1, and
            // eggs and ender pearls are thrown.
            register(name, block != null ? new BlockItem(block, properties) : name.endsWith("_sword") ? new SwordItem(properties) : new Item(properties));
        }
    }

    private Items() {}

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }
}
