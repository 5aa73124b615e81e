/*
 * Serves a paged shop menu and carries out the actions it sends back. open builds one page of
 * entries, made of the tabs plus page items such as items for sale, resistance training,
 * Probability services, player listings or the overview, and passes them to TensuraListMenu.
 * handle splits an action of the form "verb|argument", runs the matching operation, then reopens
 * the page that operation belongs to. Item rules and prices come from two TOML files, read on
 * first use through items() and prices(). Player Shop listings and Coins owed to offline sellers
 * live in one SavedData compound kept on the overworld.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.config.ConfigMergeUtil;
import com.jz.jeremistensura.config.ConstellationItemWhitelist;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.jz.jeremistensura.story.StoryEffectManager;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.fml.loading.FMLPaths;

/** The Scenario Shop: Coin items, Coin Resistance training, Probability services and the Player Shop. */
public final class ScenarioShop {
    public static final String ITEMS_FILE = "jeremis_tensura-shop-items.toml";
    public static final String PRICES_FILE = "jeremis_tensura-shop-prices.toml";
    private static final String ROOT = "root";
    /**
     * Both stay null until load runs; items() and prices() call load on first use, and load is
     * synchronized so two first uses do not run it at once.
     */
    private static ConfigMergeUtil.Values items, prices;

    private ScenarioShop() {}

    /**
     * Each call reads both files again and replaces the cached values. The header strings passed
     * along say that defaults missing from a file are added without replacing existing entries.
     */
    public static synchronized void load() {
        Path dir = FMLPaths.CONFIGDIR.get();
        items = ConfigMergeUtil.Values.load(dir.resolve(ITEMS_FILE), ITEMS_DEFAULTS, "# Added by Jeremi's Tensura without replacing existing shop item rules.");
        prices = ConfigMergeUtil.Values.load(dir.resolve(PRICES_FILE), PRICES_DEFAULTS, "# Added by Jeremi's Tensura without replacing existing shop prices.");
    }

    public static void open(ServerPlayer player) {
        if (FeatureConfig.scenarioShopEnabled()) open(player, ROOT);
        else player.sendSystemMessage(Component.literal("The Scenario Shop is disabled on this server.").withStyle(ChatFormatting.RED));
    }

