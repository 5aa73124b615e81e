/*
 * Keeps each player's NPC Sponsor state in one CompoundTag under PlayerPersisted and moves it
 * through its stages. Once a second, tick adds active time; a player without a sponsor is dealt an
 * offer hand when EP reaches the current hand's threshold, accepting binds a sponsor and grants
 * its first ability, and declining every offer advances to the next hand. With a sponsor, tick
 * settles finished sponsor scenarios into Favor and counters and issues a new scenario after a
 * cooldown, while requestFavor spends Favor on gifts, abilities and restoration. Each mutator
 * reads the tag with data, changes it and writes it back with save; sever replaces the whole tag
 * with a fresh severed state.
 */
package com.jz.jeremistensura.npc;

import com.jz.jeremistensura.config.ConstellationItemWhitelist;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.scenario.Scenario;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.skill.DivineBlessingSkill;
import com.jz.jeremistensura.skill.TheOldestDreamSkill;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.jz.jeremistensura.story.StoryEffectManager;
import com.jz.jeremistensura.story.StoryEventContext;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;
import com.jz.jeremistensura.util.SponsorAbilityGrantHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * NPC Sponsors (PlayerPersisted/JeremisNpcSponsor): EP-threshold offer hands, the permanent bond, Favor and its requests,
 * the Sponsor's personal scenarios and severance. {@link #tick} runs on every player tick.
 */
public final class NpcSponsorManager {
    /**
     * Sub-keys inside the JeremisNpcSponsor tag. HAND counts finished hands, and ACTIVE and SINCE
     * are measured in active ticks.
     */
    private static final String KEY = "JeremisNpcSponsor", SPONSOR = "Sponsor", FAVOR = "Favor", COMPLETED = "Completed", BY_GRADE = "CompletedByGrade",
            OFFERS = "Offers", HAND = "Hand", SINCE = "HandSince", ACTIVE = "ActiveTicks", SEVERED = "Severed", BASE = "SeveredAt",
            GRANTED = "Granted", SCENARIO = "Scenario", AUTO = "AutoTicks", REQUEST_READY = "RequestReadyMillis", REQUEST_DAY = "RequestDay";
    /**
     * THRESHOLDS are absolute EP values for hands 0 to 2. After severance, SEVERED_STEPS are added
     * to the EP at severance instead: severing at 150,000 EP gives hands at 150,000, 250,000 and
     * 450,000.
     */
    private static final double[] THRESHOLDS = {100_000D, 200_000D, 400_000D}, SEVERED_STEPS = {0D, 100_000D, 300_000D};
    private static final String[] MESSAGES = {"is watching your story with interest.", "nods in approval.", "whispers that greater trials await.", "is pleased by your growth."};
    // Sponsor scenario objectives: type, objective, target, amount per grade step.
    private static final String[][] OBJECTIVES = {{"HUNT", "kill_hostile", "hostile", "5"}, {"COLLECTION", "collect_item", "minecraft:iron_ingot", "8"}, {"EXPLORATION", "travel", "blocks", "500"}};

    private NpcSponsorManager() {}

    /**
     * getCompound yields a new empty tag when the key is absent, so every change must be written
     * back through save.
     */
    private static CompoundTag data(ServerPlayer player) {
        return player.getPersistentData().getCompound("PlayerPersisted").getCompound(KEY);
    }

    /**
     * The PlayerPersisted tag is put back as well, because it may be a new tag not yet attached to
     * the player.
     */
    private static void save(ServerPlayer player, CompoundTag data) {
        CompoundTag persisted = player.getPersistentData().getCompound("PlayerPersisted");
        persisted.put(KEY, data);
        player.getPersistentData().put("PlayerPersisted", persisted);
    }

    // ---- queries

    public static Optional<NpcConstellation> sponsor(ServerPlayer player) { return NpcConstellation.byIdOrName(data(player).getString(SPONSOR)); }

    public static int favor(ServerPlayer player) { return data(player).getInt(FAVOR); }

    public static int completedScenarios(ServerPlayer player) { return data(player).getInt(COMPLETED); }

    /**
     * Counted per Scenario.Difficulty name in resolve.
     */
    public static int completedScenarios(ServerPlayer player, Scenario.Difficulty difficulty) { return data(player).getCompound(BY_GRADE).getInt(difficulty.name()); }

