/*
 * Drives a per-player campaign whose progress is kept in ReturnerData phases. The phases run from
 * NONE through an offer and an active stay in a private cell of a separate dimension, to a Return
 * that seals the player's skills in a vault, and on to seals broken one by one by asking
 * questions. Skill hooks (onLearn, activate, holdReturn) and menu actions routed through
 * handleGuiAction move the phase forward. Game-event hooks enforce the cell once a second, spawn
 * and track owned demons, and change healing, damage and teleport rules. Campaign mobs carry
 * persistent-data owner and legitimacy tags that isOwnedDemon and allowJoin check, and site
 * positions are recomputed from the cell seed rather than stored. MP_HOLD is the only mutable
 * state kept in the class itself.
 */
package com.jz.jeremistensura.returner;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.ReturnerConfig;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.race.ReincarnationPoolInjector;
import com.jz.jeremistensura.registry.ModBlocks;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.registry.ModItems;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.scenario.ProofOfValueManager;
import com.jz.jeremistensura.scenario.Scenario;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.skill.OneForAllManager;
import com.jz.jeremistensura.skill.ReturnerSkill;
import com.jz.jeremistensura.skill.TheOldestDreamSkill;
import com.jz.jeremistensura.starstream.PaidServiceManager;

import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** The Returner campaign: offer, private Otherworld cell, demons and generals, the Demon Lord, Return, vault, seals and Questions. */
public final class ReturnerManager {
    /**
     * Dimension key of the Otherworld. Every "inside the campaign" check compares a level's
     * dimension with it, and sendHome refuses to treat it as a home.
     */
    private static final ResourceKey<Level> WORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "returner_world"));
    /**
     * Objective ids in the same order as GOALS, so index i pairs an id with its checklist text.
     * completeObjective's subList(0, 5) depends on this order, covering camp through generals and
     * leaving out citadel, demon_lord and return.
     */
    public static final List<String> OBJECTIVES = List.of("camp", "ep", "greater", "library", "generals", "citadel", "demon_lord", "return");
    /**
     * General names as they appear in tags and messages. Lowercased and followed by "_keep", they
     * give the keep site names in SITES, e.g. "Ash" becomes "ash_keep".
     */
    private static final List<String> GENERALS = List.of("Ash", "Silence", "Chains");
    /**
     * Site names fed to site() and buildSites. Each also keys a "Found_<name>" flag, so a site is
     * discovered only once until regenerateCell clears it.
     */
    private static final List<String> SITES = List.of("returner_camp", "magic_library", "battlewill_hall", "demon_fortress",
            "ash_keep", "silence_keep", "chains_keep", "returner_citadel");
    /**
     * Checklist texts shown by commandStatus, index-aligned with OBJECTIVES.
     */
    private static final String[] GOALS = {"Establish a camp", "Reach 100,000 EP", "Defeat a Greater Demon", "Discover a Magic Library",
            "Defeat all three generals", "Break the citadel barrier", "Defeat the Demon Lord", "Return to the original world"};
    /**
     * The tier index 0, 1 or 2 is shared by TIERS, DEMON_TYPES and TIER_EP, so these three arrays
     * must keep the same length and order.
     */
    private static final String[] TIERS = {"lower", "greater", "arch"};
    private static final String[] DEMON_TYPES = {"tensura:lesser_daemon", "tensura:greater_daemon", "tensura:arch_daemon"};
    /**
     * Minimum and maximum max EP per tier; spawnDemon picks uniformly between them. For tier 1, a
     * roll of 0.25 gives 150,000 + 0.25 × 200,000 = 200,000 EP.
     */
    private static final double[][] TIER_EP = {{15_000, 40_000}, {150_000, 350_000}, {750_000, 1_500_000}};
    /**
     * Persistent-data keys. OWNER and LEGIT mark campaign mobs, TIER and GENERAL classify kills,
     * WEAPON and SUMMONED are stored in item custom data, and BOUND marks campaign loot.
     */
    private static final String OWNER = DemonLordEntity.OWNER_TAG, LEGIT = "JeremisReturnerLegitimate", TIER = "JeremisReturnerTier",
            GENERAL = "JeremisReturnerGeneral", WEAPON = "JeremisHolyWeaponId", SUMMONED = "JeremisHolyWeaponUntil", BOUND = "JeremisReturnerBound";
    /**
     * QUESTIONS and ANSWERS are read with the same random index in askQuestion, so the two arrays
     * must stay the same length.
     */
    private static final String[] QUESTIONS = {"What do you fear losing most?", "Who taught you to fight?", "What lies beyond the Star Stream?",
            "Why do you still stand here?", "What is the name of your first home?"};
    private static final String[] ANSWERS = {"Memory, more than life.", "Someone who never returned.", "Another story, waiting.",
            "Because the story is not finished.", "A place that no longer exists."};
    /**
     * Per-player magicule ceiling captured when MP suppression starts. It is held in memory only
     * and is dropped by enforceBossKeys once the suppression ends.
     */
    private static final Map<UUID, Double> MP_HOLD = new HashMap<>();
    /**
     * A fixed modifier id, so bless can remove the previous blessing before adding a new one.
     */
    private static final ResourceLocation BLESSING = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "returner_blessing");

    private ReturnerManager() {}

    // ---- skill hooks

    public static void onLearn(ManasSkillInstance instance, ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        // A campaign that is already offered or running is left alone, so learning the skill again
        // does not restart it.
        if (data.phase() != ReturnerData.Phase.NONE) return;
        if (!ReturnerConfig.enabled()) { say(player, "The Returner campaign is disabled by server config.", ChatFormatting.GRAY); return; }
        // Without the Paid Service the phase stays NONE. onPlayerTick keeps polling and makes the
        // offer once the service is active and the skill is still known.
        if (PaidServiceManager.isActive(player)) offer(player);
        else say(player, "Returner lies dormant. Its choice opens when the Paid Service begins.", ChatFormatting.DARK_AQUA);
    }

    /** Removing Returner abandons the state, clears forced teleportation and releases the player from the Otherworld. */
    public static void onForget(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        // Only a player who is inside the Otherworld is moved. sendHome falls back to the
        // overworld spawn when no usable Origin was saved.
        if (player.level().dimension() == WORLD) sendHome(player, data.tag(), "Origin");
        // Only the phase is reset; the rest of the tag (vault, seals, subspace, Origin) stays as
        // it was.
        data.phase(ReturnerData.Phase.NONE);
        data.save();
    }

    public static void activate(ManasSkillInstance instance, ServerPlayer player, int mode) {
        if (!ReturnerConfig.enabled()) { say(player, "Returner is disabled by server config.", ChatFormatting.RED); return; }
        ReturnerData data = ReturnerData.get(player);
        // In NONE and OFFERED no mode works. An offered player is shown the dashboard with its
        // accept and decline rows, and a dormant player only gets a message.
        if (data.phase() == ReturnerData.Phase.NONE || data.phase() == ReturnerData.Phase.OFFERED) {
            if (data.phase() == ReturnerData.Phase.OFFERED) commandStatus(player);
            else say(player, "Returner lies dormant until the Paid Service begins.", ChatFormatting.DARK_AQUA);
            return;
        }
        // mode is one of ReturnerSkill's MODE_ constants. Any other value only reports how or when
        // Return unlocks; e.g. a hold time of 100 ticks reads "Hold Return for 5 seconds".
        switch (mode) {
            case ReturnerSkill.MODE_VAULT -> openVault(player);
            case ReturnerSkill.MODE_SUBSPACE -> openPersistentSubspace(player);
            case ReturnerSkill.MODE_HOLY_WEAPON -> designateHolyWeapon(instance, player);
            case ReturnerSkill.MODE_ASK_QUESTION -> askQuestion(instance, player);
            case ReturnerSkill.MODE_SUMMON_WEAPON -> summonHolyWeapon(player);
            default -> say(player, data.phase() == ReturnerData.Phase.SAVIOR ? "Hold Return for " + ReturnerConfig.returnHoldTicks() / 20 + " seconds."
                    : "Return unlocks when the Demon Lord falls.", ChatFormatting.GRAY);
        }
    }

    /**
     * Returns true while the hold is still counting in SAVIOR. It returns false otherwise,
     * including on the call that opens the confirm menu.
     */
    public static boolean holdReturn(ManasSkillInstance instance, ServerPlayer player, int heldTicks) {
        if (ReturnerData.get(player).phase() != ReturnerData.Phase.SAVIOR) return false;
        int needed = ReturnerConfig.returnHoldTicks();
        if (heldTicks < needed) {
            // The action-bar progress updates once every 20 ticks in whole seconds; e.g. 40 of 100
            // ticks shows "Return: 2/5 s".
            if (heldTicks % 20 == 0) player.displayClientMessage(Component.literal("Return: " + heldTicks / 20 + "/" + needed / 20 + " s").withStyle(ChatFormatting.GOLD), true);
            return true;
        }
        // Reaching the hold time does not return the player yet. It opens a confirm menu whose
        // return_confirm action runs performReturn, which is where the MP cost is charged.
        TensuraListMenu.open(player, TensuraListMenu.Kind.RETURNER, "Return", "Irreversible: the Otherworld stays behind.", "returner", List.of(
                entry("Confirm Return", fmt(ReturnerConfig.returnCost()) + " MP • inventory handled by server setting", "return_confirm", "minecraft:recovery_compass"),
                entry("Stay", "Remain in the Otherworld for now.", "dashboard", "minecraft:barrier")));
        return false;
    }

    public static void releaseReturn(ServerPlayer player, int heldTicks) {
        // Only an early release during SAVIOR reports a cancel. A release after the threshold
        // stays silent because the confirm menu is already open.
        if (heldTicks < ReturnerConfig.returnHoldTicks() && ReturnerData.get(player).phase() == ReturnerData.Phase.SAVIOR)
            player.displayClientMessage(Component.literal("Return cancelled.").withStyle(ChatFormatting.GRAY), true);
    }

    // ---- dashboard (J) and its menu actions

    /** The Returner dashboard: phase, offer, checklist, generals, seals, vault and subspace. */
    public static int commandStatus(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(entry("Phase", Scenario.pretty(data.phase().name()), "noop", "minecraft:clock"));
        // The accept and decline rows appear only while OFFERED, matching the phase check in
        // handleGuiAction.
        if (data.phase() == ReturnerData.Phase.OFFERED) {
            entries.add(entry("Accept the Journey", "Enter your Otherworld cell. Inventory and ordinary Skills are erased.", "accept", "minecraft:nether_star"));
            entries.add(entry("Decline", "Refuse the journey; a starter Unique Skill is granted either way.", "decline", "minecraft:barrier"));
        }
        if (data.activeCampaign() && !data.giftChosen()) entries.add(entry("Choose Divine Gift", "Personal time is locked until you choose.", "gift_menu", "minecraft:enchanted_book"));
        // Phases are compared by enum ordinal, so every phase declared at or after SUMMONED_HERO
        // shows the checklist. Reordering ReturnerData.Phase changes who sees it.
        if (data.phase().ordinal() >= ReturnerData.Phase.SUMMONED_HERO.ordinal()) {
            for (int i = 0; i < GOALS.length; i++) entries.add(entry((objective(data, OBJECTIVES.get(i)) ? "✔ " : "✘ ") + GOALS[i], "Savior of the Otherworld", "noop", "minecraft:paper"));
            // find returns null when no cell was allocated; the general rows are then skipped.
            ReturnerWorldData.Cell cell = ReturnerWorldData.get(player.getServer()).find(player.getUUID());
            if (data.activeCampaign() && cell != null) for (String general : GENERALS) {
                BlockPos keep = site(cell, general.toLowerCase(Locale.ROOT) + "_keep");
                // The distance to a keep is horizontal, measured at the player's own Y. The
                // tracked general is flagged by comparing with the saved "Track" string.
                entries.add(entry("General of " + general, data.generalDefeated(general) ? "Defeated" : keep.getX() + ", " + keep.getZ() + " • "
                        + (int) Math.sqrt(player.distanceToSqr(keep.getX(), player.getY(), keep.getZ())) + " blocks" + (general.equals(data.tag().getString("Track")) ? " • tracking" : ""),
                        "track|" + general, "minecraft:compass"));
            }
            entries.add(entry("Seals", data.brokenSeals() + "/" + ReturnerConfig.startingSeals() + " broken", "noop", "minecraft:chain"));
            entries.add(entry("Vault", data.vaultAbilities().size() + " abilities • peak " + fmt(data.peakEp()) + " EP", "vault", "minecraft:ender_chest"));
            entries.add(entry("Subspace", data.subspace().size() + "/" + subspaceSlots(player) + " stacks", "subspace", "minecraft:shulker_shell"));
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.RETURNER, "Returner", "Irreversible Journey", "returner", entries);
        // Always returns 1.
        return 1;
    }

    /**
     * Actions are "name" or "name|argument". The method returns true when the action was handled
     * and false when it was unknown or rejected.
     */
    public static boolean handleGuiAction(ServerPlayer player, String action) {
        // A limit of -1 keeps trailing empty parts, so "gift|" splits into "gift" and "", and
        // chooseGift then treats the empty id as no gift.
        String[] p = action.split("\\|", -1);
        ReturnerData data = ReturnerData.get(player);
        switch (p[0]) {
            case "dashboard" -> commandStatus(player);
            case "accept", "decline" -> {
                // Accept and decline are refused outside OFFERED, so a menu that is left open
                // cannot replay them.
                if (data.phase() != ReturnerData.Phase.OFFERED) return false;
                if (p[0].equals("accept")) accept(player); else decline(player);
            }
            case "gift_menu" -> openGifts(player);
            case "gift" -> { if (p.length < 2 || !chooseGift(player, p[1])) return false; commandStatus(player); }
            case "track" -> {
                if (p.length < 2 || !GENERALS.contains(p[1])) return false;
                // Picking the general already tracked clears "Track"; picking another general
                // replaces it.
                if (p[1].equals(data.tag().getString("Track"))) data.tag().remove("Track"); else data.tag().putString("Track", p[1]);
                data.save();
                commandStatus(player);
            }
            case "vault" -> openVault(player);
            case "subspace" -> openPersistentSubspace(player);
            case "subspace_deposit" -> { depositSubspace(player); showSubspace(player); }
            case "subspace_take" -> {
                // A missing or non-numeric index throws and is reported as unhandled. After a take
                // the menu is rebuilt, because the indices of the remaining stacks shift.
                try { takeSubspace(player, Integer.parseInt(p[1])); } catch (RuntimeException ignored) { return false; }
                showSubspace(player);
            }
            // performReturn checks the SAVIOR phase again, so a confirm clicked after the phase
            // has changed only gets a refusal message.
            case "return_confirm" -> { player.closeContainer(); performReturn(player); }
            default -> { return false; }
        }
        return true;
    }

    // ---- offer, accept, decline

    private static void offer(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        // OFFERED is saved before the dashboard opens, so commandStatus shows the accept and
        // decline rows.
        data.phase(ReturnerData.Phase.OFFERED);
        data.save();
        say(player, "[Hidden Scenario] Another world calls for a Hero. Accept or decline from the Returner dashboard.", ChatFormatting.GOLD);
        commandStatus(player);
    }

    private static void accept(ServerPlayer player) {
        // The starter Unique is granted before the skill wipe below, which erases only non-Tensura
        // skills and the COMMON, EXTRA and RESISTANCE types.
        grantStarterUnique(player);
        ReturnerData data = ReturnerData.get(player);
        // Origin and EntryEP are captured before anything else changes; sendHome and performReturn
        // read them later.
        savePlace(player, data.tag(), "Origin");
        data.tag().putDouble("EntryEP", EnergyHelper.getMaxEP(player));
        data.recordPeak(EnergyHelper.getMaxEP(player));
        player.getInventory().clearContent();
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        // Removes every learned skill except Returner that is either not a Tensura Skill or is of
        // type COMMON, EXTRA or RESISTANCE. Other types, such as UNIQUE, survive the summoning.
        for (ManasSkillInstance instance : storage.getLearnedSkills())
            if (!ModSkills.RETURNER.getId().equals(instance.getSkillId()) && (!(instance.getSkill() instanceof Skill skill)
                    || skill.getType() == Skill.SkillType.COMMON || skill.getType() == Skill.SkillType.EXTRA || skill.getType() == Skill.SkillType.RESISTANCE))
                storage.forgetSkill(instance.getSkillId(), Component.literal("Erased by the summoning"));
        storage.markDirty();
        List<Scenario> scenarios = ScenarioManager.scenarios(player);
        // Non-terminal scenarios are cancelled and saved, so none of them keeps running during the
        // campaign.
        scenarios.stream().filter(s -> !s.terminal()).forEach(s -> s.status = Scenario.Status.CANCELLED);
        ScenarioManager.save(player, scenarios);
        data.phase(ReturnerData.Phase.SUMMONED_HERO);
        data.save();
        ProofOfValueManager.abandon(player);
        say(player, "You were summoned as a Hero into the Ashen World.", ChatFormatting.GOLD);
        // The player is both visitor and owner, so they land in their own cell.
        enterCell(player, player);
        openGifts(player);
    }

    /** Forgetting Returner (onForget) sets the phase back to none. */
    private static void decline(ServerPlayer player) {
        grantStarterUnique(player);
        // The starter Unique is given on a decline as well, before the Returner skill is
        // forgotten.
        SkillAPI.getSkillsFrom(player).forgetSkill(ModSkills.RETURNER.getId(), Component.literal("The journey was declined"));
        player.closeContainer();
        say(player, "You declined the journey.", ChatFormatting.GRAY);
    }

    private static void grantStarterUnique(ServerPlayer player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        List<ResourceLocation> pool = new ArrayList<>(ReincarnationPoolInjector.starterUniques());
        // Returner and any skill already known are removed, so the gift is always new; an empty
        // pool grants nothing.
        pool.removeIf(id -> id.equals(ModSkills.RETURNER.getId()) || storage.getSkill(id).isPresent());
        if (pool.isEmpty()) return;
        // A uniform pick with the player's random; e.g. with 4 candidates, nextInt(4) picks index
        // 0 to 3.
        ManasSkill skill = SkillAPI.getSkillRegistry().get(pool.get(player.getRandom().nextInt(pool.size())));
        // markDirty runs only when learnSkill reports success.
        if (storage.learnSkill(skill.createDefaultInstance(), Component.literal("Returner's parting gift"))) storage.markDirty();
    }

    private static void openGifts(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (ResourceLocation id : giftPool(player)) entries.add(entry(SkillAPI.getSkillRegistry().get(id).getName().getString(), id.toString(), "gift|" + id, "minecraft:enchanted_book"));
        // With nothing eligible, an empty id is passed. The gift then counts as chosen and the
        // slowness lock lifts without any skill being granted.
        if (entries.isEmpty()) { chooseGift(player, ""); return; }
        TensuraListMenu.open(player, TensuraListMenu.Kind.RETURNER, "Divine Gift", "Choose one Unique Skill. The choice is permanent for this journey.", "returner", entries);
    }

    /**
     * A configured id survives only if it parses, names a registered Tensura Skill of type UNIQUE,
     * is enabled, is protected by neither TheOldestDreamSkill nor OneForAllManager, and is not
     * already learned.
     */
    private static List<ResourceLocation> giftPool(ServerPlayer player) {
        List<ResourceLocation> out = new ArrayList<>();
        for (String raw : ReturnerConfig.divineGiftPool()) {
            ResourceLocation id = ResourceLocation.tryParse(raw);
            if (id != null && SkillAPI.getSkillRegistry().get(id) instanceof Skill skill && skill.getType() == Skill.SkillType.UNIQUE
                    && FeatureConfig.skillEnabled(id) && !TheOldestDreamSkill.isProtectedSkill(id) && !OneForAllManager.isProtected(id)
                    && SkillAPI.getSkillsFrom(player).getSkill(id).isEmpty()) out.add(id);
        }
        return out;
    }

    private static boolean chooseGift(ServerPlayer player, String raw) {
        ReturnerData data = ReturnerData.get(player);
        // A gift can be chosen once, and only while the campaign is active.
        if (!data.activeCampaign() || data.giftChosen()) return false;
        ResourceLocation id = raw.isEmpty() ? null : ResourceLocation.tryParse(raw);
        if (id != null) {
            // The id is checked against the pool as computed now, so an action string cannot grant
            // a skill from outside it.
            if (!giftPool(player).contains(id)) return false;
            SkillAPI.getSkillsFrom(player).learnSkill(SkillAPI.getSkillRegistry().get(id).createDefaultInstance(), Component.literal("Divine Gift"));
            data.tag().putString("Gift", id.toString());
        }
        data.giftChosen(true);
        data.save();
        // Removing Slowness ends the lock that onPlayerTick applies while giftChosen is false.
        player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        say(player, "Your personal time flows again.", ChatFormatting.AQUA);
        return true;
    }

    // ---- the cell

    private static BlockPos site(ReturnerWorldData.Cell cell, String name) {
        // The citadel and the Demon Lord spawn share the cell centre at y 70.
        if (name.equals("returner_citadel") || name.equals("demon_lord_spawn")) return new BlockPos(cell.centerX(), 70, cell.centerZ());
        // Seeding with the cell seed XOR the name's hash makes each site's position repeatable,
        // which is why sites are recomputed on every call rather than stored.
        Random random = new Random(cell.seed() ^ name.hashCode());
        boolean camp = name.equals("returner_camp");
        double angle = random.nextDouble() * Math.PI * 2;
        int min = camp ? ReturnerConfig.minimumSpawnRadius() : 250, max = camp ? ReturnerConfig.maximumSpawnRadius() : 700;
        // The distance is min plus 0 to (max − min) inclusive; e.g. 250–700 uses nextInt(451) and
        // gives 250 to 700 blocks. Math.max keeps the bound positive when max is below min.
        double distance = min + random.nextInt(Math.max(1, max - min + 1));
        // The offsets are truncated to int, and Y is always 70 whatever the terrain.
        return new BlockPos(cell.centerX() + (int) (Math.cos(angle) * distance), 70, cell.centerZ() + (int) (Math.sin(angle) * distance));
    }

    /** Teleports {@code visitor} to {@code owner}'s camp, allocating and building the cell on first use. */
    private static void enterCell(ServerPlayer visitor, ServerPlayer owner) {
        ServerLevel world = owner.getServer().getLevel(WORLD);
        // The cell is allocated by the owner's UUID, so an operator passed as visitor lands in the
        // target's cell.
        ReturnerWorldData.Cell cell = ReturnerWorldData.get(owner.getServer()).allocate(owner.getUUID());
        ReturnerData data = ReturnerData.get(owner);
        // The generated flag is kept on the owner's data, so the sites are built once per owner
        // however many times the cell is entered.
        if (!data.generated()) { buildSites(world, cell); data.generated(true); }
        BlockPos camp = site(cell, "returner_camp");
        // Every entry marks the camp objective, including respawns and operator visits.
        data.tag().putBoolean("Obj_camp", true);
        data.save();
        visitor.teleportTo(world, camp.getX() + 0.5, camp.getY(), camp.getZ() + 0.5, visitor.getYRot(), visitor.getXRot());
    }

    /** Runtime campaign sites: a Charred Soul Rock floor ringed with Demon Stone, with room above. */
    private static void buildSites(ServerLevel level, ReturnerWorldData.Cell cell) {
        if (!ReturnerConfig.structuresEnabled()) return;
        BlockState floor = ModBlocks.CHARRED_SOUL_ROCK.get().defaultBlockState(), ring = ModBlocks.DEMON_STONE.get().defaultBlockState();
        for (String name : SITES) {
            BlockPos c = site(cell, name);
            // The citadel gets a 13×13 pad (half 6) and every other site a 7×7 pad (half 3).
            int half = name.equals("returner_citadel") ? 6 : 3;
            for (int x = -half; x <= half; x++) for (int z = -half; z <= half; z++) {
                boolean edge = Math.abs(x) == half || Math.abs(z) == half;
                // The floor is laid one block below the site Y, with the ring block on the edge.
                // Flag 3 updates neighbours and sends the change to clients.
                level.setBlock(c.offset(x, -1, z), edge ? ring : floor, 3);
                // The three layers above the floor are cleared to air. On every site except the
                // camp, the edge of the lowest layer gets a ring block, forming a one-high wall,
                // while the camp's edge stays open.
                for (int y = 0; y < 3; y++) level.setBlock(c.offset(x, y, z), edge && y == 0 && !name.equals("returner_camp") ? ring : Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }

    private static void savePlace(ServerPlayer player, CompoundTag tag, String prefix) {
        // Stored as <prefix>Dim and <prefix>X/Y/Z, so the Origin and the operator's
        // JeremisReturnerAdmin place share one tag format.
        tag.putString(prefix + "Dim", player.level().dimension().location().toString());
        tag.putDouble(prefix + "X", player.getX()); tag.putDouble(prefix + "Y", player.getY()); tag.putDouble(prefix + "Z", player.getZ());
    }

    /** Back to the place saved under {@code prefix}, or to the overworld spawn when none outside the Otherworld was saved. */
    private static void sendHome(ServerPlayer player, CompoundTag tag, String prefix) {
        ResourceLocation dim = ResourceLocation.tryParse(tag.getString(prefix + "Dim"));
        ServerLevel level = dim == null ? null : player.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, dim));
        // The fallback also applies when the saved place is the Otherworld itself, so nobody is
        // sent back into a cell.
        if (level == null || level.dimension() == WORLD) {
            level = player.getServer().overworld();
            BlockPos spawn = level.getSharedSpawnPos();
            player.teleportTo(level, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, player.getYRot(), player.getXRot());
        } else player.teleportTo(level, tag.getDouble(prefix + "X"), tag.getDouble(prefix + "Y"), tag.getDouble(prefix + "Z"), player.getYRot(), player.getXRot());
    }

    // ---- the Otherworld blessing

    /** Mastery and resistance learning inside the owner's cell grow by the blessing's multipliers (registered once). */
    public static void init() {
        // progress holds the proposed new mastery, and only the gain above the current mastery is
        // scaled. For example, mastery 10, a proposed 12 and a multiplier of 2 give 10 + 2 × 2 =
        // 14.
        TensuraSkillEvents.SKILL_LEARNING.register((instance, entity, message, learning, progress) -> {
            if (!(entity instanceof ServerPlayer player) || progress.isEmpty() || !blessed(player)) return EventResult.pass();
            // When learning is false, the mastery multiplier applies, with the mastered variant
            // once Returner itself is mastered. When learning is true, only RESISTANCE skills are
            // scaled and all others use 1.
            double multiplier = !learning ? mastered(player) ? ReturnerConfig.masteredMasteryMultiplier() : ReturnerConfig.masteryMultiplier()
                    : instance.getSkill() instanceof Skill skill && skill.getType() == Skill.SkillType.RESISTANCE ? ReturnerConfig.resistanceMultiplier() : 1;
            progress.set(instance.getMastery() + (progress.get() - instance.getMastery()) * multiplier);
            // The result is always pass, so other listeners still run; the change is made through
            // progress.
            return EventResult.pass();
        });
    }

    /** In the player's own cell during the campaign. */
    private static boolean blessed(ServerPlayer player) {
        // nearestCell finds the cell a position belongs to; outside the Otherworld no lookup is
        // made.
        ReturnerWorldData.LocatedCell located = player.level().dimension() == WORLD ? ReturnerWorldData.get(player.getServer()).nearestCell(player.getX(), player.getZ()) : null;
        return located != null && located.owner().equals(player.getUUID()) && ReturnerData.get(player).activeCampaign();
    }

    private static void bless(ServerPlayer player, Holder<Attribute> attribute, double multiplier) {
        AttributeInstance instance = player.getAttribute(attribute);
        // The old modifier is removed first, so the once-a-second call never stacks. A multiplier
        // of 1 leaves no modifier, which is how leaving the cell ends the blessing.
        instance.removeModifier(BLESSING);
        // ADD_MULTIPLIED_TOTAL with an amount of m − 1 scales the final value by m; e.g. 1.5 adds
        // 0.5 × the total.
        if (multiplier != 1) instance.addTransientModifier(new AttributeModifier(BLESSING, multiplier - 1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /** A reset-style reincarnation (a Regression's new life): the hidden Returner scenario may call, by hidden_scenario_chance. */
    public static void onReincarnation(ServerPlayer player) {
        // One roll per reincarnation against the configured chance; learning the skill is how the
        // offer begins.
        if (ReturnerConfig.enabled() && ReturnerConfig.hiddenScenarioEnabled() && player.getRandom().nextDouble() < ReturnerConfig.hiddenOfferChance())
            SkillAPI.getSkillsFrom(player).learnSkill(ModSkills.RETURNER.get().createDefaultInstance(), Component.literal("Another world calls"));
    }

    // ---- game-event hooks (called by the events class)

    /** Hook (PlayerTickEvent.Post): dormant offer poll, Otherworld ownership/boundary/blessing, sites, demons, tracker and boss keys. */
    public static void onPlayerTick(ServerPlayer player) {
        // Runs once per 20 ticks of the player's own tick counter, and the timing windows below
        // rely on that rate.
        if (player.tickCount % 20 != 0 || !ReturnerConfig.enabled()) return;
        boolean blessed = blessed(player);
        // The attributes are refreshed in every dimension, so the blessing stops applying outside
        // the cell.
        bless(player, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, blessed ? ReturnerConfig.energyRegenMultiplier() : 1);
        bless(player, TensuraAttributes.AURA_REGENERATION_MULTIPLIER, blessed ? ReturnerConfig.auraRegenMultiplier() : 1);
        ReturnerData data = ReturnerData.get(player);
        long now = player.level().getGameTime();
        // Polls the offer for players who learned Returner before the Paid Service started.
        if (data.phase() == ReturnerData.Phase.NONE && PaidServiceManager.isActive(player)
                && SkillAPI.getSkillsFrom(player).getSkill(ModSkills.RETURNER.getId()).isPresent()) offer(player);
        // MP suppression and the expiry of summoned weapons apply outside the Otherworld too.
        enforceBossKeys(player, now);
        tickSummonedWeapons(player, now);
        ServerLevel level = player.serverLevel();
        if (level.dimension() != WORLD) return;
        ReturnerWorldData.LocatedCell located = ReturnerWorldData.get(player.getServer()).nearestCell(player.getX(), player.getZ());
        UUID inspecting = player.getPersistentData().hasUUID("JeremisReturnerInspecting") ? player.getPersistentData().getUUID("JeremisReturnerInspecting") : null;
        // A player outside any cell, or in someone else's cell, is sent home. The exceptions are
        // an operator inspecting that cell's owner and the case where the config lets other
        // players in.
        if (located == null || !located.owner().equals(player.getUUID())) {
            if (located == null || !located.owner().equals(inspecting) && !ReturnerConfig.otherPlayersAllowed()) {
                say(player, "This Otherworld cell belongs to another Returner.", ChatFormatting.RED);
                sendHome(player, data.tag(), "Origin");
            }
            return;
        }
        ReturnerWorldData.Cell cell = located.cell();
        // Outside an active campaign the owner may stay in the cell, but none of the logic below
        // runs.
        if (!data.activeCampaign()) return;
        data.recordPeak(EnergyHelper.getMaxEP(player));
        double dx = player.getX() - cell.centerX(), dz = player.getZ() - cell.centerZ(), distance = Math.sqrt(dx * dx + dz * dz);
        // The player is pulled back along the same line to 5 blocks inside the radius. For
        // example, a radius of 1,000 and a distance of 1,010 give a factor of 0.985, landing the
        // player 995 blocks out.
        if (ReturnerConfig.physicalBoundaryEnabled() && distance > ReturnerConfig.cellRadius()) {
            double f = (ReturnerConfig.cellRadius() - 5) / distance;
            player.teleportTo(level, cell.centerX() + dx * f, player.getY(), cell.centerZ() + dz * f, player.getYRot(), player.getXRot());
            say(player, "The bedrock boundary of your cell stops you.", ChatFormatting.DARK_GRAY);
        }
        // Until the citadel opens, anyone within 48 blocks of the centre is pushed out to 56
        // blocks. Math.max keeps the factor from dividing by zero.
        if (!data.tag().getBoolean("Obj_citadel") && distance < 48) {
            double f = 56 / Math.max(1, distance);
            player.teleportTo(level, cell.centerX() + dx * f, player.getY(), cell.centerZ() + dz * f, player.getYRot(), player.getXRot());
            say(player, "The citadel barrier holds while its three generals live.", ChatFormatting.DARK_PURPLE);
        }
        // empowerBossDemons sets this deadline, and while it holds, Resistance drops to amplifier
        // 0.
        boolean suppressed = player.getPersistentData().getLong("JeremisReturnerHeroSuppressedUntil") > now;
        // The effects last 60 or 40 ticks and are renewed every 20, so they stay on without gaps.
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, suppressed ? 0 : ReturnerConfig.resistanceAmplifier(), true, false));
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, ReturnerConfig.regenerationAmplifier(), true, false));
        // Slowness at amplifier 255 is the "personal time" lock that lasts until a gift is chosen.
        if (!data.giftChosen()) player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 255, true, false));
        if (EnergyHelper.getMaxEP(player) >= 100_000) data.tag().putBoolean("Obj_ep", true);
        for (String name : SITES) {
            BlockPos site = site(cell, name);
            // Discovery triggers within 24 blocks horizontally, because the player's own Y is used
            // for the site. It happens once per site, through the site's Found_ flag.
            if (data.tag().getBoolean("Found_" + name) || player.distanceToSqr(site.getX(), player.getY(), site.getZ()) > 24 * 24) continue;
            data.tag().putBoolean("Found_" + name, true);
            discover(player, data, level, name, site);
        }
        data.save();
        int interval = Math.max(100, ReturnerConfig.spawnIntervalTicks());
        // Checks are 20 ticks apart and the window is 20 ticks wide, so one check per interval
        // falls inside it. With an interval of 200, spawns happen on the checks in 0–19, 200–219
        // and so on. The floor of 100 limits how often demons spawn.
        if (ReturnerConfig.nativeDemonSpawnsEnabled() && now % interval < 20) maintainPopulation(player, level, cell, distance);
        tickGenerals(player, level, now);
        String track = data.tag().getString("Track");
        if (!track.isEmpty() && !data.generalDefeated(track)) {
            BlockPos keep = site(cell, track.toLowerCase(Locale.ROOT) + "_keep");
            double tx = keep.getX() - player.getX(), tz = keep.getZ() - player.getZ();
            String[] dirs = {"S", "SW", "W", "NW", "N", "NE", "E", "SE"};
            // The bearing atan2(−dx, dz) in degrees follows Minecraft yaw, where 0 is south (+Z)
            // and 90 is west. Dividing by 45 and rounding picks one of eight sectors, so a keep
            // due west gives 2, "W". floorMod maps negative values, so −1 becomes 7, "SE".
            int dir = Math.floorMod((int) Math.round(Math.toDegrees(Math.atan2(-tx, tz)) / 45), 8);
            player.displayClientMessage(Component.literal("General of " + track + ": " + (int) Math.sqrt(tx * tx + tz * tz) + " blocks " + dirs[dir]).withStyle(ChatFormatting.GOLD), true);
        }
    }

    /** Hook (LivingDeathEvent): campaign kills, generals, the Demon Lord, and a Returner's own death. */
    public static void onLivingDeath(LivingEntity victim, DamageSource source) {
        if (victim instanceof ServerPlayer player) {
            // A player who has returned loses all reclaimed seals on death when the config says
            // so. Player deaths never count as kills.
            if (ReturnerData.get(player).returned() && ReturnerConfig.resetSealsOnDeath()) resetSeals(player);
            return;
        }
        // Only kills by the owning player count; demons killed by other players or by non-players
        // are ignored.
        if (!(source.getEntity() instanceof ServerPlayer killer) || !isOwnedDemon(victim, killer)) return;
        ReturnerData data = ReturnerData.get(killer);
        if (victim instanceof DemonLordEntity) {
            data.bossDefeated(true);
            data.phase(ReturnerData.Phase.SAVIOR);
            data.save();
            // After the Lord falls, owned demons within 64 blocks lose their target and get 30
            // seconds (600 ticks) of maximum Weakness and Slowness.
            for (Mob mob : killer.level().getEntitiesOfClass(Mob.class, new AABB(killer.blockPosition()).inflate(64), m -> isOwnedDemon(m, killer))) {
                mob.setTarget(null);
                mob.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 600, 255, false, false));
                mob.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 600, 255, false, false));
            }
            // The lodestone replaces the block under the killer and serves as the return altar
            // named in the message.
            killer.level().setBlock(killer.blockPosition().below(), Blocks.LODESTONE.defaultBlockState(), 3);
            say(killer, "[Savior of the Otherworld] The Demon Lord has fallen. A return altar rises; hold Return to go home.", ChatFormatting.GOLD);
            return;
        }
        String tier = victim.getPersistentData().getString(TIER);
        // The kill is counted under its tier string, and a "greater" kill satisfies the greater
        // objective.
        if (!tier.isEmpty()) data.addKill(tier);
        String general = victim.getPersistentData().getString(GENERAL);
        if (!general.isEmpty()) {
            data.generalDefeated(general, true);
            say(killer, "The General of " + general + " falls and yields a Citadel Seal (" + data.generalsDefeated() + "/3).", ChatFormatting.GOLD);
        }
        double ep = EnergyHelper.getMaxEP(killer), cap = ReturnerConfig.epSoftCap();
        // The EP gain is 10% of the victim's max EP times (multiplier − 1), but never past the
        // soft cap. For a victim with 40,000 EP, a multiplier of 3 and a player 5,000 below the
        // cap, the gain is min(5,000, 8,000) = 5,000. A multiplier of 1 gives nothing.
        if (ep < cap) EnergyHelper.increaseMaxEP(killer, Math.min(cap - ep, EnergyHelper.getMaxEP(victim) * 0.1 * (ReturnerConfig.ordinaryEpMultiplier() - 1)));
        data.save();
        // The citadel opens on the kill that brings the defeated generals to three.
        if (!general.isEmpty() && data.generalsDefeated() == 3) openCitadel(killer);
    }

    /** Hook (PlayerEvent.PlayerRespawnEvent): a campaign death respawns at the camp with the Holy Weapon returned. */
    public static void onPlayerRespawn(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        if (!data.activeCampaign()) return;
        // A death during the campaign brings the player back to the camp of their own cell.
        enterCell(player, player);
        // A fresh copy of the stored Holy Weapon is added only when no inventory slot holds one,
        // so copies do not pile up.
        if (data.hasHolyWeapon() && !carriesWeapon(player)) player.getInventory().add(weaponCopy(player, data));
    }

    /** Hook (EntityJoinLevelEvent): false cancels a foreign mob in the Returner world; only owner-tagged campaign spawns may enter. */
    public static boolean allowJoin(Entity entity, Level level) {
        // spawnDemon sets LEGIT before addFreshEntity for this reason: a mob added without the
        // flag is cancelled. Players and entities that are not mobs always pass.
        return level.dimension() != WORLD || !(entity instanceof Mob) || entity.getPersistentData().getBoolean(LEGIT);
    }

    /** Hook (LivingHealEvent): the Demon Lord's Sever and healing decree weaken healing. */
    public static float modifyHeal(LivingEntity entity, float amount) {
        CompoundTag tag = entity.getPersistentData();
        long now = entity.level().getGameTime();
        // The two halvings stack, so 8 healing under both Sever and the healing decree becomes 2.
        // Decree 0 is the healing decree and 1 is the teleport ban checked in forbidsTeleport.
        if (tag.getLong("JeremisReturnerHealingReducedUntil") > now) amount *= 0.5F;
        if (tag.getLong("JeremisReturnerDecreeUntil") > now && tag.getInt("JeremisReturnerDecree") == 0) amount *= 0.5F;
        return amount;
    }

    /** Hook (EntityTeleportEvent): true (cancel) while the Demon Lord's decree forbids the player's teleportation. */
    public static boolean forbidsTeleport(Entity entity) {
        CompoundTag tag = entity.getPersistentData();
        // Only players under an unexpired decree of type 1 are blocked, and every blocked attempt
        // sends a message.
        if (!(entity instanceof ServerPlayer player) || tag.getLong("JeremisReturnerDecreeUntil") <= entity.level().getGameTime()
                || tag.getInt("JeremisReturnerDecree") != 1) return false;
        say(player, "The Demon King's Decree forbids teleportation.", ChatFormatting.DARK_RED);
        return true;
    }

    /** Hook (LivingIncomingDamageEvent): the owner's designated or summoned Holy Weapon multiplies its damage. */
    public static float modifyDamage(LivingEntity target, DamageSource source, float amount) {
        // The direct entity must be the attacker itself, so projectiles the player fires are not
        // multiplied. Only the main-hand item is checked.
        if (source.getEntity() instanceof ServerPlayer attacker && source.getDirectEntity() == attacker && isHolyWeapon(attacker, attacker.getMainHandItem()))
            return (float) (amount * ReturnerConfig.holyWeaponDamageMultiplier());
        return amount;
    }

    // ---- population, sites, generals

    private static void discover(ServerPlayer player, ReturnerData data, ServerLevel level, String name, BlockPos site) {
        say(player, "Discovered: " + Scenario.pretty(name), ChatFormatting.AQUA);
        switch (name) {
            // Library loot also sets the library objective. All loot from discoveries is bound to
            // the player who found it.
            case "magic_library" -> { data.tag().putBoolean("Obj_library", true); give(player, bound(player, new ItemStack(ModItems.RETURNER_MAGIC_BOOK.get(), 2))); }
            case "battlewill_hall" -> give(player, bound(player, new ItemStack(ModItems.RETURNER_BATTLEWILL_MANUAL.get(), 2)));
            case "demon_fortress" -> {
                give(player, bound(player, new ItemStack(ModItems.RETURNER_KNOWLEDGE_FRAGMENT.get())));
                // Two tier-1 demons appear at x offsets −2 and +1, two blocks along +Z from the
                // site.
                for (int i = 0; i < 2; i++) spawnDemon(player, level, site.offset(i * 3 - 2, 0, 2), 1);
            }
            // The prefix before the first underscore ("ash" from "ash_keep") goes through
            // Scenario.pretty to give the general name that spawnGeneral stores and compares.
            case "ash_keep", "silence_keep", "chains_keep" -> spawnGeneral(player, level, Scenario.pretty(name.substring(0, name.indexOf('_'))), site);
            case "returner_camp" -> give(player, bound(player, new ItemStack(ModItems.RETURNER_KNOWLEDGE_FRAGMENT.get())));
            default -> { }
        }
    }

    private static void maintainPopulation(ServerPlayer player, ServerLevel level, ReturnerWorldData.Cell cell, double distance) {
        // Counts owned demons in a box that reaches the cell radius around the centre horizontally
        // and 400 blocks above and below y 70.
        int present = level.getEntitiesOfClass(LivingEntity.class, new AABB(new BlockPos(cell.centerX(), 70, cell.centerZ())).inflate(ReturnerConfig.cellRadius(), 400, ReturnerConfig.cellRadius()),
                e -> isOwnedDemon(e, player)).size();
        if (present >= ReturnerConfig.demonPopulationCap()) return;
        // Arch demons can be rolled only while the player is less than 400 blocks from the centre.
        int lower = ReturnerConfig.lowerWeight(), greater = ReturnerConfig.greaterWeight(), arch = distance < 400 ? ReturnerConfig.archWeight() : 0;
        int roll = player.getRandom().nextInt(Math.max(1, lower + greater + arch));
        // A weighted roll: with weights 6, 3 and 1, rolls 0–5 give lower, 6–8 give greater and 9
        // gives arch.
        int tier = roll < lower ? 0 : roll < lower + greater ? 1 : 2;
        // The spawn point is 24 to 47 blocks away at a random angle, at the player's Y.
        double angle = player.getRandom().nextDouble() * Math.PI * 2, range = 24 + player.getRandom().nextInt(24);
        spawnDemon(player, level, BlockPos.containing(player.getX() + Math.cos(angle) * range, player.getY(), player.getZ() + Math.sin(angle) * range), tier);
    }

    /** A native Tensura daemon of the tier, tagged as the owner's legitimate campaign spawn. */
    private static LivingEntity spawnDemon(ServerPlayer owner, Level level, BlockPos pos, int tier) {
        // orElseThrow fails here if the type id is not registered. The result is cast to
        // LivingEntity.
        LivingEntity demon = (LivingEntity) EntityType.byString(DEMON_TYPES[tier]).orElseThrow().create(level);
        // The owner and LEGIT tags are set before addFreshEntity, so allowJoin lets the mob in.
        demon.getPersistentData().putUUID(OWNER, owner.getUUID());
        demon.getPersistentData().putBoolean(LEGIT, true);
        demon.getPersistentData().putString(TIER, TIERS[tier]);
        demon.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        double[] ep = TIER_EP[tier];
        EnergyHelper.setBaseMaxEP(demon, ep[0] + owner.getRandom().nextDouble() * (ep[1] - ep[0]));
        // Current EP is filled up to the newly set max.
        TensuraStorages.getExistenceFrom(demon).setEP(EnergyHelper.getMaxEP(demon));
        // Mobs target the owner as soon as they spawn.
        if (demon instanceof Mob mob) mob.setTarget(owner);
        level.addFreshEntity(demon);
        return demon;
    }

    private static void spawnGeneral(ServerPlayer owner, ServerLevel level, String general, BlockPos site) {
        // Nothing spawns if that general was defeated, or if a living owned general of the same
        // name is within 64 blocks. This keeps a rediscovery after regenerateCell from producing a
        // second one.
        if (ReturnerData.get(owner).generalDefeated(general) || !level.getEntitiesOfClass(LivingEntity.class, new AABB(site).inflate(64),
                e -> general.equals(e.getPersistentData().getString(GENERAL)) && isOwnedDemon(e, owner)).isEmpty()) return;
        // A general is a tier-2 demon that also carries the GENERAL tag.
        LivingEntity demon = spawnDemon(owner, level, site, 2);
        demon.getPersistentData().putString(GENERAL, general);
        demon.setCustomName(Component.literal("General of " + general).withStyle(ChatFormatting.DARK_RED));
        say(owner, "The General of " + general + " guards this keep.", ChatFormatting.DARK_RED);
    }

    /** Ash burns, Silence suppresses, Chains restrains the Hero near them. */
    private static void tickGenerals(ServerPlayer player, ServerLevel level, long now) {
        // Each owned general within 24 blocks acts on every call, which means once a second.
        for (LivingEntity general : level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(24), e -> isOwnedDemon(e, player) && e.getPersistentData().contains(GENERAL))) {
            switch (general.getPersistentData().getString(GENERAL)) {
                // A 20-tick window in a 100-tick cycle fires on one call in five, burning the
                // player for 4 seconds and dealing 12 magic damage.
                case "Ash" -> { if (now % 100 < 20) { player.igniteForSeconds(4F); player.hurt(player.damageSources().magic(), 12F); } }
                // A 40-tick deadline renewed every second keeps MP suppressed while Silence is
                // nearby; enforceBossKeys applies the suppression.
                case "Silence" -> player.getPersistentData().putLong("JeremisReturnerMpSuppressedUntil", now + 40);
                // Any other name, Chains included, gives Slowness III and Mining Fatigue III for 2
                // seconds.
                default -> { player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 2)); player.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 40, 2)); }
            }
        }
    }

    private static void openCitadel(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        // Sets the flag that lifts the barrier in onPlayerTick, and then the Lord is spawned.
        data.tag().putBoolean("Obj_citadel", true);
        data.save();
        say(player, "The three Citadel Seals shatter the central barrier. The Demon Lord answers.", ChatFormatting.DARK_PURPLE);
        spawnDemonLord(player);
    }

    private static boolean isOwnedDemon(Entity entity, ServerPlayer owner) {
        // Requires both the legitimacy flag and an owner UUID equal to this player's.
        return entity.getPersistentData().getBoolean(LEGIT) && entity.getPersistentData().hasUUID(OWNER) && owner.getUUID().equals(entity.getPersistentData().getUUID(OWNER));
    }

    // ---- Demon Lord hooks (DemonLordEntity)

    public static void empowerBossDemons(DemonLordEntity boss, ServerPlayer player) {
        for (LivingEntity demon : boss.level().getEntitiesOfClass(LivingEntity.class, boss.getBoundingBox().inflate(48), e -> e != boss && isOwnedDemon(e, player))) {
            demon.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 60, 1, false, false));
            demon.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 0, false, false));
        }
        // Sets the hero suppression deadline that onPlayerTick reads, 60 ticks ahead.
        player.getPersistentData().putLong("JeremisReturnerHeroSuppressedUntil", boss.level().getGameTime() + 60);
    }

    public static void spawnBossReinforcements(DemonLordEntity boss, ServerPlayer player, int lower, int greater) {
        for (int i = 0; i < lower + greater; i++) {
            // The demons are evenly spaced on a 6-block circle, with the first lower indices at
            // tier 0 and the rest at tier 1. For example, 2 + 2 puts tier 0 at 0° and 90° and tier
            // 1 at 180° and 270°. With a total of zero, the loop does not run.
            double angle = Math.PI * 2 * i / (lower + greater);
            spawnDemon(player, boss.level(), BlockPos.containing(boss.getX() + Math.cos(angle) * 6, boss.getY(), boss.getZ() + Math.sin(angle) * 6), i < lower ? 0 : 1);
        }
    }

    public static void spawnBossArchShade(DemonLordEntity boss, ServerPlayer player) {
        spawnDemon(player, boss.level(), boss.blockPosition().offset(4, 0, 4), 2).setCustomName(Component.literal("Arch Shade").withStyle(ChatFormatting.DARK_PURPLE));
    }

    /** Phase three: every ordinary demon of the campaign near the boss is destroyed (generals stay). */
    public static void destroyNormalBossDemons(DemonLordEntity boss, ServerPlayer player) {
        // discard removes an entity without a death, so onLivingDeath grants no kills or EP for
        // these demons.
        for (LivingEntity demon : boss.level().getEntitiesOfClass(LivingEntity.class, boss.getBoundingBox().inflate(96),
                e -> e != boss && isOwnedDemon(e, player) && !e.getPersistentData().contains(GENERAL))) demon.discard();
    }

    /** The Tyrant mirrors one of the Hero's Unique Skills it can hold; "none" when nothing is eligible. */
    public static String copyEligibleBossAbility(DemonLordEntity boss, ServerPlayer player) {
        List<ManasSkillInstance> eligible = new ArrayList<>();
        // Eligible skills are permanent UNIQUE skills other than Returner, not protected by
        // TheOldestDreamSkill, and not already held by the boss.
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills())
            if (instance.getSkill() instanceof Skill skill && skill.getType() == Skill.SkillType.UNIQUE && !instance.isTemporarySkill()
                    && !ModSkills.RETURNER.getId().equals(instance.getSkillId()) && !TheOldestDreamSkill.isProtectedSkill(instance.getSkillId())
                    && SkillAPI.getSkillsFrom(boss).getSkill(instance.getSkillId()).isEmpty()) eligible.add(instance);
        if (eligible.isEmpty()) return "none";
        ManasSkillInstance chosen = eligible.get(boss.getRandom().nextInt(eligible.size()));
        // The boss learns a default instance, so the hero's mastery is not copied, and the hero
        // keeps the skill.
        SkillAPI.getSkillsFrom(boss).learnSkill(chosen.getSkill().createDefaultInstance());
        return chosen.getDisplayName().getString();
    }

    /** Decree of withering: the Hero's summons and owned creatures near the fight wither. */
    public static void witherHeroSummons(DemonLordEntity boss, ServerPlayer player) {
        // Every OwnableEntity within 48 blocks whose owner is the hero gets Wither II for 2
        // seconds.
        for (LivingEntity summon : boss.level().getEntitiesOfClass(LivingEntity.class, boss.getBoundingBox().inflate(48),
                e -> e instanceof OwnableEntity owned && player.getUUID().equals(owned.getOwnerUUID()))) summon.addEffect(new MobEffectInstance(MobEffects.WITHER, 40, 1));
    }

    private static void enforceBossKeys(ServerPlayer player, long now) {
        // When the suppression ends, the stored value is dropped, so the next suppression captures
        // a new ceiling.
        if (player.getPersistentData().getLong("JeremisReturnerMpSuppressedUntil") <= now) { MP_HOLD.remove(player.getUUID()); return; }
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // The ceiling is the magicule amount at the first suppressed check. Spending below it is
        // allowed; only gains above it are undone.
        double hold = MP_HOLD.computeIfAbsent(player.getUUID(), id -> existence.getMagicule());
        if (existence.getMagicule() > hold) { existence.setMagicule(hold); existence.markDirty(); }
    }

    // ---- vault, subspace, Holy Weapon

    private static void openVault(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        // Sealed ability ids stay hidden unless the entry was reclaimed or Returner is mastered.
        boolean mastered = mastered(player);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(entry("Peak EP", fmt(data.peakEp()), "noop", "minecraft:experience_bottle"));
        entries.add(entry("Divine Gift", data.tag().getString("Gift").isEmpty() ? "none" : data.tag().getString("Gift"), "noop", "minecraft:enchanted_book"));
        entries.add(entry("Holy Weapon", data.hasHolyWeapon() ? "designated" : "none", "noop", "minecraft:netherite_sword"));
        entries.add(entry("Campaign", (data.bossDefeated() ? "Demon Lord defeated" : "in progress") + " • knowledge " + data.tag().getInt("Knowledge"), "noop", "minecraft:map"));
        ListTag vault = data.vaultAbilities();
        for (int i = 0; i < vault.size(); i++) {
            CompoundTag e = vault.getCompound(i);
            boolean back = e.getBoolean("Reclaimed");
            entries.add(entry(back || mastered ? e.getString("Id") : "Sealed ability", (back ? "reclaimed" : "sealed") + " • mastery " + fmt(e.getDouble("Mastery")), "noop", "minecraft:book"));
        }
        entries.add(entry("Back", "Returner dashboard", "dashboard", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.RETURNER, "Returner Vault", data.brokenSeals() + "/" + ReturnerConfig.startingSeals() + " seals broken", "returner", entries);
    }

    /** Opens the persistent subspace (costs MP, short cooldown); it survives death, the final Return and seal resets. */
    public static void openPersistentSubspace(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        long now = player.level().getGameTime();
        // The cooldown is stored as a game-time deadline; the configured seconds are multiplied by
        // 20.
        if (data.cooldown("Subspace") > now) { say(player, "Subspace Inventory is on cooldown.", ChatFormatting.RED); return; }
        // MP is charged before the cooldown starts, so a failed payment leaves no cooldown behind.
        if (!consumeMp(player, ReturnerConfig.subspaceCost())) return;
        data.cooldown("Subspace", now + ReturnerConfig.subspaceCooldown() * 20L);
        data.save();
        showSubspace(player);
    }

    private static void showSubspace(ServerPlayer player) {
        ListTag stored = ReturnerData.get(player).subspace();
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(entry("Deposit held item", "Store the main-hand stack", "subspace_deposit", "minecraft:hopper"));
        for (int i = 0; i < stored.size(); i++) {
            ItemStack stack = ItemStack.parseOptional(player.registryAccess(), stored.getCompound(i));
            // Each take action carries the stack's index in the stored list.
            entries.add(entry(stack.getHoverName().getString() + " x" + stack.getCount(), "Take out", "subspace_take|" + i, BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()));
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.RETURNER, "Subspace Inventory", stored.size() + "/" + subspaceSlots(player) + " stacks", "returner", entries);
    }

    private static void depositSubspace(ServerPlayer player) {
        ItemStack held = player.getMainHandItem();
        ReturnerData data = ReturnerData.get(player);
        ListTag stored = data.subspace();
        CompoundTag custom = held.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (held.isEmpty()) { say(player, "Hold the item to store.", ChatFormatting.RED); return; }
        // Rejected items are those whose registry path ends in shulker_box, summoned Holy Weapon
        // copies, and items tagged as scenario objects.
        if (BuiltInRegistries.ITEM.getKey(held.getItem()).getPath().endsWith("shulker_box") || custom.contains(SUMMONED) || custom.contains("JeremisScenarioItem")) {
            say(player, "Nested storage, scenario objects and summoned copies cannot enter the Subspace.", ChatFormatting.RED); return;
        }
        if (stored.size() >= subspaceSlots(player)) { say(player, "The Subspace is full.", ChatFormatting.RED); return; }
        // A copy is stored first, then the selected hotbar slot, which holds the main-hand item,
        // is emptied.
        stored.add(held.copy().save(player.registryAccess()));
        data.subspace(stored);
        data.save();
        player.getInventory().setItem(player.getInventory().selected, ItemStack.EMPTY);
    }

    private static void takeSubspace(ServerPlayer player, int index) {
        ReturnerData data = ReturnerData.get(player);
        ListTag stored = data.subspace();
        ItemStack stack = ItemStack.parseOptional(player.registryAccess(), stored.getCompound(index));
        // The entry is removed and saved before the item is given; give drops the item if the
        // inventory is full.
        stored.remove(index);
        data.subspace(stored);
        data.save();
        give(player, stack);
    }

    private static int subspaceSlots(ServerPlayer player) {
        // The slot cap depends on whether Returner is mastered.
        return mastered(player) ? ReturnerConfig.masteredSubspaceSlots() : ReturnerConfig.subspaceSlots();
    }

    private static boolean mastered(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getSkill(ModSkills.RETURNER.getId()).map(i -> i.isMastered(player)).orElse(false);
    }

    private static void designateHolyWeapon(ManasSkillInstance instance, ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        ItemStack held = player.getMainHandItem();
        if (!player.isShiftKeyDown()) { say(player, "Sneak-activate to designate the Holy Weapon.", ChatFormatting.GRAY); return; }
        // The check uses hasHolyWeapon, so a weapon can be designated once per campaign.
        if (!data.activeCampaign() || data.hasHolyWeapon()) { say(player, "The Holy Weapon can be designated once, during the campaign.", ChatFormatting.RED); return; }
        // Damageable weapons are the single-stack items.
        if (held.isEmpty() || held.getMaxStackSize() != 1) { say(player, "Hold a damageable weapon.", ChatFormatting.RED); return; }
        // MP is charged only after every other check has passed.
        if (!consumeMp(player, ReturnerConfig.holyWeaponCost())) return;
        CompoundTag custom = held.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        UUID id = UUID.randomUUID();
        // The id is written into the item before the item is saved. The stored snapshot, and every
        // copy made from it, therefore carry the id that isHolyWeapon compares with "WeaponId".
        custom.putUUID(WEAPON, id);
        data.tag().putUUID("WeaponId", id);
        held.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
        data.holyWeapon((CompoundTag) held.save(player.registryAccess()));
        data.save();
        // A mastery point is granted only on a successful designation.
        instance.addMasteryPoint(player);
        say(player, "Holy Weapon designated: " + held.getHoverName().getString() + ".", ChatFormatting.GOLD);
    }

    private static void summonHolyWeapon(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        long now = player.level().getGameTime();
        // Requires a designated weapon and at least the configured number of broken seals.
        if (!data.hasHolyWeapon() || data.brokenSeals() < ReturnerConfig.requiredBrokenSealsForWeapon()) {
            say(player, "Summon Holy Weapon needs a designated weapon and " + ReturnerConfig.requiredBrokenSealsForWeapon() + " broken seals.", ChatFormatting.RED); return;
        }
        if (data.cooldown("Summon") > now) { say(player, "Summon Holy Weapon is on cooldown.", ChatFormatting.RED); return; }
        if (!consumeMp(player, ReturnerConfig.summonWeaponCost())) return;
        // Full unseal means every starting seal is broken. It uses the longer full-unseal duration
        // and cooldown, and restores 10% of max aura, capped at the max.
        boolean full = data.brokenSeals() >= ReturnerConfig.startingSeals();
        ItemStack copy = weaponCopy(player, data);
        CompoundTag custom = copy.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // The expiry is a game time: at now 1,000 with a 30-second duration it is 1,600.
        // tickSummonedWeapons deletes copies at or after that time.
        custom.putLong(SUMMONED, now + (full ? ReturnerConfig.fullUnsealWeaponDuration() : ReturnerConfig.summonWeaponDuration()) * 20L);
        copy.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
        give(player, copy);
        data.cooldown("Summon", now + (full ? ReturnerConfig.fullUnsealWeaponCooldown() : ReturnerConfig.summonWeaponCooldown()) * 20L);
        data.save();
        if (full) {
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            existence.setAura(Math.min(EnergyHelper.getMaxAura(player), existence.getAura() + EnergyHelper.getMaxAura(player) * 0.1));
            existence.markDirty();
        }
        say(player, "The Holy Weapon answers your call.", ChatFormatting.GOLD);
    }

    /**
     * Each call parses a new stack from the stored snapshot.
     */
    private static ItemStack weaponCopy(ServerPlayer player, ReturnerData data) { return ItemStack.parseOptional(player.registryAccess(), data.holyWeapon()); }

    /** Whether the stack is this player's designated Holy Weapon or a summoned copy of it. */
    private static boolean isHolyWeapon(ServerPlayer player, ItemStack stack) {
        CompoundTag custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag tag = ReturnerData.get(player).tag();
        // The designated stack and its copies match on the same UUID, and a stack without a WEAPON
        // id never matches.
        return custom.hasUUID(WEAPON) && tag.hasUUID("WeaponId") && custom.getUUID(WEAPON).equals(tag.getUUID("WeaponId"));
    }

    private static boolean carriesWeapon(ServerPlayer player) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) if (isHolyWeapon(player, player.getInventory().getItem(i))) return true;
        return false;
    }

    private static void tickSummonedWeapons(ServerPlayer player, long now) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            CompoundTag custom = player.getInventory().getItem(i).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            // Only stacks with a SUMMONED deadline are touched, so the designated weapon, which
            // has none, stays. Passing Long.MAX_VALUE removes every summoned copy.
            if (custom.contains(SUMMONED) && custom.getLong(SUMMONED) <= now) player.getInventory().setItem(i, ItemStack.EMPTY);
        }
    }

    // ---- Return, seals and Questions

    private static void performReturn(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        if (data.phase() != ReturnerData.Phase.SAVIOR) { say(player, "Return is not unlocked.", ChatFormatting.RED); return; }
        // The MP cost is paid first; if it fails, nothing else changes.
        if (!consumeMp(player, ReturnerConfig.returnCost())) return;
        data.recordPeak(EnergyHelper.getMaxEP(player));
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        ListTag vault = data.vaultAbilities();
        for (ManasSkillInstance instance : storage.getLearnedSkills()) {
            ResourceLocation id = instance.getSkillId();
            // Skipped: temporary skills, Returner, protected skills and INTRINSIC skills. Every
            // other learned skill is stored in the vault with its mastery and then forgotten.
            if (instance.isTemporarySkill() || id.equals(ModSkills.RETURNER.getId()) || TheOldestDreamSkill.isProtectedSkill(id)
                    || instance.getSkill() instanceof Skill skill && skill.getType() == Skill.SkillType.INTRINSIC) continue;
            CompoundTag entry = new CompoundTag();
            entry.putString("Id", id.toString());
            entry.putDouble("Mastery", instance.getMastery());
            vault.add(entry);
            storage.forgetSkill(id, Component.literal("Sealed in the Returner vault"));
        }
        storage.markDirty();
        data.vaultAbilities(vault);
        data.save();
        // repairVault drops unregistered ids and duplicates. A skill sealed again on a later
        // Return keeps only its first entry.
        repairVault(player);
        // Fetched again, so the writes below start from the state that repairVault saved.
        data = ReturnerData.get(player);
        if (ReturnerConfig.wipeExternalInventory()) player.getInventory().clearContent();
        // The ender chest is wiped only when the inventory wipe is on and ender-chest preservation
        // is off.
        if (ReturnerConfig.wipeExternalInventory() && !ReturnerConfig.preserveEnderChest()) player.getEnderChestInventory().clearContent();
        ManasRace human = ReturnerConfig.resetToHumanOnReturn() ? RaceAPI.getRaceRegistry().get(ResourceLocation.fromNamespaceAndPath("tensura", "human")) : null;
        if (human != null) RaceAPI.getRaceFrom(player).setRace(human);
        // Max EP becomes the configured reset value when the race is reset to human, and otherwise
        // goes back to EntryEP, with a minimum of 1. Seals later restore the gap up to peakEp.
        EnergyHelper.setBaseMaxEP(player, ReturnerConfig.resetToHumanOnReturn() ? ReturnerConfig.returnResetEp() : Math.max(data.tag().getDouble("EntryEP"), 1));
        data.tag().putDouble("ReclaimedEP", 0);
        data.tag().putBoolean("Obj_return", true);
        // A Return leaves the player in SEALED_RETURNER with zero broken seals and zero reclaimed
        // EP.
        data.brokenSeals(0);
        data.phase(ReturnerData.Phase.SEALED_RETURNER);
        data.save();
        sendHome(player, data.tag(), "Origin");
        say(player, "You returned. " + ReturnerConfig.startingSeals() + " seals bind what you became; Ask Question to break them.", ChatFormatting.GOLD);
    }

    private static void askQuestion(ManasSkillInstance instance, ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        long now = player.level().getGameTime();
        if (!data.returned()) { say(player, "Ask Question awakens after the Return.", ChatFormatting.RED); return; }
        if (data.cooldown("Question") > now) { say(player, "Ask Question is on cooldown for " + (data.cooldown("Question") - now) / 20 + " s.", ChatFormatting.RED); return; }
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, ReturnerConfig.questionRange(), false);
        // Eligible targets are players and mobs that are neither owned (an OwnableEntity with an
        // owner) nor campaign demons carrying OWNER.
        if (target == null || !(target instanceof Player || target instanceof Mob) || target instanceof OwnableEntity owned && owned.getOwnerUUID() != null
                || target.getPersistentData().hasUUID(OWNER)) { say(player, "No eligible intelligent existence is in range.", ChatFormatting.RED); return; }
        ListTag answered = data.answeredEntities();
        // Each target answers once per life cycle, and resetSeals may clear this list.
        for (int i = 0; i < answered.size(); i++) if (answered.getCompound(i).getUUID("Id").equals(target.getUUID())) {
            say(player, "That existence has already answered in this life cycle.", ChatFormatting.RED); return;
        }
        // MP and the cooldown are spent before the answer is known, so a blocked answer still
        // costs both.
        if (!consumeMp(player, ReturnerConfig.questionCost())) return;
        boolean mastered = instance.isMastered(player);
        data.cooldown("Question", now + (mastered ? ReturnerConfig.masteredQuestionCooldown() : ReturnerConfig.questionCooldown()) * 20L);
        boolean silenced = ReturnerConfig.silenceBlocksAnswer() && BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.fromNamespaceAndPath("tensura", "silence")).map(target::hasEffect).orElse(false);
        // Resisting needs both nullification skills; either one alone is not enough.
        boolean nullified = ReturnerConfig.requiresBothNullificationsToResist() && has(target, "tensura:abnormal_condition_nullification") && has(target, "tensura:spiritual_attack_nullification");
        // One index picks both the question and its matching answer.
        int q = player.getRandom().nextInt(QUESTIONS.length);
        say(player, "[System] Question to " + target.getName().getString() + ": " + QUESTIONS[q], ChatFormatting.AQUA);
        // save keeps the cooldown set above even though no answer came.
        if (silenced || nullified || !ReturnerConfig.automaticAnswers()) { data.save(); say(player, "No answer came.", ChatFormatting.GRAY); return; }
        CompoundTag entry = new CompoundTag();
        entry.putUUID("Id", target.getUUID());
        answered.add(entry);
        data.answeredEntities(answered);
        data.save();
        say(player, "[System] " + target.getName().getString() + " answers: \"" + ANSWERS[q] + "\"", ChatFormatting.AQUA);
        if (target instanceof ServerPlayer other) say(other, "[System] The Returner " + player.getName().getString() + "'s question was answered through you.", ChatFormatting.GRAY);
        instance.addMasteryPoint(player);
        // Each answer breaks exactly one seal.
        breakSeals(player, 1);
    }

    /** Breaks up to {@code amount} seals; returns how many broke. */
    public static int breakSeals(ServerPlayer player, int amount) {
        int broken = 0;
        boolean mastered = mastered(player);
        // broken counts completed seals, and the loop stops early past the last seal. With 10
        // starting seals, 9 broken and an amount of 3, one seal breaks and 1 is returned.
        for (; broken < amount; broken++) {
            ReturnerData data = ReturnerData.get(player);
            int seals = data.brokenSeals() + 1;
            if (seals > ReturnerConfig.startingSeals()) break;
            data.brokenSeals(seals);
            // The last seal gives back all of the peak EP still missing.
            double missing = Math.max(0, data.peakEp() - EnergyHelper.getMaxEP(player));
            // A seal other than the last restores peak × percent, but never more than is missing.
            // For example, a peak of 1,000,000, a current max of 200,000 and a percent of 0.05
            // restore 50,000.
            double restore = seals >= ReturnerConfig.startingSeals() ? missing : Math.min(data.peakEp() * ReturnerConfig.sealEpPercent(), missing);
            EnergyHelper.increaseMaxEP(player, restore);
            // ReclaimedEP totals what the seals have returned, so resetSeals can take back exactly
            // that amount.
            data.tag().putDouble("ReclaimedEP", data.tag().getDouble("ReclaimedEP") + restore);
            ListTag vault = data.vaultAbilities();
            List<Integer> sealed = new ArrayList<>();
            for (int i = 0; i < vault.size(); i++) if (!vault.getCompound(i).getBoolean("Reclaimed")) sealed.add(i);
            // The shuffle, seeded from the player's random, decides which sealed entries come
            // back.
            Collections.shuffle(sealed, new Random(player.getRandom().nextLong()));
            int returned = 0;
            for (int index : sealed.subList(0, Math.min(ReturnerConfig.abilitiesPerSeal(), sealed.size()))) {
                CompoundTag e = vault.getCompound(index);
                ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.tryParse(e.getString("Id")));
                // Unregistered ids are skipped without being marked reclaimed or counted.
                if (skill == null) continue;
                ManasSkillInstance instance = skill.createDefaultInstance();
                instance.setMastery(e.getDouble("Mastery"));
                SkillAPI.getSkillsFrom(player).learnSkill(instance);
                e.putBoolean("Reclaimed", true);
                returned++;
            }
            data.vaultAbilities(vault);
            say(player, "Seal " + seals + "/" + ReturnerConfig.startingSeals() + " broke: " + fmt(restore) + " EP and " + returned + " sealed abilit" + (returned == 1 ? "y" : "ies") + " returned.", ChatFormatting.GOLD);
            // With Returner mastered, every fifth seal also gives Regeneration II for 10 seconds.
            if (mastered && seals % 5 == 0) player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 1));
            if (seals >= ReturnerConfig.startingSeals()) {
                // The final seal switches the phase, gives four effects at level II for 60
                // seconds, stores the peak EP in persistent data and grants Disaster of Questions.
                data.phase(ReturnerData.Phase.DISASTER_OF_QUESTIONS);
                for (var effect : List.of(MobEffects.DAMAGE_BOOST, MobEffects.MOVEMENT_SPEED, MobEffects.DAMAGE_RESISTANCE, MobEffects.REGENERATION))
                    player.addEffect(new MobEffectInstance(effect, 1200, 1));
                player.getPersistentData().putDouble("JeremisReturnerPeakEP", data.peakEp());
                SkillAPI.getSkillsFrom(player).learnSkill(ModSkills.DISASTER_OF_QUESTIONS.get().createDefaultInstance(), Component.literal("Disaster of Questions"));
                say(player, "Every seal is broken. You are the Disaster of Questions.", ChatFormatting.DARK_RED);
            }
            data.save();
        }
        SkillAPI.getSkillsFrom(player).markDirty();
        return broken;
    }

    /** All seals restored: reclaimed EP and abilities go back under seal, answers are forgotten, summoned weapons end. */
    public static void resetSeals(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        ListTag vault = data.vaultAbilities();
        for (int i = 0; i < vault.size(); i++) {
            CompoundTag e = vault.getCompound(i);
            // Only reclaimed entries are forgotten and put back under seal; entries still sealed
            // are untouched.
            if (!e.getBoolean("Reclaimed")) continue;
            ResourceLocation id = ResourceLocation.tryParse(e.getString("Id"));
            if (id != null) SkillAPI.getSkillsFrom(player).forgetSkill(id);
            e.putBoolean("Reclaimed", false);
        }
        data.vaultAbilities(vault);
        // A negative increase takes back exactly the EP that the seals restored.
        EnergyHelper.increaseMaxEP(player, -data.tag().getDouble("ReclaimedEP"));
        data.tag().putDouble("ReclaimedEP", 0);
        data.brokenSeals(0);
        // The Disaster phase falls back to SEALED_RETURNER, and its skill is removed.
        if (data.phase() == ReturnerData.Phase.DISASTER_OF_QUESTIONS) {
            data.phase(ReturnerData.Phase.SEALED_RETURNER);
            SkillAPI.getSkillsFrom(player).forgetSkill(ModSkills.DISASTER_OF_QUESTIONS.getId());
        }
        if (ReturnerConfig.clearAnsweredTargetsOnDeath()) data.answeredEntities(new ListTag());
        // A 600-tick (30-second) Question cooldown follows every reset.
        data.cooldown("Question", player.level().getGameTime() + 600);
        data.save();
        // With Long.MAX_VALUE, every summoned copy counts as expired.
        tickSummonedWeapons(player, Long.MAX_VALUE);
        say(player, "All " + ReturnerConfig.startingSeals() + " seals close again.", ChatFormatting.DARK_PURPLE);
    }

    // ---- operator recovery (ReturnerCommand)

    public static boolean adminEnter(ServerPlayer admin, ServerPlayer target) {
        if (ReturnerWorldData.get(admin.getServer()).find(target.getUUID()) == null) return false;
        // The operator's place is saved only when they are outside the Otherworld, so entering
        // again from inside keeps the real way home.
        if (admin.level().dimension() != WORLD) savePlace(admin, admin.getPersistentData(), "JeremisReturnerAdmin");
        // onPlayerTick reads this UUID to let the operator stay in the target's cell.
        admin.getPersistentData().putUUID("JeremisReturnerInspecting", target.getUUID());
        // enterCell builds the target's sites if needed and marks the target's camp objective.
        enterCell(admin, target);
        return true;
    }

    public static boolean adminLeave(ServerPlayer admin) {
        CompoundTag tag = admin.getPersistentData();
        // Only an operator who entered through adminEnter can leave this way.
        if (!tag.hasUUID("JeremisReturnerInspecting")) return false;
        tag.remove("JeremisReturnerInspecting");
        sendHome(admin, tag, "JeremisReturnerAdmin");
        return true;
    }

    /** Rebuilds the runtime sites of an allocated cell; discoveries are forgotten so loot and generals return. */
    public static boolean regenerateCell(ServerPlayer target) {
        ReturnerWorldData.Cell cell = ReturnerWorldData.get(target.getServer()).find(target.getUUID());
        if (cell == null) return false;
        ReturnerData data = ReturnerData.get(target);
        // Clearing the Found_ flags lets discover run again; spawnGeneral still skips generals
        // that were defeated.
        for (String name : SITES) data.tag().remove("Found_" + name);
        // buildSites does nothing while structures are disabled, but the flags have already been
        // cleared.
        buildSites(target.getServer().getLevel(WORLD), cell);
        data.save();
        return true;
    }

    public static void setPhase(ServerPlayer target, ReturnerData.Phase phase) {
        ReturnerData data = ReturnerData.get(target);
        // Sets the phase with no other side effects.
        data.phase(phase);
        data.save();
    }

    public static boolean spawnDemonLord(ServerPlayer owner) {
        ReturnerWorldData.Cell cell = ReturnerWorldData.get(owner.getServer()).find(owner.getUUID());
        if (cell == null) return false;
        ServerLevel world = owner.getServer().getLevel(WORLD);
        BlockPos spawn = site(cell, "demon_lord_spawn");
        // The owner's existing Lords near the centre are discarded first, so only one remains.
        for (DemonLordEntity lord : world.getEntitiesOfClass(DemonLordEntity.class, new AABB(spawn).inflate(ReturnerConfig.cellRadius()), l -> l.ownedBy(owner))) lord.discard();
        DemonLordEntity lord = ModEntities.DEMON_LORD.get().create(world);
        lord.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        // The Lord is configured from the higher of the peak EP and the current max EP.
        lord.configure(owner, Math.max(ReturnerData.get(owner).peakEp(), EnergyHelper.getMaxEP(owner)));
        world.addFreshEntity(lord);
        return true;
    }

    /** Completes one objective, or with none every prerequisite and the citadel (which calls the Demon Lord); false for an unknown name. */
    public static boolean completeObjective(ServerPlayer target, String objective) {
        if (objective != null && !OBJECTIVES.contains(objective)) return false;
        ReturnerData data = ReturnerData.get(target);
        // With null, the loop covers camp, ep, greater, library and generals; citadel, demon_lord
        // and return are not in that list.
        for (String goal : objective == null ? OBJECTIVES.subList(0, 5) : List.of(objective)) {
            switch (goal) {
                case "generals" -> GENERALS.forEach(g -> data.generalDefeated(g, true));
                case "greater" -> data.addKill("greater");
                // Completing demon_lord also moves the phase to SAVIOR, which unlocks Return.
                case "demon_lord" -> { data.bossDefeated(true); data.phase(ReturnerData.Phase.SAVIOR); }
                // Any other name sets its Obj_ flag, citadel and return included.
                default -> data.tag().putBoolean("Obj_" + goal, true);
            }
        }
        data.save();
        // Both the null path and "citadel" also spawn the Demon Lord through openCitadel.
        if (objective == null || objective.equals("citadel")) openCitadel(target);
        return true;
    }

    /** Drops invalid (unregistered) and duplicate vault entries; returns how many were skipped. */
    public static int repairVault(ServerPlayer target) {
        ReturnerData data = ReturnerData.get(target);
        ListTag vault = data.vaultAbilities(), kept = new ListTag();
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < vault.size(); i++) {
            String id = vault.getCompound(i).getString("Id");
            ResourceLocation parsed = ResourceLocation.tryParse(id);
            // The first occurrence of an id is kept.
            if (parsed == null || SkillAPI.getSkillRegistry().get(parsed) == null || seen.contains(id)) continue;
            seen.add(id);
            kept.add(vault.getCompound(i));
        }
        data.vaultAbilities(kept);
        data.save();
        // Returns the number of entries dropped.
        return vault.size() - kept.size();
    }

    private static boolean objective(ReturnerData data, String goal) {
        return switch (goal) {
            // The generals objective needs all three generals defeated, while the greater
            // objective needs any single greater kill.
            case "generals" -> data.generalsDefeated() == 3;
            case "greater" -> data.killed("greater") > 0;
            case "demon_lord" -> data.bossDefeated();
            default -> data.tag().getBoolean("Obj_" + goal);
        };
    }

    // ---- helpers

    private static boolean has(LivingEntity entity, String id) {
        ResourceLocation parsed = ResourceLocation.tryParse(id);
        // An id that does not parse counts as a missing skill.
        return parsed != null && SkillAPI.getSkillsFrom(entity).getSkill(parsed).isPresent();
    }

    private static boolean consumeMp(ServerPlayer player, double cost) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // Nothing is deducted when the player has too little MP.
        if (existence.getMagicule() < cost) { say(player, "Not enough Magicules (" + fmt(cost) + " needed).", ChatFormatting.RED); return false; }
        existence.setMagicule(existence.getMagicule() - cost);
        existence.markDirty();
        return true;
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        // Anything the inventory cannot take is dropped at the player.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    /** Campaign loot is bound to the Returner it was found by. */
    private static ItemStack bound(ServerPlayer player, ItemStack stack) {
        CompoundTag custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Writes the finder's UUID into the stack's custom data.
        custom.putUUID(BOUND, player.getUUID());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
        return stack;
    }

    private static TensuraListMenu.Entry entry(String label, String detail, String action, String icon) { return new TensuraListMenu.Entry(label, detail, action, icon); }

    private static void say(ServerPlayer player, String text, ChatFormatting color) { player.sendSystemMessage(Component.literal(text).withStyle(color)); }

    /**
     * Locale.ROOT fixes the comma grouping, so 1234567.8 prints as "1,234,568".
     */
    private static String fmt(double value) { return String.format(Locale.ROOT, "%,.0f", value); }
}