    /**
     * Every page begins with the five tab entries, then adds its own. Each entry's third field is
     * the action string that handle parses later. Any page name that does not match a case lands
     * in default, the overview.
     */
    private static void open(ServerPlayer player, String page) {
        // Without an active paid service, any open container is closed and no page is built.
        if (!PaidServiceManager.requireActive(player, "The Scenario Shop")) { player.closeContainer(); return; }
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        nav(entries);
        // Probability is cast to long for display, so 12.9 shows as 12.
        String subtitle = CoinManager.balance(player) + " Coins • " + (long) ConstellationData.probability(player) + " Probability";
        String title = switch (page) {
            case "mp" -> {
                // The whole item registry is scanned each time the page opens; only ids accepted
                // by listed become entries, and the id doubles as the icon.
                for (Item item : BuiltInRegistries.ITEM) {
                    ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
                    if (listed(id)) entries.add(new TensuraListMenu.Entry(new ItemStack(item).getHoverName().getString(), price(id) + " Coins • " + id, "buy|" + id, id.toString()));
                }
                yield "Coin Items";
            }
            case "ep" -> {
                for (ResourceLocation id : SkillAPI.getSkillRegistry().getIds()) {
                    // Only ResistSkills of type RESISTANCE are offered. Owned ones show "Learned"
                    // with the action "noop", which handle's switch does not match, so clicking
                    // one returns false.
                    if (SkillAPI.getSkillRegistry().get(id) instanceof ResistSkill r && r.getResistType() == ResistSkill.ResistType.RESISTANCE) {
                        boolean owned = SkillAPI.getSkillsFrom(player).getSkill(id).isPresent();
                        entries.add(new TensuraListMenu.Entry(r.getName().getString(), owned ? "Learned" : trainingPrice() + " Coins • " + id, owned ? "noop" : "train|" + id, "minecraft:shield"));
                    }
                }
                yield "Coin Training";
            }
            case "probability" -> {
                // The price shown here is the base cost; the story multiplier is applied only when
                // service runs.
                entries.add(new TensuraListMenu.Entry("Full Restoration", serviceCost("restore") + " Probability • HP, MP and Aura to maximum", "service|restore", "minecraft:golden_apple"));
                entries.add(new TensuraListMenu.Entry("Cleansing", serviceCost("cleanse") + " Probability • removes every harmful effect", "service|cleanse", "minecraft:milk_bucket"));
                yield "Star Stream Services";
            }
            case "player" -> {
                // The three fixed tiers send "sell|100", "sell|1000" or "sell|10000"; sell parses
                // the number after the bar.
                entries.add(new TensuraListMenu.Entry("List held stack: 100 Coins", "Sell the stack in your main hand.", "sell|100", "minecraft:emerald"));
                entries.add(new TensuraListMenu.Entry("List held stack: 1,000 Coins", "Sell the stack in your main hand.", "sell|1000", "minecraft:emerald"));
                entries.add(new TensuraListMenu.Entry("List held stack: 10,000 Coins", "Sell the stack in your main hand.", "sell|10000", "minecraft:emerald"));
                // Listings are keyed by the 8-character ids that sell creates. The seller's own
                // listings show a withdraw hint in place of a price, but every listing uses the
                // same "take|key" action.
                CompoundTag listings = ShopData.get(player.getServer()).tag.getCompound("Listings");
                for (String key : listings.getAllKeys()) {
                    CompoundTag l = listings.getCompound(key);
                    ItemStack stack = ItemStack.parseOptional(player.registryAccess(), l.getCompound("Stack"));
                    boolean own = l.getUUID("Seller").equals(player.getUUID());
                    entries.add(new TensuraListMenu.Entry(stack.getCount() + "x " + stack.getHoverName().getString(), (own ? "Your listing • click to withdraw" : l.getLong("Price") + " Coins • from " + l.getString("SellerName")),
                            "take|" + key, String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()))));
                }
                yield "Player Shop";
            }
            default -> {
                // Opening the overview is the point where Coins owed from offline sales are paid
                // out.
                payPending(player);
                entries.add(new TensuraListMenu.Entry("Return", "Back to the unified terminal.", "hub|root", "minecraft:arrow"));
                yield "Scenario Shop";
            }
        };
        TensuraListMenu.open(player, TensuraListMenu.Kind.SHOP, title, subtitle, page, entries);
    }

    /** The sidebar tabs; every page carries them. */
    private static void nav(List<TensuraListMenu.Entry> entries) {
        entries.add(new TensuraListMenu.Entry("Coin Items", "Server-approved items bought with Coins.", "open|mp", "minecraft:chest"));
        entries.add(new TensuraListMenu.Entry("Coin Training", "Resistances trained with Coins.", "open|ep", "minecraft:shield"));
        entries.add(new TensuraListMenu.Entry("Star Stream Services", "Services paid with Probability.", "open|probability", "minecraft:ender_eye"));
        entries.add(new TensuraListMenu.Entry("Player Shop", "Stacks listed by other players.", "open|player", "minecraft:emerald"));
        // "open|root" reaches the default branch, so this tab also collects pending sale Coins.
        entries.add(new TensuraListMenu.Entry("Overview", "Balances and pending sales.", "open|root", "minecraft:gold_ingot"));
    }

    /**
     * The split limit of 2 keeps everything after the first bar as the argument. For example,
     * "train|tensura:x" gives "train" and "tensura:x", runs train, then reopens "ep". Unmatched
     * verbs, including "noop" and "hub", return false without reopening anything, which leaves
     * them to the caller.
     */
    public static boolean handle(ServerPlayer player, String action) {
        String[] p = action.split("\\|", 2);
        String page = switch (p[0]) {
            case "open" -> p[1];
            case "buy" -> { buy(player, ResourceLocation.tryParse(p[1])); yield "mp"; }
            case "train" -> { train(player, ResourceLocation.tryParse(p[1])); yield "ep"; }
            case "service" -> { service(player, p[1]); yield "probability"; }
            case "sell" -> { sell(player, p[1]); yield "player"; }
            case "take" -> { take(player, p[1]); yield "player"; }
            default -> null;
        };
        if (page == null) return false;
        open(player, page);
        return true;
    }

    private static void buy(ServerPlayer player, ResourceLocation id) {
        // The id comes from the action string, so it is checked against the item rules again here
        // instead of relying on what the menu showed.
        if (!listed(id)) { say(player, "That item is not sold here.", false); return; }
        long price = price(id);
        // Coins are taken before the item is made, so a failed payment grants nothing.
        if (!CoinManager.take(player, price)) { say(player, "You need " + price + " Coins.", false); return; }
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id));
        // The name is read before Inventory.add, because add shrinks the stack it stores, possibly
        // to empty. Any part that does not fit is dropped at the player's feet.
        String name = stack.getHoverName().getString();
        if (!player.getInventory().add(stack)) player.drop(stack, false);
        say(player, "Bought " + name + " for " + price + " Coins.", true);
    }

    private static void train(ServerPlayer player, ResourceLocation id) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        if (SkillAPI.getSkillsFrom(player).getSkill(id).isPresent()) { say(player, "You already have that Resistance.", false); return; }
        // Ownership is checked before Coins are taken, so a player is never charged for a
        // resistance they already have.
        if (!CoinManager.take(player, trainingPrice())) { say(player, "You need " + trainingPrice() + " Coins.", false); return; }
        SkillAPI.getSkillsFrom(player).learnSkill(skill.createDefaultInstance());
        say(player, "Trained " + skill.getName().getString() + ".", true);
    }

    private static void service(ServerPlayer player, String service) {
        long base = serviceCost(service);
        // The Probability needed is the base cost times the story multiplier. For example, a base
        // of 1000 with a multiplier of 1.5 needs 1500, and the shortfall message rounds any
        // fraction up.
        double cost = base * StoryEffectManager.probabilityCostMultiplier(player);
        if (ConstellationData.probability(player) < cost) { say(player, "You need " + (long) Math.ceil(cost) + " Probability.", false); return; }
        ConstellationData.addProbability(player, -base);
        // Any service name other than "restore" runs the cleanse branch. Effects are iterated over
        // a copy because removeEffect changes the live effect map during the loop.
        if (service.equals("restore")) ScenarioManager.restore(player);
        else for (MobEffectInstance effect : List.copyOf(player.getActiveEffects()))
            if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) player.removeEffect(effect.getEffect());
        say(player, "The Star Stream granted " + (service.equals("restore") ? "Full Restoration." : "Cleansing."), true);
    }

    private static void sell(ServerPlayer player, String rawPrice) {
        // The price comes straight from the action string; the menu offers 100, 1000 or 10000.
        long price = Long.parseLong(rawPrice);
        ItemStack stack = player.getMainHandItem();
        if (stack.isEmpty()) { say(player, "Hold the stack you want to list.", false); return; }
        if (!ConstellationItemWhitelist.isAllowed(BuiltInRegistries.ITEM.getKey(stack.getItem()))) { say(player, "That item cannot be listed on this server.", false); return; }
        ShopData data = ShopData.get(player.getServer());
        CompoundTag listing = new CompoundTag();
        listing.putUUID("Seller", player.getUUID());
        listing.putString("SellerName", player.getName().getString());
        listing.putLong("Price", price);
        listing.put("Stack", stack.save(player.registryAccess()));
        CompoundTag listings = data.tag.getCompound("Listings");
        // The key is the first 8 hex characters of a random UUID, which the Player Shop page and
        // take use to address the listing.
        listings.put(UUID.randomUUID().toString().substring(0, 8), listing);
        // getCompound returns a new, detached tag when "Listings" is missing, so the compound is
        // put back to make sure the new entry is stored.
        data.tag.put("Listings", listings);
        data.setDirty();
        say(player, "Listed " + stack.getCount() + "x " + stack.getHoverName().getString() + " for " + price + " Coins.", true);
        // The held stack is emptied only after it has been saved into the listing and its count
        // used in the message.
        stack.setCount(0);
    }

    /** Buys a listing, or withdraws one's own; an offline seller's Coins wait until they open the shop. */
    private static void take(ServerPlayer player, String key) {
        ShopData data = ShopData.get(player.getServer());
        CompoundTag listings = data.tag.getCompound("Listings");
        if (!listings.contains(key)) { say(player, "That listing is gone.", false); return; }
        CompoundTag l = listings.getCompound(key);
        UUID seller = l.getUUID("Seller");
        long price = l.getLong("Price");
        if (!seller.equals(player.getUUID())) {
            // Only a buyer who is not the seller pays. The seller's own click skips payment and
            // simply withdraws the listing.
            if (!CoinManager.take(player, price)) { say(player, "You need " + price + " Coins.", false); return; }
            ServerPlayer online = player.getServer().getPlayerList().getPlayer(seller);
            CompoundTag pending = data.tag.getCompound("Pending");
            // An online seller is credited at once. Otherwise the sale adds to that seller's
            // pending total, so 100 already owed plus a 1000 sale leaves 1100 owed.
            if (online != null) { CoinManager.add(online, price); say(online, player.getName().getString() + " bought your listing for " + price + " Coins.", true); }
            else pending.putLong(seller.toString(), pending.getLong(seller.toString()) + price);
            data.tag.put("Pending", pending);
        }
        // The listing is removed on both the buy and the withdraw paths; l still holds its data
        // for the steps below.
        listings.remove(key);
        data.tag.put("Listings", listings);
        data.setDirty();
        ItemStack stack = ItemStack.parseOptional(player.registryAccess(), l.getCompound("Stack"));
        // The message is built before Inventory.add, which can empty the stack; whatever does not
        // fit is dropped.
        say(player, (seller.equals(player.getUUID()) ? "Withdrew " : "Bought ") + stack.getCount() + "x " + stack.getHoverName().getString() + ".", true);
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    private static void payPending(ServerPlayer player) {
        ShopData data = ShopData.get(player.getServer());
        CompoundTag pending = data.tag.getCompound("Pending");
        // getLong gives 0 for a missing key, so a player with no sales returns at the check below
        // without changing anything.
        long coins = pending.getLong(player.getUUID().toString());
        if (coins <= 0) return;
        CoinManager.add(player, coins);
        pending.remove(player.getUUID().toString());
        data.tag.put("Pending", pending);
        data.setDirty();
        say(player, "Your Player Shop sales earned " + coins + " Coins.", true);
    }

    /** Listed: an approved namespace or an allowed item, never a blocked technical/creative item. */
    private static boolean listed(ResourceLocation id) {
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return false;
        String key = id.toString();
        // Block rules run first, so a blocked id stays hidden even if it is also allowed. For
        // example, "minecraft:pig_spawn_egg" ends with "_spawn_egg" and is rejected. A null or
        // unregistered id is rejected above.
        if (items().list(ROOT, "block", List.of()).contains(key) || items().list(ROOT, "block_suffixes", List.of()).stream().anyMatch(id.getPath()::endsWith)) return false;
        return items().list(ROOT, "allow", List.of()).contains(key) || items().list(ROOT, "namespaces", List.of()).contains(id.getNamespace());
    }

    /**
     * The per-item key is quoted because the TOML keys are quoted ids like "minecraft:diamond". A
     * missing price falls back to default_price, then to 100, and the result is raised to at least
     * 1, so a configured 0 costs 1.
     */
    private static long price(ResourceLocation id) { return Math.max(1, prices().whole("prices", "\"" + id + "\"", prices().whole(ROOT, "default_price", 100))); }
    private static long trainingPrice() { return Math.max(1, prices().whole("training", "resistance_price", 5000)); }
    /**
     * Service costs have no floor, and an unknown service name costs 0.
     */
    private static long serviceCost(String service) { return prices().whole("probability", service, 0); }

    private static ConfigMergeUtil.Values items() { if (items == null) load(); return items; }
    private static ConfigMergeUtil.Values prices() { if (prices == null) load(); return prices; }

    private static void say(ServerPlayer player, String text, boolean ok) { player.sendSystemMessage(Component.literal(text).withStyle(ok ? ChatFormatting.GREEN : ChatFormatting.RED)); }

    /** Player Shop listings and the Coins owed to offline sellers. */
    private static final class ShopData extends SavedData {
        /**
         * The loader copies the whole saved tag into a fresh instance, and save merges it back, so
         * all state lives in the one tag field.
         */
        private static final Factory<ShopData> FACTORY = new Factory<>(ShopData::new, (tag, lookup) -> { ShopData d = new ShopData(); d.tag = tag.copy(); return d; });
        private CompoundTag tag = new CompoundTag();
        /**
         * The data is stored on the overworld under a fixed name, so every dimension sees the same
         * listings and pending Coins.
         */
        static ShopData get(MinecraftServer server) { return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "jeremis_tensura_player_shop"); }
        @Override public CompoundTag save(CompoundTag out, HolderLookup.Provider lookup) { out.merge(tag); return out; }
    }

    /**
     * Written to the items file when keys are missing; listed reads namespaces, allow, block and
     * block_suffixes from the root table.
     */
    private static final String ITEMS_DEFAULTS = """
            # Which items the Scenario Shop lists.
            # Items of these namespaces are listed; every other mod's items stay hidden unless allowed below.
            namespaces = ["minecraft"]
            # Exact items listed even when their namespace is not, e.g. ["tensura:magic_ore"]
            allow = []
            # Technical and creative items that are never listed.
            block = ["minecraft:air", "minecraft:barrier", "minecraft:bedrock", "minecraft:command_block", "minecraft:chain_command_block", "minecraft:repeating_command_block",
              "minecraft:command_block_minecart", "minecraft:structure_block", "minecraft:structure_void", "minecraft:jigsaw", "minecraft:debug_stick", "minecraft:light",
              "minecraft:spawner", "minecraft:trial_spawner", "minecraft:vault", "minecraft:knowledge_book", "minecraft:end_portal_frame", "minecraft:reinforced_deepslate", "minecraft:petrified_oak_slab"]
            block_suffixes = ["_spawn_egg"]
            """;

    /**
     * Written to the prices file when keys are missing; price, trainingPrice and serviceCost read
     * default_price and the prices, training and probability tables.
     */
    private static final String PRICES_DEFAULTS = """
            # Exact Coin prices of the Scenario Shop; listed items without a price cost default_price.
            default_price = 100

            [prices]
            "minecraft:iron_ingot" = 60
            "minecraft:gold_ingot" = 120
            "minecraft:diamond" = 800
            "minecraft:emerald" = 300
            "minecraft:netherite_ingot" = 5000
            "minecraft:golden_apple" = 400
            "minecraft:enchanted_golden_apple" = 20000
            "minecraft:totem_of_undying" = 15000
            "minecraft:elytra" = 25000
            "minecraft:nether_star" = 30000

            # Coin Training: Coins per Resistance learned.
            [training]
            resistance_price = 5000

            # Star Stream services, paid with Probability.
            [probability]
            restore = 1000
            cleanse = 500
            """;
}