    public static List<NpcConstellation> pendingOffers(ServerPlayer player) {
        List<NpcConstellation> out = new ArrayList<>();
        // Ids that no longer resolve are skipped.
        for (String id : DivineBlessingSkill.readStringList(data(player), OFFERS)) NpcConstellation.byIdOrName(id).ifPresent(out::add);
        return out;
    }

    private static double ep(ServerPlayer player) { return TensuraStorages.getExistenceFrom(player).getEP(); }

    public static int status(ServerPlayer player) {
        CompoundTag data = data(player);
        Optional<NpcConstellation> sponsor = sponsor(player);
        player.sendSystemMessage(Component.literal("NPC Sponsor Status").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        if (sponsor.isPresent()) {
            player.sendSystemMessage(Component.literal(sponsor.get().displayName() + " (" + sponsor.get().grade().display() + ") | Favor " + favor(player)
                    + "/1000 | Completed scenarios: " + completedScenarios(player)).withStyle(ChatFormatting.LIGHT_PURPLE));
            current(player).ifPresent(s -> player.sendSystemMessage(Component.literal("Current scenario: " + s.customTitle + " [" + s.status + "]").withStyle(ChatFormatting.AQUA)));
        } else if (!pendingOffers(player).isEmpty()) {
            player.sendSystemMessage(Component.literal("Pending offers: " + String.join(", ", pendingOffers(player).stream().map(NpcConstellation::id).toList())).withStyle(ChatFormatting.AQUA));
        } else {
            int hand = data.getInt(HAND);
            // Three hands is the limit, matching the HAND < 3 check in tick.
            player.sendSystemMessage(Component.literal(hand >= 3 ? "No further NPC Sponsor offers will come." : "Next offer hand at " + Math.round(threshold(data)) + " EP (you have " + Math.round(ep(player)) + ").").withStyle(ChatFormatting.GRAY));
        }
        return 1;
    }

    // ---- offer hands

    private static double threshold(CompoundTag data) {
        // Hands beyond the third reuse the last step.
        int hand = Math.min(2, data.getInt(HAND));
        return data.getBoolean(SEVERED) ? data.getDouble(BASE) + SEVERED_STEPS[hand] : THRESHOLDS[hand];
    }

    // Five offers within 15 active minutes of the previous hand, four within 30, three within 60, otherwise two; severance's first hand holds three.
    private static void drawHand(ServerPlayer player, CompoundTag data) {
        // ACTIVE only grows while tick runs, by 20 each second, so dividing by 1200 gives whole
        // minutes of active play. For example, 25 minutes yields a hand of 4.
        long minutes = (data.getLong(ACTIVE) - data.getLong(SINCE)) / 1200L;
        // The first hand after severance always holds 3, whatever the time.
        int size = data.getBoolean(SEVERED) && data.getInt(HAND) == 0 ? 3 : minutes <= 15 ? 5 : minutes <= 30 ? 4 : minutes <= 60 ? 3 : 2;
        List<NpcConstellation> pool = new ArrayList<>();
        for (NpcConstellation c : NpcConstellation.values()) {
            // The Witch is never dealt; only forceWitchOffer offers her.
            if (c == NpcConstellation.WITCH_WHO_CONSUMED_HALF_THE_WORLD) continue;
            // Weights are 6 per Historical, 3 per Narrative and 1 per dealt Myth entry, which
            // gives 36 + 6 + 3 = 45 tickets. Each Historical Constellation has a 6/45 chance on
            // the first draw.
            for (int i = 0; i < (c.grade() == NpcConstellation.Grade.HISTORICAL ? 6 : c.grade() == NpcConstellation.Grade.NARRATIVE ? 3 : 1); i++) pool.add(c);
        }
        List<String> hand = new ArrayList<>();
        while (hand.size() < size) {
            NpcConstellation pick = pool.get(player.getRandom().nextInt(pool.size()));
            // Removes every ticket of the pick, so a hand never repeats a Constellation. Eleven
            // Constellations can be dealt, so a hand of at most 5 always fills.
            pool.removeIf(c -> c == pick);
            hand.add(pick.id());
        }
        // Replaces any previous offers.
        DivineBlessingSkill.writeStringList(data, OFFERS, hand);
        player.sendSystemMessage(Component.literal("[Star Stream] " + hand.size() + " Constellations wish to sponsor you. Open Sponsors & Constellations (J) or use /jeremistensura sponsor offers.")
                .withStyle(ChatFormatting.GOLD));
    }

    public static int acceptOffer(ServerPlayer player, String id) {
        if (!PaidServiceManager.requireActive(player, "NPC Sponsors")) return 0;
        CompoundTag data = data(player);
        // Only a Constellation currently on the offer list can be accepted.
        Optional<NpcConstellation> offer = NpcConstellation.byIdOrName(id).filter(c -> DivineBlessingSkill.readStringList(data, OFFERS).contains(c.id()));
        if (offer.isEmpty() || sponsor(player).isPresent()) return fail(player, "That Constellation has not offered to sponsor you.");
        NpcConstellation c = offer.get();
        data.putString(SPONSOR, c.id());
        // The other offers are dropped; HAND is not advanced.
        data.remove(OFFERS);
        // The Witch grants return_by_death. The others grant their first and weakest Stigma, and
        // the Secretive Plotter grants nothing because its list is empty.
        Optional<ResourceLocation> initial = c == NpcConstellation.WITCH_WHO_CONSUMED_HALF_THE_WORLD
                ? Optional.of(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "return_by_death")) : c.stigmas().stream().findFirst().map(NpcSponsorManager::stigma);
        // grant records the ability in GRANTED, which sever later forgets.
        initial.ifPresent(ability -> grant(player, data, ability));
        save(player, data);
        player.sendSystemMessage(Component.literal(c.displayName() + " has become your permanent Sponsor.").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        return 1;
    }

    public static int declineOffer(ServerPlayer player, String id) {
        CompoundTag data = data(player);
        List<String> offers = DivineBlessingSkill.readStringList(data, OFFERS);
        Optional<NpcConstellation> offer = NpcConstellation.byIdOrName(id).filter(c -> offers.contains(c.id()));
        if (offer.isEmpty()) return fail(player, "That Constellation has not offered to sponsor you.");
        offers.remove(offer.get().id());
        DivineBlessingSkill.writeStringList(data, OFFERS, offers);
        // Emptying the hand by declining moves on to the next hand, and resets SINCE so the next
        // hand's size counts from now. Declining the last offer of hand 0 moves the threshold to
        // 200,000 EP.
        if (offers.isEmpty()) {
            data.putInt(HAND, data.getInt(HAND) + 1);
            data.putLong(SINCE, data.getLong(ACTIVE));
        }
        save(player, data);
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SPONSOR_REJECTED, player).text("sponsor", offer.get().id()).build());
        player.sendSystemMessage(Component.literal("You declined " + offer.get().displayName() + ".").withStyle(ChatFormatting.GRAY));
        return 1;
    }

    public static int forceWitchOffer(ServerPlayer player) {
        if (sponsor(player).isPresent()) return fail(player, "You already have an NPC Sponsor.");
        CompoundTag data = data(player);
        List<String> offers = DivineBlessingSkill.readStringList(data, OFFERS);
        String witch = NpcConstellation.WITCH_WHO_CONSUMED_HALF_THE_WORLD.id();
        // Adds the Witch to any existing offers without duplicating her, even when no hand has
        // been dealt.
        if (!offers.contains(witch)) offers.add(witch);
        DivineBlessingSkill.writeStringList(data, OFFERS, offers);
        save(player, data);
        player.sendSystemMessage(Component.literal("[Star Stream] The Witch Who Consumed Half the World offers you the Return by Death contract.").withStyle(ChatFormatting.DARK_PURPLE));
        return 1;
    }

    /** Ends the NPC bond (Sponsor Severance Seal): the abilities it granted, Stigmas included, are removed and a fresh three-offer hand is drawn. */
    public static boolean sever(ServerPlayer player) {
        Optional<NpcConstellation> sponsor = sponsor(player);
        if (sponsor.isEmpty()) return false;
        CompoundTag data = data(player);
        // Forgets every ability id recorded in GRANTED.
        for (String id : DivineBlessingSkill.readStringList(data, GRANTED)) SkillAPI.getSkillsFrom(player).forgetSkill(ResourceLocation.parse(id));
        // This runs while the old tag is still saved, because abandonScenario finds the scenario
        // through it; the fresh tag saved below then overwrites everything.
        abandonScenario(player);
        // Only active time, the severed flag and the current EP as BASE carry over. Favor,
        // scenario counters, the hand count and request cooldowns all start over.
        CompoundTag fresh = new CompoundTag();
        fresh.putLong(ACTIVE, data.getLong(ACTIVE));
        fresh.putLong(SINCE, data.getLong(ACTIVE));
        fresh.putBoolean(SEVERED, true);
        fresh.putDouble(BASE, ep(player));
        // Deals the three-offer hand at once, without waiting for an EP threshold.
        drawHand(player, fresh);
        save(player, fresh);
        player.sendSystemMessage(Component.literal("Your bond with " + sponsor.get().displayName() + " was severed.").withStyle(ChatFormatting.YELLOW));
        return true;
    }

    /** The Sponsor's offered or active scenario is abandoned (severance, a Character Reset): cancelled, and no longer the Sponsor's. */
    public static void abandonScenario(ServerPlayer player) {
        // Only a scenario that is not yet terminal is abandoned.
        current(player).filter(s -> !s.terminal()).ifPresent(s -> {
            List<Scenario> scenarios = ScenarioManager.scenarios(player);
            // Marks every scenario entry with this id as cancelled.
            scenarios.stream().filter(o -> o.id.equals(s.id)).forEach(o -> o.status = Scenario.Status.CANCELLED);
            ScenarioManager.save(player, scenarios);
            CompoundTag data = data(player);
            // Clearing SCENARIO means resolve never settles this scenario, so no refusal Favor
            // loss follows.
            data.remove(SCENARIO);
            save(player, data);
        });
    }

    // ---- abilities

    private static ResourceLocation stigma(String kind) {
        // For example, STORM_CROWN gives jeremis_tensura:stigma_storm_crown.
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "stigma_" + kind.toLowerCase(Locale.ROOT));
    }

    private static boolean grant(ServerPlayer player, CompoundTag data, ResourceLocation id) {
        // The id is recorded only when the grant succeeded. The caller must still save the tag.
        if (!SponsorAbilityGrantHelper.grantPermanent(player, id)) return false;
        List<String> granted = DivineBlessingSkill.readStringList(data, GRANTED);
        granted.add(id.toString());
        DivineBlessingSkill.writeStringList(data, GRANTED, granted);
        player.sendSystemMessage(Component.literal("Your Sponsor bestowed " + id + ".").withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    // ---- Favor

    private static void changeFavor(ServerPlayer player, CompoundTag data, int delta) {
        // Favor is clamped to 0 to 1000. With 980 Favor and +50, it becomes 1000, and the event
        // reports a change of 20 with the new total as its secondary value.
        int before = data.getInt(FAVOR), after = Math.max(0, Math.min(1000, before + delta));
        data.putInt(FAVOR, after);
        // No event or message when clamping leaves the value unchanged.
        if (after == before) return;
        StoryEventDispatcher.dispatch(StoryEventContext.builder(after > before ? StoryEventType.SPONSOR_FAVOR_GAINED : StoryEventType.SPONSOR_FAVOR_LOST, player)
                .value(Math.abs(after - before)).secondaryValue(after).build());
        player.sendSystemMessage(Component.literal("Favor " + (after > before ? "+" : "") + (after - before) + " (" + after + "/1000)").withStyle(after > before ? ChatFormatting.GREEN : ChatFormatting.RED));
    }

    /** Favor from a saved custom scenario's result; nothing without an NPC Sponsor. */
    public static void addFavor(ServerPlayer player, int delta) {
        if (sponsor(player).isEmpty()) return;
        CompoundTag data = data(player);
        changeFavor(player, data, delta);
        save(player, data);
    }

    public static int requestFavor(ServerPlayer player, String kind) {
        if (!PaidServiceManager.requireActive(player, "NPC Sponsors")) return 0;
        Optional<NpcConstellation> sponsor = sponsor(player);
        if (sponsor.isEmpty()) return fail(player, "You have no NPC Sponsor.");
        CompoundTag data = data(player);
        int favor = data.getInt(FAVOR);
        String name = sponsor.get().displayName();
        // Matching is case-insensitive; a message is free.
        switch (kind.toLowerCase(Locale.ROOT)) {
            case "message" -> player.sendSystemMessage(Component.literal("[" + name + "] " + MESSAGES[player.getRandom().nextInt(MESSAGES.length)]).withStyle(ChatFormatting.LIGHT_PURPLE));
            case "gift" -> {
                if (favor < 250) return fail(player, "A gift costs 250 Favor.");
                String[] materials = {"low_magisteel", "high_magisteel", "mithril", "orichalcum"};
                // Weights come from config, defaulting to 40, 30, 20 and 10, with negatives raised
                // to 0.
                int[] weights = IntStream.range(0, 4).map(i -> Math.max(0, HostingConfig.sponsorGiftWeight(materials[i], 40 - 10 * i))).toArray();
                // roll falls in [0, sum). Math.max(1, …) keeps nextInt valid when every weight is
                // 0; in that case the walk ends on orichalcum.
                int roll = player.getRandom().nextInt(Math.max(1, IntStream.of(weights).sum())), pick = 0;
                while (pick < 3 && (roll -= weights[pick]) >= 0) pick++;
                String material = materials[pick] + "_";
                // Registered items in the tensura namespace whose path starts with the material
                // and names none of the listed raw forms.
                List<ResourceLocation> gear = BuiltInRegistries.ITEM.keySet().stream().filter(id -> id.getNamespace().equals("tensura")
                        && id.getPath().startsWith(material) && !id.getPath().matches(".*(ingot|nugget|block|ore|scrap|shard).*")).toList();
                if (gear.isEmpty()) return fail(player, name + " has no " + material.replace('_', ' ').trim() + " gear to give.");
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(gear.get(player.getRandom().nextInt(gear.size()))));
                String gift = stack.getHoverName().getString();
                // A full inventory drops the item at the player's feet.
                if (!player.getInventory().add(stack)) player.drop(stack, false);
                // Favor is charged only after the item has been delivered.
                changeFavor(player, data, -250);
                player.sendSystemMessage(Component.literal(name + " sent you " + gift + ".").withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            case "secondary" -> {
                if (favor < 400) return fail(player, "A secondary ability costs 400 Favor.");
                // Candidates are Extra-type skills that are not protected and that the player does
                // not own yet.
                List<ResourceLocation> extras = SkillAPI.getSkillRegistry().getIds().stream().filter(id -> SkillAPI.getSkillRegistry().get(id) instanceof Skill skill
                        && skill.getType() == Skill.SkillType.EXTRA && !TheOldestDreamSkill.isProtectedSkill(id) && SkillAPI.getSkillsFrom(player).getSkill(id).isEmpty()).toList();
                // Favor is not charged when there is nothing to grant or the grant fails.
                if (extras.isEmpty() || !grant(player, data, extras.get(player.getRandom().nextInt(extras.size())))) return fail(player, name + " has nothing more to bestow.");
                changeFavor(player, data, -400);
            }
            case "intervention" -> {
                if (favor < 100) return fail(player, "An intervention costs 100 Favor.");
                // Restores full health and fills magicules to their maximum.
                player.heal(player.getMaxHealth());
                IExistence existence = TensuraStorages.getExistenceFrom(player);
                existence.setMagicule(EnergyHelper.getMaxMagicule(player));
                existence.markDirty();
                changeFavor(player, data, -100);
                player.sendSystemMessage(Component.literal(name + " intervened and restored you.").withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            case "stigma" -> {
                List<ResourceLocation> stigmas = sponsor.get().stigmas().stream().map(NpcSponsorManager::stigma).toList();
                // The cost is 500 Favor per Stigma already owned: the first one owned is free, the
                // second requires 500. It is only a threshold and is not deducted.
                long owned = stigmas.stream().filter(id -> SkillAPI.getSkillsFrom(player).getSkill(id).isPresent()).count();
                // The next Stigma is the first unowned one, in the Constellation's weakest-first
                // order.
                ResourceLocation next = stigmas.stream().filter(id -> SkillAPI.getSkillsFrom(player).getSkill(id).isEmpty()).findFirst().orElse(null);
                if (next == null) return fail(player, name + " has no further Stigma for you.");
                if (favor < 500 * owned) return fail(player, "This Stigma requires " + 500 * owned + " Favor.");
                if (!grant(player, data, next)) return fail(player, "The Stigma could not be bestowed.");
            }
            default -> { return fail(player, "Request message, gift, secondary, intervention or stigma."); }
        }
        // Reached only on success, so a failed request leaves the stored tag untouched.
        save(player, data);
        return 1;
    }

    // ---- scenarios

    private static Optional<Scenario> current(ServerPlayer player) {
        CompoundTag data = data(player);
        // Empty when no scenario id is stored, or when the stored id is no longer in the player's
        // scenario list.
        if (!data.hasUUID(SCENARIO)) return Optional.empty();
        UUID id = data.getUUID(SCENARIO);
        return ScenarioManager.scenarios(player).stream().filter(s -> id.equals(s.id)).findFirst();
    }

    public static int viewScenario(ServerPlayer player) {
        // These three delegate to ScenarioManager by the scenario's short id.
        return current(player).map(s -> ScenarioManager.view(player, s.shortId())).orElseGet(() -> fail(player, "Your Sponsor has no scenario for you right now."));
    }

    public static int acceptScenario(ServerPlayer player) {
        if (!PaidServiceManager.requireActive(player, "Sponsor scenarios")) return 0;
        return current(player).map(s -> ScenarioManager.accept(player, s.shortId())).orElseGet(() -> fail(player, "Your Sponsor has no scenario for you right now."));
    }

    public static int declineScenario(ServerPlayer player) {
        return current(player).map(s -> ScenarioManager.decline(player, s.shortId())).orElseGet(() -> fail(player, "Your Sponsor has no scenario for you right now."));
    }

    /** A manual request: auto, historical, narrative or mythical, with an optional item:<id> or skill:<id> reward. */
    public static int requestScenario(ServerPlayer player, String grade, String reward) {
        if (!PaidServiceManager.requireActive(player, "Sponsor scenarios")) return 0;
        if (sponsor(player).isEmpty()) return fail(player, "You have no NPC Sponsor.");
        CompoundTag data = data(player);
        // Settles a finished scenario first, so it no longer blocks a new request. It is saved at
        // once, so its Favor change persists even if a later check fails.
        resolve(player, data);
        save(player, data);
        if (data.hasUUID(SCENARIO)) return fail(player, "Your Sponsor's current scenario must end first.");
        // The cooldown uses real milliseconds together with the Minecraft day index, which is day
        // time divided by 24000.
        long now = System.currentTimeMillis(), day = player.level().getDayTime() / 24000L;
        // A request is blocked only while both the timer is running and it is still the same day;
        // a new day or an elapsed timer each unlock it. Seconds are rounded up, so 1500 ms reads
        // "2s".
        if (now < data.getLong(REQUEST_READY) && day <= data.getLong(REQUEST_DAY))
            return fail(player, "Scenario requests recharge in " + (data.getLong(REQUEST_READY) - now + 999L) / 1000L + "s or at the next Minecraft day.");
        Scenario.Difficulty difficulty = switch (grade.toLowerCase(Locale.ROOT)) {
            case "auto" -> autoDifficulty(player);
            case "historical" -> Scenario.Difficulty.HISTORICAL;
            case "narrative" -> Scenario.Difficulty.NARRATIVE;
            case "mythical" -> Scenario.Difficulty.MYTHICAL;
            default -> null;
        };
        if (difficulty == null) return fail(player, "Choose auto, historical, narrative or mythical.");
        Scenario scenario = scenario(player, difficulty);
        // Both helpers send their own message on failure. The cooldown is set only after a
        // scenario was actually issued.
        if (scenario == null || !rewardRequest(player, scenario, reward.trim())) return 0;
        data.putLong(REQUEST_READY, now + SponsorSettings.requestCooldownSeconds(player.getServer()) * 1000L);
        data.putLong(REQUEST_DAY, day);
        offer(player, data, scenario);
        save(player, data);
        return 1;
    }

    // Exact reward requests: item:<namespace:id> (gamerule + whitelist) or skill:<namespace:id> (Unique/Ultimate only by gamerule).
    private static boolean rewardRequest(ServerPlayer player, Scenario scenario, String raw) {
        // An empty reward keeps the scenario's default reward.
        if (raw.isEmpty()) return true;
        int colon = raw.indexOf(':');
        // The id is taken after the first colon, so "item:minecraft:diamond" gives
        // minecraft:diamond. Anything unparsable or unregistered falls through to the usage
        // message.
        ResourceLocation id = colon < 0 ? null : ResourceLocation.tryParse(raw.substring(colon + 1));
        if (raw.startsWith("item:") && id != null && BuiltInRegistries.ITEM.containsKey(id)) {
            // fail returns 0, so "> 0" turns the sent message into a false result.
            if (!player.getServer().getGameRules().getBoolean(ModGameRules.SPONSOR_ITEM_REQUESTS)) return fail(player, "Item requests are disabled by /gamerule sponsorItemRequests.") > 0;
            if (!ConstellationItemWhitelist.isAllowed(id)) return fail(player, id + " is not allowed by config/constellation_item_whitelist.toml.") > 0;
            scenario.rewardType = Scenario.RewardType.ITEM;
            scenario.rewardStack = new ItemStack(BuiltInRegistries.ITEM.get(id));
        } else if (raw.startsWith("skill:") && id != null && SkillAPI.getSkillRegistry().get(id) instanceof ManasSkill skill) {
            boolean rare = skill instanceof Skill s && (s.getType() == Skill.SkillType.UNIQUE || s.getType() == Skill.SkillType.ULTIMATE);
            // Read as (rare && rule off) || protected: protected skills are always refused, and
            // Unique or Ultimate skills only when the gamerule is off.
            if (rare && !player.getServer().getGameRules().getBoolean(ModGameRules.SPONSOR_UNIQUE_ULTIMATE_REQUESTS) || TheOldestDreamSkill.isProtectedSkill(id))
                return fail(player, "Your Sponsor cannot grant " + id + ".") > 0;
            scenario.rewardType = Scenario.RewardType.PERMANENT_ABILITY;
        } else return fail(player, "Request a reward as item:<namespace:id> or skill:<namespace:id>.") > 0;
        // id is non-null here, because both accepted branches required it.
        scenario.rewardId = id.toString();
        scenario.rewardAmount = 1D;
        return true;
    }

    // F ... S by EP: 100,000 EP is D, 1,000,000 EP is C, 10,000,000 EP is B.
    private static Scenario.Difficulty autoDifficulty(ServerPlayer player) {
        Scenario.Difficulty[] ladder = {Scenario.Difficulty.F, Scenario.Difficulty.E, Scenario.Difficulty.D, Scenario.Difficulty.C, Scenario.Difficulty.B, Scenario.Difficulty.A, Scenario.Difficulty.S};
        // The index is floor(log10(EP)) - 3, clamped to 0..6. For example, 100,000 EP gives 2,
        // which is D; 999,999 still gives D; 1,000,000 gives C; anything below 10,000 gives F.
        return ladder[Math.max(0, Math.min(6, (int) Math.log10(Math.max(1D, ep(player))) - 3))];
    }

    private static Scenario scenario(ServerPlayer player, Scenario.Difficulty difficulty) {
        // Each failure sends its message and returns null.
        if (!FeatureConfig.personalScenariosEnabled()) {
            fail(player, "Personal scenarios are disabled on this server.");
            return null;
        }
        if (ScenarioManager.activeCount(player) >= ScenarioManager.activeLimit(player)) {
            fail(player, "You already have " + ScenarioManager.activeLimit(player) + " active or offered scenarios.");
            return null;
        }
        // Every caller has already checked that a sponsor exists.
        NpcConstellation sponsor = sponsor(player).orElseThrow();
        String[] objective = OBJECTIVES[player.getRandom().nextInt(OBJECTIVES.length)];
        // The amount and reward scale with the difficulty's ordinal plus one. At ordinal 2, a hunt
        // needs 15 kills and the default reward is 15,000.
        int scale = difficulty.ordinal() + 1;
        Scenario scenario = new Scenario();
        scenario.id = UUID.randomUUID();
        scenario.incarnation = player.getUUID();
        scenario.sponsorSnapshot = sponsor.displayName();
        scenario.rankSnapshot = difficulty.display() + " Scenario";
        scenario.type = Scenario.Type.valueOf(objective[0]);
        scenario.objective = objective[1];
        scenario.target = objective[2];
        scenario.amount = Double.parseDouble(objective[3]) * scale;
        // 24,000 ticks, which is twenty minutes.
        scenario.timeLimitTicks = 20L * 1200L;
        scenario.createdGameTime = player.level().getGameTime();
        scenario.difficulty = difficulty;
        // An MP reward is rolled with a configured chance, which defaults to 0.
        if (player.getRandom().nextDouble() < HostingConfig.sponsorScenario("mp_reward_chance", 0D)) scenario.rewardType = Scenario.RewardType.MP;
        scenario.rewardAmount = HostingConfig.sponsorScenario("reward_amount", 5_000D) * scale;
        scenario.penaltyId = "minecraft:weakness";
        scenario.customName = "npc_sponsor_" + objective[1];
        scenario.customTitle = sponsor.displayName() + "'s Scenario";
        return scenario;
    }

    private static void offer(ServerPlayer player, CompoundTag data, Scenario scenario) {
        List<Scenario> scenarios = ScenarioManager.scenarios(player);
        scenarios.add(scenario);
        ScenarioManager.save(player, scenarios);
        // Recording the id makes this the Sponsor's current scenario, which blocks both new
        // requests and automatic issues.
        data.putUUID(SCENARIO, scenario.id);
        player.sendSystemMessage(Component.literal("[" + scenario.sponsorSnapshot + "] issues a " + scenario.rankSnapshot + ": " + scenario.target + " x" + Math.round(scenario.amount)
                + ". Use /jeremistensura sponsor scenario view|accept|decline.").withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    // Pays Favor for a finished Sponsor scenario: more for higher grades, a loss for failure or refusal.
    private static void resolve(ServerPlayer player, CompoundTag data) {
        if (!data.hasUUID(SCENARIO)) return;
        UUID id = data.getUUID(SCENARIO);
        Scenario scenario = ScenarioManager.scenarios(player).stream().filter(s -> id.equals(s.id)).findFirst().orElse(null);
        // A scenario still in progress stays current.
        if (scenario != null && !scenario.terminal()) return;
        // The id is cleared even if the scenario has vanished from the list; in that case no Favor
        // changes.
        data.remove(SCENARIO);
        if (scenario == null) return;
        if (scenario.status == Scenario.Status.COMPLETED) {
            data.putInt(COMPLETED, data.getInt(COMPLETED) + 1);
            CompoundTag byGrade = data.getCompound(BY_GRADE);
            byGrade.putInt(scenario.difficulty.name(), byGrade.getInt(scenario.difficulty.name()) + 1);
            data.put(BY_GRADE, byGrade);
            // Completion gains default to 100 for Mythical, 75 for Narrative and 50 otherwise,
            // then the story multiplier applies: 75 × 1.2 rounds to 90.
            double gain = scenario.difficulty == Scenario.Difficulty.MYTHICAL ? HostingConfig.sponsorScenario("mythical_favor_gain", 100)
                    : scenario.difficulty == Scenario.Difficulty.NARRATIVE ? HostingConfig.sponsorScenario("narrative_favor_gain", 75) : HostingConfig.sponsorScenario("favor_gain", 50);
            changeFavor(player, data, (int) Math.round(gain * StoryEffectManager.sponsorFavorMultiplier(player)));
        } else changeFavor(player, data, (int) -Math.round(scenario.status == Scenario.Status.FAILED
                ? HostingConfig.sponsorScenario("failure_favor_loss", 20) : HostingConfig.sponsorScenario("refusal_favor_loss", 10)));
    }

    /** Player tick hook (once a second): offer hands at EP thresholds, Favor for finished scenarios, a scenario every cooldown of play. */
    public static void tick(ServerPlayer player) {
        // Nothing advances, not even active time, while the paid service is inactive or NPC
        // Sponsors are disabled.
        if (player.tickCount % 20 != 0 || !PaidServiceManager.isActive(player) || !FeatureConfig.npcSponsorsEnabled()) return;
        CompoundTag data = data(player);
        data.putLong(ACTIVE, data.getLong(ACTIVE) + 20L);
        if (sponsor(player).isEmpty()) {
            // A hand is dealt only when no offers are pending, fewer than three hands have passed,
            // and EP has reached the current threshold.
            if (DivineBlessingSkill.readStringList(data, OFFERS).isEmpty() && data.getInt(HAND) < 3 && ep(player) >= threshold(data)) drawHand(player, data);
        } else {
            resolve(player, data);
            // The automatic timer runs only while there is no current scenario and EP is at least
            // 100,000.
            if (!data.hasUUID(SCENARIO) && ep(player) >= 100_000D) {
                data.putLong(AUTO, data.getLong(AUTO) + 20L);
                if (data.getLong(AUTO) >= SponsorSettings.scenarioCooldownTicks(player.getServer())) {
                    // The timer is reset before the scenario is built, so a refused one, because
                    // of the feature switch or the active limit, restarts the full cooldown.
                    data.putLong(AUTO, 0L);
                    Scenario scenario = scenario(player, autoDifficulty(player));
                    if (scenario != null) offer(player, data, scenario);
                }
            }
        }
        // Saved every second, since ACTIVE changes on each pass.
        save(player, data);
    }

    private static int fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }
}
