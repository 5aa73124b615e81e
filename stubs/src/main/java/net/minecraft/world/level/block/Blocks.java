// Stand-in for Minecraft's Blocks (not served): the vanilla blocks the mod names, registered as minecraft:<name>.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    /**
     * A plain Block without noCollission, unlike Minecraft's AirBlock; BlockState keeps it
     * passable only by checking for this instance.
     */
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().noLootTable()));
    public static final Block OBSIDIAN = register("obsidian", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(50.0F, 1200.0F)));
    public static final Block WHITE_WOOL = register("white_wool", new Block(BlockBehaviour.Properties.of().strength(0.8F, 0.8F)));
    public static final Block GOLD_BLOCK = register("gold_block", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(3.0F, 6.0F)));
    /**
     * A plain Block, so placing it makes no block entity, unlike BeaconBlock.
     */
    public static final Block BEACON = register("beacon", new Block(BlockBehaviour.Properties.of().strength(3.0F, 3.0F).lightLevel(state -> 15).noOcclusion()));
    public static final Block LODESTONE = register("lodestone", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(3.5F, 3.5F)));
    public static final Block END_STONE = register("end_stone", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(3.0F, 9.0F)));
    public static final Block LIGHT_BLUE_STAINED_GLASS = register("light_blue_stained_glass", new Block(BlockBehaviour.Properties.of().strength(0.3F, 0.3F).noOcclusion()));
    public static final Block BARRIER = register("barrier", new Block(BlockBehaviour.Properties.of().strength(-1.0F, 3600000.8F).noLootTable().noOcclusion()));
    public static final Block DARK_OAK_PLANKS = register("dark_oak_planks", new Block(BlockBehaviour.Properties.of().strength(2.0F, 3.0F)));
    public static final Block LIME_CONCRETE = register("lime_concrete", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(1.8F, 1.8F)));
    public static final Block RED_CONCRETE = register("red_concrete", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(1.8F, 1.8F)));
    public static final Block DARK_OAK_DOOR = register("dark_oak_door", new DoorBlock(BlockBehaviour.Properties.of().strength(3.0F, 3.0F).noOcclusion()));
    // The overworld's flat ground (Level), water (placed with a water bucket) and the jukebox that plays music discs.
    public static final Block BEDROCK = register("bedrock", new Block(BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block DIRT = register("dirt", new Block(BlockBehaviour.Properties.of().strength(0.5F, 0.5F)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(BlockBehaviour.Properties.of().strength(0.6F, 0.6F)));
    /**
     * A plain Block that holds no fluid and never flows, unlike Minecraft's LiquidBlock.
     */
    public static final Block WATER = register("water", new Block(BlockBehaviour.Properties.of().noCollission().strength(100.0F, 100.0F).noLootTable()));
    /**
     * Also a plain Block without a block entity, unlike JukeboxBlock.
     */
    public static final Block JUKEBOX = register("jukebox", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));

    private Blocks() {}

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
