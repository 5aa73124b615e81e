/*
 * Registers the mod's items and puts them into vanilla creative tabs. Each public holder is
 * registered through one deferred register, so no item object exists until the registry event
 * builds it from its supplier. Block items read their block from ModBlocks when built, the music
 * discs point at jukebox song keys from ModJukeboxSongs, and most spawn eggs pass a string id to
 * their item class. init must be called with the mod event bus: it binds the register and hooks
 * the tab listener that lists these holders.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.item.ConstellationSpawnEggItem;
import com.jz.jeremistensura.item.GuidebookItem;
import com.jz.jeremistensura.item.NpcIncarnationSpawnEggItem;
import com.jz.jeremistensura.item.ReturnerInstructionItem;
import com.jz.jeremistensura.item.ReturnerKnowledgeFragmentItem;
import com.jz.jeremistensura.item.SponsorSeveranceSealItem;
import com.jz.jeremistensura.item.StoryFragmentItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    private ModItems() {}

    /**
     * Owns every item entry under the mod namespace. A holder stays unbound until this register is
     * attached to the bus in init and the item registry event fires, so calling get() on any
     * holder earlier does not yield an item.
     */
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "jeremis_tensura");

    /**
     * Constructor references and lambdas act as suppliers, so each item is built during
     * registration rather than when this class loads.
     */
    public static final DeferredHolder<Item, GuidebookItem> GUIDEBOOK = ITEMS.register("guidebook", GuidebookItem::new);
    public static final DeferredHolder<Item, SponsorSeveranceSealItem> SPONSOR_SEVERANCE_SEAL =
            ITEMS.register("sponsor_severance_seal", SponsorSeveranceSealItem::new);
    public static final DeferredHolder<Item, StoryFragmentItem> STORY_FRAGMENT =
            ITEMS.register("story_fragment", StoryFragmentItem::new);

    /**
     * Both books share one class, and the Kind value passed in is the only difference between
     * them. A further variant needs its own enum value and its own registration.
     */
    public static final DeferredHolder<Item, ReturnerInstructionItem> RETURNER_MAGIC_BOOK =
            ITEMS.register("returner_magic_instruction_book", () -> new ReturnerInstructionItem(ReturnerInstructionItem.Kind.MAGIC));
    public static final DeferredHolder<Item, ReturnerInstructionItem> RETURNER_BATTLEWILL_MANUAL =
            ITEMS.register("returner_battlewill_manual", () -> new ReturnerInstructionItem(ReturnerInstructionItem.Kind.BATTLEWILL));
    public static final DeferredHolder<Item, ReturnerKnowledgeFragmentItem> RETURNER_KNOWLEDGE_FRAGMENT =
            ITEMS.register("returner_knowledge_fragment", ReturnerKnowledgeFragmentItem::new);

    /**
     * The supplier calls ModBlocks.DEMON_STONE.get(), which needs that block to be registered
     * already. NeoForge fires block registration before item registration, so this holds as long
     * as the block's register is attached to the same bus.
     */
    public static final DeferredHolder<Item, BlockItem> DEMON_STONE =
            ITEMS.register("demon_stone", () -> new BlockItem(ModBlocks.DEMON_STONE.get(), new Item.Properties()));

    public static final DeferredHolder<Item, BlockItem> CHARRED_SOUL_ROCK =
            ITEMS.register("charred_soul_rock", () -> new BlockItem(ModBlocks.CHARRED_SOUL_ROCK.get(), new Item.Properties()));
    /**
     * A plain Item with no subclass, so it has no use behaviour of its own. Only the stack limit
     * of 1 and the epic rarity, which colours its name, are set.
     */
    public static final DeferredHolder<Item, Item> GASTER_BLASTER_FOCUS =
            ITEMS.register("gaster_blaster_focus", () -> new Item(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));
    /**
     * This is the only egg built with null instead of an id string. It is listed first in both
     * tabs that hold eggs.
     */
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> NPC_INCARNATION_SPAWN_EGG =
            ITEMS.register("npc_incarnation_spawn_egg", () -> new NpcIncarnationSpawnEggItem(null));
    /**
     * From here on, each egg's registry id is the string passed to the constructor plus
     * "_spawn_egg". Field names and ids differ in several entries. The registry id is what saved
     * item stacks and data files refer to, so changing an id breaks existing references while
     * renaming a field does not.
     */
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> JEREMI3639_DEFENDER_SPAWN_EGG =
            ITEMS.register("warden7201_defender_spawn_egg", () -> new NpcIncarnationSpawnEggItem("warden7201_defender"));
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> JEREMI3639_BERSERKER_SPAWN_EGG =
            ITEMS.register("warden7201_berserker_spawn_egg", () -> new NpcIncarnationSpawnEggItem("warden7201_berserker"));
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> ARCHELONIV_SPAWN_EGG =
            ITEMS.register("tidecaller_spawn_egg", () -> new NpcIncarnationSpawnEggItem("tidecaller"));
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> DUCK912_SPAWN_EGG =
            ITEMS.register("pebble404_spawn_egg", () -> new NpcIncarnationSpawnEggItem("pebble404"));
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> JACKARIF_SPAWN_EGG =
            ITEMS.register("ironfern_spawn_egg", () -> new NpcIncarnationSpawnEggItem("ironfern"));
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> NIXILYY_SPAWN_EGG =
            ITEMS.register("moonwisp_spawn_egg", () -> new NpcIncarnationSpawnEggItem("moonwisp"));
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> SACRIFICED_SHADOW_SPAWN_EGG =
            ITEMS.register("sacrificed_shadow_spawn_egg", () -> new NpcIncarnationSpawnEggItem("sacrificed_shadow"));
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> K0R0SUK3_SPAWN_EGG =
            ITEMS.register("ashgrove_spawn_egg", () -> new NpcIncarnationSpawnEggItem("ashgrove"));
    /**
     * Same pattern with a separate egg class: the constructor argument is the registry id without
     * the "_spawn_egg" suffix.
     */
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> MASS_PRODUCTION_MAKER_SPAWN_EGG =
            ITEMS.register("mass_production_maker_spawn_egg", () -> new ConstellationSpawnEggItem("mass_production_maker"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> QUEEN_OF_THE_DARKEST_SPRING_SPAWN_EGG =
            ITEMS.register("queen_of_the_darkest_spring_spawn_egg", () -> new ConstellationSpawnEggItem("queen_of_the_darkest_spring"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> DEMON_LIKE_JUDGE_OF_FIRE_SPAWN_EGG =
            ITEMS.register("demon_like_judge_of_fire_spawn_egg", () -> new ConstellationSpawnEggItem("demon_like_judge_of_fire"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> ABYSSAL_BLACK_FLAME_DRAGON_SPAWN_EGG =
            ITEMS.register("abyssal_black_flame_dragon_spawn_egg", () -> new ConstellationSpawnEggItem("abyssal_black_flame_dragon"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> SUPREME_GOD_OF_LIGHT_SPAWN_EGG =
            ITEMS.register("supreme_god_of_light_spawn_egg", () -> new ConstellationSpawnEggItem("supreme_god_of_light"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> PRISONER_OF_THE_GOLDEN_HEADBAND_SPAWN_EGG =
            ITEMS.register("prisoner_of_the_golden_headband_spawn_egg", () -> new ConstellationSpawnEggItem("prisoner_of_the_golden_headband"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> FATHER_OF_THE_RICH_NIGHT_SPAWN_EGG =
            ITEMS.register("father_of_the_rich_night_spawn_egg", () -> new ConstellationSpawnEggItem("father_of_the_rich_night"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> SCRIBE_OF_HEAVEN_SPAWN_EGG =
            ITEMS.register("scribe_of_heaven_spawn_egg", () -> new ConstellationSpawnEggItem("scribe_of_heaven"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> LIGHTNING_THRONE_SPAWN_EGG =
            ITEMS.register("lightning_throne_spawn_egg", () -> new ConstellationSpawnEggItem("lightning_throne"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> MOST_ANCIENT_LIBERATOR_SPAWN_EGG =
            ITEMS.register("most_ancient_liberator_spawn_egg", () -> new ConstellationSpawnEggItem("most_ancient_liberator"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> WITCH_WHO_CONSUMED_HALF_THE_WORLD_SPAWN_EGG =
            ITEMS.register("witch_who_consumed_half_the_world_spawn_egg", () -> new ConstellationSpawnEggItem("witch_who_consumed_half_the_world"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> SECRETIVE_PLOTTER_SPAWN_EGG =
            ITEMS.register("secretive_plotter_spawn_egg", () -> new ConstellationSpawnEggItem("secretive_plotter"));

    /**
     * jukeboxPlayable stores a key, not a song object. The jukebox song registry is filled from
     * data, so a song definition with the same id must exist there for the disc to play. Discs
     * stack to 1 with rare rarity.
     */
    public static final DeferredHolder<Item, Item> MUSIC_DISC_FINAL_NIGHT_VAULT =
            ITEMS.register("music_disc_final_night_vault", () -> new Item(new Item.Properties()
                    .stacksTo(1)
                    .rarity(Rarity.RARE)
                    .jukeboxPlayable(ModJukeboxSongs.FINAL_NIGHT_VAULT)));
    public static final DeferredHolder<Item, Item> MUSIC_DISC_THE_SKY_KNEELS =
            ITEMS.register("music_disc_the_sky_kneels", () -> new Item(new Item.Properties()
                    .stacksTo(1)
                    .rarity(Rarity.RARE)
                    .jukeboxPlayable(ModJukeboxSongs.THE_SKY_KNEELS)));
    public static final DeferredHolder<Item, Item> MUSIC_DISC_FINAL_RECORD =
            ITEMS.register("music_disc_final_record", () -> new Item(new Item.Properties()
                    .stacksTo(1)
                    .rarity(Rarity.RARE)
                    .jukeboxPlayable(ModJukeboxSongs.FINAL_RECORD)));
    public static final DeferredHolder<Item, Item> MUSIC_DISC_HEAVEN_CANNOT_CHAIN_ME =
            ITEMS.register("music_disc_heaven_cannot_chain_me", () -> new Item(new Item.Properties()
                    .stacksTo(1)
                    .rarity(Rarity.RARE)
                    .jukeboxPlayable(ModJukeboxSongs.HEAVEN_CANNOT_CHAIN_ME)));

    /**
     * Plain items that differ only in properties: the beacon stacks to 16, and the core fragment
     * and trophy stack to 1 with epic rarity.
     */
    public static final DeferredHolder<Item, Item> NEBULA_STORY_BEACON =
            ITEMS.register("nebula_story_beacon", () -> new Item(new Item.Properties().stacksTo(16).rarity(Rarity.RARE)));
    public static final DeferredHolder<Item, Item> NEBULA_CORE_FRAGMENT =
            ITEMS.register("nebula_core_fragment", () -> new Item(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));
    public static final DeferredHolder<Item, Item> NEBULA_WAR_TROPHY =
            ITEMS.register("nebula_war_trophy", () -> new Item(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));

    /**
     * Call once, with the mod event bus, during mod construction. The first line makes the holders
     * resolvable. The second adds the tab listener, which reads those holders only after
     * registration has finished.
     */
    public static void init(IEventBus eventBus) {
        ITEMS.register(eventBus);
        eventBus.addListener(ModItems::addToCreativeTab);
    }

    /**
     * Called once for each creative tab being built. Each block compares the tab key with one
     * vanilla tab, so any other tab gets nothing. Within a tab, items appear in the order of the
     * accept calls.
     */
    private static void addToCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // The tools tab gets the guidebook, seal, story fragment and the three returner items
        // first, then every spawn egg.
        if (event.getTabKey().equals(CreativeModeTabs.TOOLS_AND_UTILITIES)) {
            event.accept(GUIDEBOOK.get());
            event.accept(SPONSOR_SEVERANCE_SEAL.get());
            event.accept(STORY_FRAGMENT.get());
            event.accept(RETURNER_MAGIC_BOOK.get());
            event.accept(RETURNER_BATTLEWILL_MANUAL.get());
            event.accept(RETURNER_KNOWLEDGE_FRAGMENT.get());
            event.accept(NPC_INCARNATION_SPAWN_EGG.get());
            event.accept(JEREMI3639_DEFENDER_SPAWN_EGG.get());
            event.accept(JEREMI3639_BERSERKER_SPAWN_EGG.get());
            event.accept(ARCHELONIV_SPAWN_EGG.get());
            event.accept(DUCK912_SPAWN_EGG.get());
            event.accept(JACKARIF_SPAWN_EGG.get());
            event.accept(NIXILYY_SPAWN_EGG.get());
            event.accept(SACRIFICED_SHADOW_SPAWN_EGG.get());
            event.accept(K0R0SUK3_SPAWN_EGG.get());
            event.accept(MASS_PRODUCTION_MAKER_SPAWN_EGG.get());
            event.accept(QUEEN_OF_THE_DARKEST_SPRING_SPAWN_EGG.get());
            event.accept(DEMON_LIKE_JUDGE_OF_FIRE_SPAWN_EGG.get());
            event.accept(ABYSSAL_BLACK_FLAME_DRAGON_SPAWN_EGG.get());
            event.accept(SUPREME_GOD_OF_LIGHT_SPAWN_EGG.get());
            event.accept(PRISONER_OF_THE_GOLDEN_HEADBAND_SPAWN_EGG.get());
            event.accept(FATHER_OF_THE_RICH_NIGHT_SPAWN_EGG.get());
            event.accept(SCRIBE_OF_HEAVEN_SPAWN_EGG.get());
            event.accept(LIGHTNING_THRONE_SPAWN_EGG.get());
            event.accept(MOST_ANCIENT_LIBERATOR_SPAWN_EGG.get());
            event.accept(WITCH_WHO_CONSUMED_HALF_THE_WORLD_SPAWN_EGG.get());
            event.accept(SECRETIVE_PLOTTER_SPAWN_EGG.get());
        }

        // Only the two block items go into the natural blocks tab.
        if (event.getTabKey().equals(CreativeModeTabs.NATURAL_BLOCKS)) {
            event.accept(DEMON_STONE.get());
            event.accept(CHARRED_SOUL_ROCK.get());
        }

        // This egg list repeats the one above, so each egg appears both here and in the tools tab.
        // A new egg must be added to both lists to show in both tabs.
        if (event.getTabKey().equals(CreativeModeTabs.SPAWN_EGGS)) {
            event.accept(NPC_INCARNATION_SPAWN_EGG.get());
            event.accept(JEREMI3639_DEFENDER_SPAWN_EGG.get());
            event.accept(JEREMI3639_BERSERKER_SPAWN_EGG.get());
            event.accept(ARCHELONIV_SPAWN_EGG.get());
            event.accept(DUCK912_SPAWN_EGG.get());
            event.accept(JACKARIF_SPAWN_EGG.get());
            event.accept(NIXILYY_SPAWN_EGG.get());
            event.accept(SACRIFICED_SHADOW_SPAWN_EGG.get());
            event.accept(K0R0SUK3_SPAWN_EGG.get());
            event.accept(MASS_PRODUCTION_MAKER_SPAWN_EGG.get());
            event.accept(QUEEN_OF_THE_DARKEST_SPRING_SPAWN_EGG.get());
            event.accept(DEMON_LIKE_JUDGE_OF_FIRE_SPAWN_EGG.get());
            event.accept(ABYSSAL_BLACK_FLAME_DRAGON_SPAWN_EGG.get());
            event.accept(SUPREME_GOD_OF_LIGHT_SPAWN_EGG.get());
            event.accept(PRISONER_OF_THE_GOLDEN_HEADBAND_SPAWN_EGG.get());
            event.accept(FATHER_OF_THE_RICH_NIGHT_SPAWN_EGG.get());
            event.accept(SCRIBE_OF_HEAVEN_SPAWN_EGG.get());
            event.accept(LIGHTNING_THRONE_SPAWN_EGG.get());
            event.accept(MOST_ANCIENT_LIBERATOR_SPAWN_EGG.get());
            event.accept(WITCH_WHO_CONSUMED_HALF_THE_WORLD_SPAWN_EGG.get());
            event.accept(SECRETIVE_PLOTTER_SPAWN_EGG.get());
        }

        // This second tools check runs after the first in the same call, so the discs and nebula
        // items follow the eggs. The tools tab therefore starts with the guidebook and ends with
        // the war trophy.
        if (event.getTabKey().equals(CreativeModeTabs.TOOLS_AND_UTILITIES)) {
            event.accept(MUSIC_DISC_FINAL_NIGHT_VAULT.get());
            event.accept(MUSIC_DISC_THE_SKY_KNEELS.get());
            event.accept(MUSIC_DISC_FINAL_RECORD.get());
            event.accept(MUSIC_DISC_HEAVEN_CANNOT_CHAIN_ME.get());
            event.accept(NEBULA_STORY_BEACON.get());
            event.accept(NEBULA_CORE_FRAGMENT.get());
            event.accept(NEBULA_WAR_TROPHY.get());
        }
    }
}
