// Stand-in for Minecraft's CreativeModeTabs (not served): the keys of the vanilla creative tabs.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreativeModeTabs {
    /**
     * Only three of the game's tabs exist here.
     */
    public static final ResourceKey<CreativeModeTab> NATURAL_BLOCKS = key("natural_blocks");
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = key("tools_and_utilities");
    public static final ResourceKey<CreativeModeTab> SPAWN_EGGS = key("spawn_eggs");

    private CreativeModeTabs() {}

    /** Stand-in internal: the tabs the launcher builds (BuildCreativeModeTabContentsEvent once each). */
    public static List<ResourceKey<CreativeModeTab>> keys() { return List.of(NATURAL_BLOCKS, TOOLS_AND_UTILITIES, SPAWN_EGGS); }

    private static ResourceKey<CreativeModeTab> key(String name) {
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.withDefaultNamespace(name));
    }
}
