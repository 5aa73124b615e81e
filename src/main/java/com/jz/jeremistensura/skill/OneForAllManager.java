/*
 * Enforces a single world-wide holder of the One for All skill and passes a growing stockpile of
 * skills from one holder to the next. The world record (OneForAllSavedData) holds the current
 * owner, every past owner and each generation's contributed skill, while the player's
 * persistent-data keys below hold that holder's own progress. Event hooks refuse unlocks by anyone
 * but the owner or a first claimant, and block plundering; learn, forget and tick callbacks either
 * start the owner's generation or strip copies held by non-owners. Each generation awakens earlier
 * contributions one at a time in a shuffled order, each gated by a max-EP threshold that grows by
 * a factor of 1.2. A holder may contribute one mastered skill and pass the skill to a player who
 * never held it; any other loss erases the whole legacy, and TRANSFER_REMOVALS marks the
 * deliberate forgets that must not trigger that.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class OneForAllManager {
    /**
     * Compared against skill ids in every hook, so unrelated skills are passed through untouched.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "jeremis_tensura", "one_for_all");

    /**
     * Per-player keys: GRANTED lists skills learned only through inheritance so they can be
     * forgotten later, UNLOCKED lists ids already awakened or contributed, ORDER is the shuffled
     * queue, NEXT_INDEX its cursor, NEXT_EP the max EP needed for the next entry, and
     * COMPLETE_SHOWN stops the completion message repeating.
     */
    private static final String PD_GENERATION = "JeremisOneForAllGeneration";
    private static final String PD_GRANTED = "JeremisOneForAllGrantedSkills";
    private static final String PD_UNLOCKED = "JeremisOneForAllUnlockedSkills";
    private static final String PD_ORDER = "JeremisOneForAllUnlockOrder";
    private static final String PD_NEXT_INDEX = "JeremisOneForAllNextIndex";
    private static final String PD_NEXT_EP = "JeremisOneForAllNextEP";
    private static final String PD_COMPLETE_SHOWN = "JeremisOneForAllCompleteShown";
    /**
     * Game time of the last tickPlayer call that did work; used to ignore a second call within the
     * same game tick.
     */
    private static final String PD_LAST_TICK = "JeremisOneForAllLastTick";
    /**
     * Matched against the lowercased path only, so a skill with one of these paths is excluded in
     * any namespace; used both for stockpiling and for random grants.
     */
    private static final Set<String> BLACKLISTED_PATHS = Set.of(
            "chosen_one", "degenerate", "gluttony", "gourmet", "predator",
            "pride", "spearhead", "starved", "unyielding", "usurper");
    /**
     * Unlike the path list, this one is excluded by its full namespaced id.
     */
    private static final ResourceLocation MYSTICISM_RESTRICTED =
            ResourceLocation.fromNamespaceAndPath("mysticism", "restricted");
    /**
     * UUIDs of players whose One for All is being forgotten on purpose (torch passing or stripping
     * a non-owner's copy). onRemoveSkill and onForget skip legacy destruction while a UUID is
     * present, and every add is paired with a remove in a finally block.
     */
    private static final Set<UUID> TRANSFER_REMOVALS = new HashSet<>();
    private static boolean initialized;

    private OneForAllManager() {}

    /**
     * Registers the three hooks; the initialized flag makes repeated calls no-ops, so listeners
     * are never registered twice.
     */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        SkillEvents.UNLOCK_SKILL.register(OneForAllManager::onUnlockSkill);
        SkillEvents.REMOVE_SKILL.register(OneForAllManager::onRemoveSkill);
        TensuraSkillEvents.SKILL_PLUNDER.register(OneForAllManager::onSkillPlunder);
    }

    /**
     * Unrelated skills and client-side calls pass, and non-players are refused. The current owner
     * passes, as does a player when there is no owner and they have never owned it; the actual
     * claim of ownership happens later in onLearn. Everyone else is refused with a message that
     * depends on whether they held it before.
     */
    private static EventResult onUnlockSkill(
            ManasSkillInstance instance,
            LivingEntity entity,
            Changeable<MutableComponent> reason) {
        if (instance == null || entity == null || !ID.equals(instance.getSkillId()) || entity.level().isClientSide()) {
            return EventResult.pass();
        }
        if (!(entity instanceof ServerPlayer player) || player.getServer() == null) {
            return EventResult.interruptFalse();
        }
        OneForAllSavedData data = OneForAllSavedData.get(player.getServer());
        UUID owner = data.currentOwner();
        if (player.getUUID().equals(owner)) {
            return EventResult.pass();
        }
        if (owner == null && !data.hasEverOwned(player.getUUID())) {
            return EventResult.pass();
        }
        player.sendSystemMessage(Component.literal(
                data.hasEverOwned(player.getUUID())
                        ? "One for All remembers you. The same person can never inherit its mantle twice."
                        : "One for All already has an owner in this world.")
                .withStyle(ChatFormatting.GOLD));
        // Players below permission level 2 receive a random Unique skill instead. It is not
        // tracked as inherited, so it is never removed with the legacy.
        if (!player.hasPermissions(2)) {
            player.getServer().execute(() -> grantRandomUnique(player, "One for All singleton replacement", false));
        }
        return EventResult.interruptFalse();
    }

    /**
     * Reacts only when a player loses One for All outside a deliberate removal. It always returns
     * pass, so the removal itself is never blocked.
     */
    private static EventResult onRemoveSkill(
            ManasSkillInstance removed,
            LivingEntity actor,
            Changeable<MutableComponent> reason) {
        if (removed == null || actor == null || !ID.equals(removed.getSkillId()) || actor.level().isClientSide()) {
            return EventResult.pass();
        }
        if (actor instanceof ServerPlayer player && !TRANSFER_REMOVALS.contains(player.getUUID())) {
            destroyLegacyFromRemoval(player, "One for All was forcibly removed; its stored legacy was erased.");
        }
        return EventResult.pass();
    }

    /**
     * Refuses any plunder whose selected skill is One for All, whatever canSteal says, and tells
     * the plunderer why; every other selection passes.
     */
    private static EventResult onSkillPlunder(
            Entity victim,
            Entity plunderer,
            boolean canSteal,
            Changeable<ManasSkill> selected) {
        if (selected == null || selected.isEmpty() || selected.get() == null
                || !ID.equals(selected.get().getRegistryName())) {
            return EventResult.pass();
        }
        if (plunderer instanceof LivingEntity living) {
            living.sendSystemMessage(Component.literal(
                            "One for All cannot be copied, stolen, predated, collected, or separated from its holder.")
                    .withStyle(ChatFormatting.GOLD));
        }
        return EventResult.interruptFalse();
    }

    /**
     * With no owner, the first learner claims the skill through claimFirst; if that claim fails,
     * or someone else already owns it, the new copy is stripped. Only a confirmed owner reaches
     * initializeGeneration.
     */
    public static void onLearn(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player) || player.getServer() == null || entity.level().isClientSide()) {
            return;
        }
        OneForAllSavedData data = OneForAllSavedData.get(player.getServer());
        if (data.currentOwner() == null) {
            if (!data.claimFirst(player.getUUID(), player.getGameProfile().getName())) {
                removeIllegalCopy(player);
                return;
            }
        } else if (!data.isCurrentOwner(player.getUUID())) {
            removeIllegalCopy(player);
            return;
        }
        initializeGeneration(player, data);
    }

    /**
     * Same check as onRemoveSkill, for the skill's own forget callback.
     */
    public static void onForget(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player) || player.getServer() == null || entity.level().isClientSide()) {
            return;
        }
        if (TRANSFER_REMOVALS.contains(player.getUUID())) {
            return;
        }
        destroyLegacyFromRemoval(player, "One for All was forcibly removed; its stored legacy was erased.");
    }

    /**
     * Only the current owner's reset erases the legacy; a reset by anyone else leaves the world
     * record alone.
     */
    public static void onCharacterReset(ServerPlayer player) {
        if (player == null || player.getServer() == null) {
            return;
        }
        OneForAllSavedData data = OneForAllSavedData.get(player.getServer());
        if (!data.isCurrentOwner(player.getUUID())) {
            return;
        }
        destroyLegacyFromRemoval(player, "The character reset erased One for All's stored legacy.");
    }

    /**
     * Order matters. An owner who no longer has the skill erases the legacy, a non-owner who has
     * it loses the copy, and only an owner holding the skill goes on. initializeGeneration is a
     * cheap no-op once PD_GENERATION matches, so calling it every check only does work after a
     * generation change.
     */
    public static void tickPlayer(ServerPlayer player) {
        if (player == null || player.getServer() == null || player.level().isClientSide()) {
            return;
        }
        long now = player.level().getGameTime();
        CompoundTag pd = player.getPersistentData();
        // Example: two calls at game time 1000; the second sees 1000 already stored and returns.
        if (pd.getLong(PD_LAST_TICK) == now) {
            return;
        }
        pd.putLong(PD_LAST_TICK, now);
        // tickCount belongs to the player entity, so the 20-tick checks of different players need
        // not fall on the same game tick.
        if ((player.tickCount % 20) != 0) {
            return;
        }

        OneForAllSavedData data = OneForAllSavedData.get(player.getServer());
        boolean learned = SkillAPI.getSkillsFrom(player).getSkill(ModSkills.ONE_FOR_ALL.get()).isPresent();
        // Checked before the learned gate, so an owner who lost the skill by a path no hook caught
        // still erases the legacy.
        if (data.isCurrentOwner(player.getUUID()) && !learned) {
            destroyLegacyFromRemoval(player,
                    "One for All disappeared from its holder; the inherited stockpile was erased.");
            return;
        }
        if (!learned) {
            return;
        }
        if (!data.isCurrentOwner(player.getUUID())) {
            removeIllegalCopy(player);
            return;
        }

        initializeGeneration(player, data);
        progressByEp(player, data);
    }

    /**
     * Runs once per generation number, with PD_GENERATION recording the number already set up; a
     * number of zero or less means the player has no generation and nothing happens. A new
     * generation first wipes earlier progress, then builds the queue.
     */
    private static void initializeGeneration(ServerPlayer player, OneForAllSavedData data) {
        int generation = data.generationNumber(player.getUUID());
        if (generation <= 0) {
            return;
        }
        CompoundTag pd = player.getPersistentData();
        if (pd.getInt(PD_GENERATION) == generation) {
            return;
        }

        clearProgress(player, false);
        pd.putInt(PD_GENERATION, generation);
        List<String> stored = new ArrayList<>(data.storedSkillIds());
        // With an empty stockpile the holder gets a random Unique skill tracked in GRANTED, so it
        // leaves them together with the legacy.
        if (stored.isEmpty()) {
            if (grantRandomUnique(player, "One for All: empty legacy", true)) {
                player.sendSystemMessage(Component.literal(
                                "The empty stockpile answered with a second random Unique Skill.")
                        .withStyle(ChatFormatting.GOLD));
            }
            return;
        }

        // Seeded from the player's random, so holders get different orders; once written, later
        // ticks follow the same stored queue.
        Collections.shuffle(stored, new Random(player.getRandom().nextLong()));
        writeStrings(pd, PD_ORDER, stored);
        pd.putInt(PD_NEXT_INDEX, 0);
        // The threshold is set before unlockNext, so the first stored skill awakens at once and
        // only the second needs EP. Example: max EP 500 gives a next threshold of 600; max EP 0
        // gives 1.2.
        pd.putDouble(PD_NEXT_EP, Math.max(1.0, EnergyHelper.getMaxEP(player)) * 1.2D);
        unlockNext(player, data, false);
        maybeShowComplete(player, data);
    }

    /**
     * Awakens queue entries while max EP reaches the stored threshold, multiplying the threshold
     * by 1.2 after each success. Example: threshold 600 and EP 750 unlock one entry (threshold
     * becomes 720), then a second (864), then stop.
     */
    private static void progressByEp(ServerPlayer player, OneForAllSavedData data) {
        CompoundTag pd = player.getPersistentData();
        List<String> order = readStrings(pd, PD_ORDER);
        // A negative stored index is treated as 0.
        int index = Math.max(0, pd.getInt(PD_NEXT_INDEX));
        if (order.isEmpty() || index >= order.size()) {
            maybeShowComplete(player, data);
            return;
        }

        double ep = Math.max(0.0D, EnergyHelper.getMaxEP(player));
        double threshold = pd.getDouble(PD_NEXT_EP);
        // Written as a negation so that a missing key (read as 0) and NaN both fall back to 1.2
        // times the current max EP.
        if (!(threshold > 0.0D)) {
            threshold = Math.max(1.0D, ep) * 1.2D;
        }

        int guard = 0;
        // The small epsilon absorbs floating-point drift from repeated multiplication, and guard
        // caps a single call at 128 unlocks.
        while (index < order.size() && ep + 0.000001D >= threshold && guard++ < 128) {
            if (unlockSkill(player, data, order.get(index), true)) {
                index++;
                pd.putInt(PD_NEXT_INDEX, index);
                threshold *= 1.2D;
                pd.putDouble(PD_NEXT_EP, threshold);
            } else {
                // A failed learn stops without moving the cursor or threshold, so the same entry
                // is retried on the next check.
                break;
            }
        }
        maybeShowComplete(player, data);
    }

    /**
     * Moves the cursor only when the unlock succeeds and never touches the EP threshold.
     */
    private static void unlockNext(ServerPlayer player, OneForAllSavedData data, boolean epTriggered) {
        CompoundTag pd = player.getPersistentData();
        List<String> order = readStrings(pd, PD_ORDER);
        int index = Math.max(0, pd.getInt(PD_NEXT_INDEX));
        if (index >= order.size()) {
            return;
        }
        if (unlockSkill(player, data, order.get(index), epTriggered)) {
            pd.putInt(PD_NEXT_INDEX, index + 1);
        }
    }

    /**
     * Returns whether the queue may advance. Unparseable or unregistered ids return true, so a
     * skill that no longer exists cannot stall the queue. A skill the player already had is marked
     * unlocked but not added to GRANTED, so it is kept when the legacy is removed.
     */
    private static boolean unlockSkill(ServerPlayer player, OneForAllSavedData data, String skillId, boolean epTriggered) {
        ResourceLocation id = ResourceLocation.tryParse(skillId);
        if (id == null) {
            return true;
        }
        // Looked up only to name the contributor in the message; null when no generation stored
        // this id.
        OneForAllSavedData.Generation generation = generationForSkill(data, skillId);
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        if (skill == null) {
            return true;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        boolean alreadyOwned = storage.getSkill(id).isPresent();
        if (!alreadyOwned) {
            if (!storage.learnSkill(skill.createDefaultInstance(), Component.literal("One for All inheritance"))) {
                player.sendSystemMessage(Component.literal(
                                "A stored will could not awaken yet: " + skill.getName().getString())
                        .withStyle(ChatFormatting.RED));
                return false;
            }
            addString(player.getPersistentData(), PD_GRANTED, skillId);
            storage.markDirty();
        }
        addString(player.getPersistentData(), PD_UNLOCKED, skillId);
        if (generation != null) {
            player.sendSystemMessage(Component.literal("The will of " + generation.ownerName() + " resonates with you.")
                    .withStyle(ChatFormatting.GOLD));
        }
        player.sendSystemMessage(Component.literal(skill.getName().getString() + " has awakened.")
                .withStyle(ChatFormatting.AQUA));
        return true;
    }

    /**
     * Each generation may contribute once. If it already has, the menu shows the chosen skill with
     * no entries, falling back to the raw id when the skill is not registered. Otherwise eligible
     * learned skills are listed by label, ignoring case, with actions of the form "stockpile|<id>"
     * that handleGuiAction parses.
     */
    public static void openStockpile(ServerPlayer player) {
        if (!validateCurrentOwner(player)) {
            return;
        }
        OneForAllSavedData data = OneForAllSavedData.get(player.getServer());
        String existing = data.contributionFor(player.getUUID());
        if (!existing.isBlank()) {
            ResourceLocation id = ResourceLocation.tryParse(existing);
            ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
            String name = skill == null ? existing : skill.getName().getString();
            TensuraListMenu.open(player, TensuraListMenu.Kind.ONE_FOR_ALL, "ONE FOR ALL — STOCKPILE",
                    "Your generation has already entrusted " + name + " to the legacy.",
                    "ofa_stockpile", List.of());
            return;
        }

        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (!canStockpile(player, data, learned)) {
                continue;
            }
            ResourceLocation id = learned.getSkillId();
            entries.add(new TensuraListMenu.Entry(learned.getDisplayName().getString(),
                    "Mastered — entrust this Skill to every future generation", "stockpile|" + id));
        }
        entries.sort(Comparator.comparing(TensuraListMenu.Entry::label, String.CASE_INSENSITIVE_ORDER));
        TensuraListMenu.open(player, TensuraListMenu.Kind.ONE_FOR_ALL, "ONE FOR ALL — STOCKPILE",
                entries.isEmpty()
                        ? "No eligible mastered Skills are available."
                        : "Choose one mastered Skill. This choice is permanent for your generation.",
                "ofa_stockpile", entries);
    }

    /**
     * One row per generation, numbered by its position in the record. A row's skill name shows as
     * ??? unless that contribution was awakened by this player or made by them; a blank
     * contribution also stays ???.
     */
    public static void openLegacy(ServerPlayer player) {
        if (!validateCurrentOwner(player)) {
            return;
        }
        OneForAllSavedData data = OneForAllSavedData.get(player.getServer());
        Set<String> unlocked = new LinkedHashSet<>(readStrings(player.getPersistentData(), PD_UNLOCKED));
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        List<OneForAllSavedData.Generation> generations = data.generations();
        for (int i = 0; i < generations.size(); i++) {
            OneForAllSavedData.Generation generation = generations.get(i);
            String stored = generation.skillId();
            boolean visible = !stored.isBlank()
                    && (unlocked.contains(stored) || generation.ownerId().equals(player.getUUID()));
            String skillName = "???";
            if (visible) {
                ResourceLocation id = ResourceLocation.tryParse(stored);
                ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
                skillName = skill == null ? stored : skill.getName().getString();
            }
            String ownerText = generation.ownerName() + " of the " + ordinal(i + 1) + " generation";
            entries.add(new TensuraListMenu.Entry(skillName, ownerText, "noop"));
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.ONE_FOR_ALL, "ONE FOR ALL",
                "The wills carried by every generation. Locked Skills remain ??? until they awaken.",
                "ofa_legacy", entries);
    }

    /**
     * Splits with limit -1 so trailing empty pieces are kept. Example: "stockpile|mod:skill"
     * becomes ["stockpile", "mod:skill"] and is stockpiled. Returns true only when a stockpile
     * succeeds.
     */
    public static boolean handleGuiAction(ServerPlayer player, String action) {
        if (player == null || action == null) {
            return false;
        }
        String[] split = action.split("\\|", -1);
        if (split.length < 2) {
            return false;
        }
        if ("stockpile".equals(split[0])) {
            ResourceLocation id = ResourceLocation.tryParse(split[1]);
            if (id == null) {
                return false;
            }
            return stockpile(player, id);
        }
        return false;
    }

    /**
     * Re-checks ownership, the one-per-generation rule and eligibility itself, without relying on
     * the menu having listed this id.
     */
    private static boolean stockpile(ServerPlayer player, ResourceLocation id) {
        if (!validateCurrentOwner(player)) {
            return false;
        }
        OneForAllSavedData data = OneForAllSavedData.get(player.getServer());
        if (!data.contributionFor(player.getUUID()).isBlank()) {
            player.sendSystemMessage(Component.literal("Your generation has already added a Skill to One for All.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        ManasSkillInstance learned = SkillAPI.getSkillsFrom(player).getSkill(id).orElse(null);
        if (!canStockpile(player, data, learned)) {
            player.sendSystemMessage(Component.literal("That Skill cannot be stockpiled.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        if (!data.setContribution(player.getUUID(), id.toString())) {
            return false;
        }
        // Dropped from GRANTED so removeGrantedSkills leaves the contributed skill with this
        // player; adding it to UNLOCKED makes it visible in the legacy view and counted toward
        // completion.
        removeString(player.getPersistentData(), PD_GRANTED, id.toString());
        addString(player.getPersistentData(), PD_UNLOCKED, id.toString());
        SkillAPI.getSkillsFrom(player).getSkill(ModSkills.ONE_FOR_ALL.get())
                .ifPresent(instance -> instance.addMasteryPoint(player));
        player.sendSystemMessage(Component.literal(learned.getDisplayName().getString()
                        + " was permanently stockpiled into One for All.")
                .withStyle(ChatFormatting.GOLD));
        maybeShowComplete(player, data);
        openLegacy(player);
        return true;
    }

    /**
     * A skill qualifies only if it is a real, mastered, non-temporary, non-sub instance that is
     * not One for All, not already stored by any generation, not blacklisted and not protected by
     * TheOldestDreamSkill.
     */
    private static boolean canStockpile(ServerPlayer player, OneForAllSavedData data, ManasSkillInstance instance) {
        if (instance == null || instance.getSkill() == null || instance.getSkillId() == null) {
            return false;
        }
        ResourceLocation id = instance.getSkillId();
        if (ID.equals(id) || data.containsStoredSkill(id.toString()) || isBlacklisted(id)) {
            return false;
        }
        if (instance.isTemporarySkill() || instance.isSubInstance() || !instance.isMastered(player)) {
            return false;
        }
        return !TheOldestDreamSkill.isProtectedSkill(id);
    }

    /**
     * Checks in order: the giver is a valid holder, the target is a player looked at within 10
     * blocks, the target never owned it and holds no copy. Ownership moves in the record before
     * the target learns the skill, so owner checks such as onLearn already see the target as
     * owner. If learning fails, the record is rolled back and the giver keeps everything.
     */
    public static boolean passTorch(ServerPlayer player) {
        if (!validateCurrentOwner(player)) {
            return false;
        }
        LivingEntity targetEntity = ObjectSelectionHelper.getTargetingEntity(player, 10.0D, false);
        if (!(targetEntity instanceof ServerPlayer target) || target == player) {
            player.sendSystemMessage(Component.literal("Look directly at another player to pass the torch.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        OneForAllSavedData data = OneForAllSavedData.get(player.getServer());
        if (data.hasEverOwned(target.getUUID())) {
            player.sendSystemMessage(Component.literal(target.getGameProfile().getName()
                            + " has already carried One for All and can never receive it again.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        SkillStorage targetStorage = SkillAPI.getSkillsFrom(target);
        if (targetStorage.getSkill(ModSkills.ONE_FOR_ALL.get()).isPresent()) {
            player.sendSystemMessage(Component.literal("That player already has an invalid One for All copy.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        if (!data.transfer(player.getUUID(), target.getUUID(), target.getGameProfile().getName())) {
            return false;
        }

        ManasSkillInstance transferred = ModSkills.ONE_FOR_ALL.get().createDefaultInstance();
        if (!targetStorage.learnSkill(transferred, Component.literal("One for All — Pass Torch"))) {
            data.rollbackTransfer(player.getUUID(), target.getUUID());
            player.sendSystemMessage(Component.literal("The torch could not reach that player.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        targetStorage.markDirty();

        // Only after a successful handover does the giver lose inherited skills and One for All;
        // the UUID in TRANSFER_REMOVALS keeps the removal hooks from erasing the legacy that just
        // moved.
        removeGrantedSkills(player, "One for All was passed on");
        TRANSFER_REMOVALS.add(player.getUUID());
        // The finally block removes the UUID even if forgetSkill throws; a stale entry would make
        // later real removals for this player skip destruction.
        try {
            SkillAPI.getSkillsFrom(player).forgetSkill(ID, Component.literal("One for All — Pass Torch"));
            SkillAPI.getSkillsFrom(player).markDirty();
        } finally {
            TRANSFER_REMOVALS.remove(player.getUUID());
        }
        // Clears every per-player key, including the generation number.
        clearProgress(player, true);
        player.sendSystemMessage(Component.literal("You passed One for All to "
                        + target.getGameProfile().getName() + ". Your inherited wills have left you.")
                .withStyle(ChatFormatting.GOLD));
        target.sendSystemMessage(Component.literal(player.getGameProfile().getName()
                        + " entrusted One for All to you.")
                .withStyle(ChatFormatting.GOLD));
        return true;
    }

    /**
     * A non-owner only has their per-player keys wiped. The current owner erases the world legacy,
     * forgets their inherited skills and loses all progress.
     */
    private static void destroyLegacyFromRemoval(ServerPlayer player, String message) {
        if (player == null || player.getServer() == null) {
            return;
        }
        OneForAllSavedData data = OneForAllSavedData.get(player.getServer());
        if (!data.isCurrentOwner(player.getUUID())) {
            clearProgress(player, true);
            return;
        }
        data.destroyLegacy();
        removeGrantedSkills(player, "One for All legacy destroyed");
        clearProgress(player, true);
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.DARK_RED));
    }

    /**
     * Iterates over a copy, skips One for All itself and skills no longer held, then drops the
     * GRANTED key entirely.
     */
    private static void removeGrantedSkills(ServerPlayer player, String reason) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        List<String> granted = new ArrayList<>(readStrings(player.getPersistentData(), PD_GRANTED));
        for (String raw : granted) {
            ResourceLocation id = ResourceLocation.tryParse(raw);
            if (id != null && !ID.equals(id) && storage.getSkill(id).isPresent()) {
                storage.forgetSkill(id, Component.literal(reason));
            }
        }
        storage.markDirty();
        player.getPersistentData().remove(PD_GRANTED);
    }

    /**
     * Callers pass false when starting a new generation, because the new number is written right
     * after.
     */
    private static void clearProgress(ServerPlayer player, boolean removeGeneration) {
        CompoundTag pd = player.getPersistentData();
        pd.remove(PD_GRANTED);
        pd.remove(PD_UNLOCKED);
        pd.remove(PD_ORDER);
        pd.remove(PD_NEXT_INDEX);
        pd.remove(PD_NEXT_EP);
        pd.remove(PD_COMPLETE_SHOWN);
        if (removeGeneration) {
            pd.remove(PD_GENERATION);
        }
    }

    /**
     * Requires both that the record names this player as owner and that they actually hold the
     * skill; otherwise it sends a refusal message.
     */
    private static boolean validateCurrentOwner(ServerPlayer player) {
        if (player == null || player.getServer() == null) {
            return false;
        }
        OneForAllSavedData data = OneForAllSavedData.get(player.getServer());
        if (data.isCurrentOwner(player.getUUID())
                && SkillAPI.getSkillsFrom(player).getSkill(ModSkills.ONE_FOR_ALL.get()).isPresent()) {
            return true;
        }
        player.sendSystemMessage(Component.literal("You are not One for All's current holder.")
                .withStyle(ChatFormatting.RED));
        return false;
    }

    /**
     * Runs through the server executor and re-checks inside that the skill is still held. The UUID
     * is added to TRANSFER_REMOVALS so this forget is not treated as a forced removal.
     */
    private static void removeIllegalCopy(ServerPlayer player) {
        if (player == null || player.getServer() == null) {
            return;
        }
        player.getServer().execute(() -> {
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            if (storage.getSkill(ModSkills.ONE_FOR_ALL.get()).isEmpty()) {
                return;
            }
            TRANSFER_REMOVALS.add(player.getUUID());
            try {
                storage.forgetSkill(ID, Component.literal("One for All permits only one owner"));
            } finally {
                TRANSFER_REMOVALS.remove(player.getUUID());
            }
            storage.markDirty();
        });
    }

    /**
     * Candidates are registered Tensura Skills of type UNIQUE that are enabled in FeatureConfig,
     * not already held, and not One for All, blacklisted or protected; one is picked uniformly.
     * Returns false when there are no candidates or learning fails. Only tracked grants are
     * forgotten along with the legacy.
     */
    private static boolean grantRandomUnique(ServerPlayer player, String reason, boolean trackAsOfaGranted) {
        if (player == null) {
            return false;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        List<ManasSkill> choices = new ArrayList<>();
        for (ResourceLocation id : SkillAPI.getSkillRegistry().getIds()) {
            if (id == null
                    || ID.equals(id)
                    || isBlacklisted(id)
                    || TheOldestDreamSkill.isProtectedSkill(id)
                    || !FeatureConfig.skillEnabled(id)) {
                continue;
            }
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            if (!(skill instanceof Skill tensuraSkill)
                    || tensuraSkill.getType() != Skill.SkillType.UNIQUE
                    || storage.getSkill(id).isPresent()) {
                continue;
            }
            choices.add(skill);
        }
        if (choices.isEmpty()) {
            return false;
        }
        ManasSkill selected = choices.get(player.getRandom().nextInt(choices.size()));
        if (!storage.learnSkill(selected.createDefaultInstance(), Component.literal(reason))) {
            return false;
        }
        storage.markDirty();
        if (trackAsOfaGranted && selected.getRegistryName() != null) {
            addString(player.getPersistentData(), PD_GRANTED, selected.getRegistryName().toString());
        }
        return true;
    }

    /**
     * A null id counts as blacklisted. Example: "anymod:Predator" lowercases to "predator" and is
     * blocked.
     */
    public static boolean isBlacklisted(ResourceLocation id) {
        if (id == null) {
            return true;
        }
        if (MYSTICISM_RESTRICTED.equals(id)) {
            return true;
        }
        return BLACKLISTED_PATHS.contains(id.getPath().toLowerCase(Locale.ROOT));
    }

    /**
     * Only One for All itself is protected here.
     */
    public static boolean isProtected(ResourceLocation id) {
        return ID.equals(id);
    }

    /**
     * Returns the first generation whose contribution equals the id, or null when none does.
     */
    private static OneForAllSavedData.Generation generationForSkill(OneForAllSavedData data, String skillId) {
        for (OneForAllSavedData.Generation generation : data.generations()) {
            if (skillId.equals(generation.skillId())) {
                return generation;
            }
        }
        return null;
    }

    /**
     * Shows the completion message once, when every stored id is in UNLOCKED; an empty stockpile
     * never shows it. clearProgress resets the flag for the next generation.
     */
    private static void maybeShowComplete(ServerPlayer player, OneForAllSavedData data) {
        List<String> stored = data.storedSkillIds();
        if (stored.isEmpty()) {
            return;
        }
        Set<String> unlocked = new LinkedHashSet<>(readStrings(player.getPersistentData(), PD_UNLOCKED));
        if (!unlocked.containsAll(stored)) {
            return;
        }
        CompoundTag pd = player.getPersistentData();
        if (pd.getBoolean(PD_COMPLETE_SHOWN)) {
            return;
        }
        pd.putBoolean(PD_COMPLETE_SHOWN, true);
        player.sendSystemMessage(Component.literal("You hold the will of all the previous generations.")
                .withStyle(ChatFormatting.GOLD));
        player.sendSystemMessage(Component.literal("Maybe it is time to pass the mantle.")
                .withStyle(ChatFormatting.YELLOW));
    }

    /**
     * A missing key yields an empty list. Blank entries and repeats are dropped, and the first
     * occurrence keeps its place.
     */
    private static List<String> readStrings(CompoundTag tag, String key) {
        ListTag list = tag.getList(key, Tag.TAG_STRING);
        List<String> out = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            String value = list.getString(i);
            if (!value.isBlank() && !out.contains(value)) {
                out.add(value);
            }
        }
        return out;
    }

    /**
     * Replaces any existing list. The LinkedHashSet removes duplicates while keeping order; a null
     * list writes an empty one.
     */
    private static void writeStrings(CompoundTag tag, String key, List<String> values) {
        ListTag list = new ListTag();
        if (values != null) {
            for (String value : new LinkedHashSet<>(values)) {
                if (value != null && !value.isBlank()) {
                    list.add(StringTag.valueOf(value));
                }
            }
        }
        tag.put(key, list);
    }

    /**
     * Read-modify-write over the whole list, so the stored list stays free of duplicates.
     */
    private static void addString(CompoundTag tag, String key, String value) {
        if (value == null || value.isBlank()) {
            return;
        }
        List<String> values = readStrings(tag, key);
        if (!values.contains(value)) {
            values.add(value);
        }
        writeStrings(tag, key, values);
    }

    /**
     * Rewrites the tag only when the value was present.
     */
    private static void removeString(CompoundTag tag, String key, String value) {
        List<String> values = readStrings(tag, key);
        if (values.remove(value)) {
            writeStrings(tag, key, values);
        }
    }

    /**
     * Endings 11 to 13 (and 111 to 113 and so on) take "th". Examples: 1 gives "1st", 22 gives
     * "22nd", 112 gives "112th".
     */
    private static String ordinal(int value) {
        int mod100 = value % 100;
        if (mod100 >= 11 && mod100 <= 13) {
            return value + "th";
        }
        return switch (value % 10) {
            case 1 -> value + "st";
            case 2 -> value + "nd";
            case 3 -> value + "rd";
            default -> value + "th";
        };
    }
}
