/*
 * Runs a point-buy character sheet for players of the Player race. Base health and spiritual
 * health are rolled once, and stat points are granted from the highest natural EP ever seen.
 * Points are spent through a list menu, and levels become attribute modifiers and existence flags.
 * All saved state sits in one compound nested in the player's persistent data. data() reads it and
 * runs one-time migrations, and saveData() writes it back. tick() and open() refresh points before
 * applying, and spend() checks, deducts, saves, applies and reopens the menu.
 */
package com.jz.jeremistensura.race;

import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModRaces;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class PlayerRaceStats {
    /**
     * Compared by id in isPlayerRace, alongside the registry entry, so either match counts.
     */
    private static final ResourceLocation PLAYER_RACE_ID =
            ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "player");
    /**
     * Outer compound in persistent data that holds the stats compound under DATA_KEY.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String DATA_KEY = "JeremisPlayerRaceStats";
    /**
     * Once set, data() skips the legacy or balance migration it guards, so each runs at most once
     * per player.
     */
    private static final String MIGRATED = "LegacyDataMigrated";
    private static final String SYSTEM_MIGRATED_0849 = "SystemBalanceMigrated0849";
    private static final String ALIGNMENT_UNLOCKED = "AlignmentUnlocked";
    private static final String POINTS = "Points";
    private static final String EARNED = "EarnedPoints";
    private static final String OBSERVED_NATURAL_EP = "ObservedNaturalEp";
    private static final String ROLLED = "StartingStatsRolled";
    private static final String BASE_HP = "BaseHp";
    private static final String BASE_SHP = "BaseShp";
    private static final String BASE_MP = "BaseMp";
    private static final String BASE_AP = "BaseAp";

    /**
     * Stored at the root of persistent data rather than in the stats compound, so updateSprint can
     * read the level without calling data(); clearModifiers removes it.
     */
    private static final String RUNTIME_SPRINT_LEVEL = "JeremisPlayerRaceSprintLevel";

    /**
     * Gates spend and statLevel. Set.of gives no fixed iteration order, so loops over it only sum
     * or copy, and the menu uses its own list for display order.
     */
    private static final Set<String> VALID_STATS = Set.of(
            "hp", "shp", "mp", "ap", "attack_damage", "attack_speed",
            "knockback_resistance", "jump", "movement_speed", "sprint_speed",
            "alignment", "spiritual", "divine"
    );

    /**
     * Ceiling for earned points, available points and the spent total.
     */
    private static final int MAX_TOTAL_POINTS = 100_000;

    private PlayerRaceStats() {
    }

    /**
     * An empty race optional yields false.
     */
    public static boolean isPlayerRace(ServerPlayer player) {
        if (player == null) return false;
        return RaceAPI.getRaceFrom(player).getRace()
                .map(r -> PLAYER_RACE_ID.equals(r.getRaceId()) || r.getRace() == ModRaces.PLAYER.get())
                .orElse(false);
    }

    /**
     * Returns true only on the call that rolls. Ranges are HP 15–30, SHP 50–100, MP 40–200 and AP
     * 600–1500. ROLLED is written in the same save, so later calls return early.
     */
    public static boolean ensureStartingStats(ServerPlayer player) {
        CompoundTag tag = data(player);
        if (tag.getBoolean(ROLLED)) return false;

        RandomSource r = player.getRandom();
        tag.putBoolean(ROLLED, true);
        tag.putDouble(BASE_HP, 15.0D + r.nextDouble() * 15.0D);
        tag.putDouble(BASE_SHP, 50.0D + r.nextDouble() * 50.0D);
        tag.putDouble(BASE_MP, 40.0D + r.nextDouble() * 160.0D);
        tag.putDouble(BASE_AP, 600.0D + r.nextDouble() * 900.0D);
        saveData(player, tag);
        return true;
    }

    /**
     * finiteOr treats a missing key, which reads as 0, like a non-finite or non-positive value.
     * The fallback 22.5 is the midpoint of the rolled 15–30 range.
     */
    public static double baseHp(ServerPlayer player) {
        return finiteOr(data(player).getDouble(BASE_HP), 22.5D);
    }

    /**
     * The fallback 75 is the midpoint of the rolled 50–100 range.
     */
    public static double baseShp(ServerPlayer player) {
        return finiteOr(data(player).getDouble(BASE_SHP), 75.0D);
    }

    /**
     * The fallback 40 is the bottom of the rolled 40–200 range.
     */
    public static double baseMp(ServerPlayer player) {
        return finiteOr(data(player).getDouble(BASE_MP), 40.0D);
    }

    /**
     * The fallback 600 is the bottom of the rolled 600–1500 range.
     */
    public static double baseAp(ServerPlayer player) {
        return finiteOr(data(player).getDouble(BASE_AP), 600.0D);
    }

    /**
     * Roll, then refresh points with the gain message, then apply. apply depends on the rolled
     * bases, and the refresh stores the points the menu later shows.
     */
    public static void tick(ServerPlayer player) {
        if (!isPlayerRace(player)) return;
        ensureStartingStats(player);
        refreshEarnedPoints(player, true);
        apply(player);
    }

    /**
     * Refreshes and applies first, so the menu shows current points and levels.
     */
    public static void open(ServerPlayer player) {
        if (!isPlayerRace(player)) return;

        refreshEarnedPoints(player, true);
        apply(player);

        CompoundTag tag = data(player);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // Stored negatives display as 0.
        int points = Math.max(0, tag.getInt(POINTS));
        entries.add(new TensuraListMenu.Entry(
                "Available Points",
                Integer.toString(points),
                "noop",
                "minecraft:experience_bottle"
        ));
        entries.add(new TensuraListMenu.Entry(
                "EP counted for points",
                Long.toString(Math.round(Math.max(0.0D, tag.getDouble(OBSERVED_NATURAL_EP)))),
                "noop",
                "minecraft:experience_bottle"
        ));

        // Fixed display order, independent of the VALID_STATS iteration order.
        for (String stat : List.of("hp", "shp", "mp", "ap", "attack_damage", "attack_speed",
                "knockback_resistance", "jump", "movement_speed", "sprint_speed",
                "alignment", "spiritual", "divine")) {
            int level = statLevel(tag, stat);
            // Spiritual and divine are one-time purchases, so any level above 0 disables their
            // button.
            boolean maxed = level >= statCap(stat)
                    || ((stat.equals("spiritual") || stat.equals("divine")) && level > 0);
            String action = maxed ? "noop" : "hub|player_stat|" + stat;
            // Alignment stays clickable even at its cap, because spend cycles it for free once it
            // is unlocked.
            if (stat.equals("alignment")) {
                action = "hub|player_stat|alignment";
            }
            entries.add(new TensuraListMenu.Entry(statLabel(tag, stat, level),
                    statDescription(tag, stat, level), action, "minecraft:nether_star"));
        }

        entries.add(new TensuraListMenu.Entry(
                "Return",
                "Back to the unified terminal.",
                "hub|root",
                "minecraft:arrow"
        ));

        // The subtitle's figure follows refreshEarnedPoints: floor(sqrt(1,000,000 / 1000) × 5) =
        // floor(158.1) = 158.
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "Player Race Character",
                "One point per upgrade. At 1,000,000 natural EP, 158 total points are available.",
                "player_race", entries);
    }

    /**
     * Returns false for a non-Player race, an unknown stat, a capped stat or no points. It returns
     * true after a purchase or a free alignment cycle.
     */
    public static boolean spend(ServerPlayer player, String stat) {
        if (!isPlayerRace(player) || stat == null || !VALID_STATS.contains(stat)) return false;

        // Quiet refresh, so a purchase does not also show a "+N stat point(s)" message.
        refreshEarnedPoints(player, false);

        CompoundTag tag = data(player);
        // After unlocking, alignment cycles 0→1→2→0 at no cost. For example, floorMod(2 + 1, 3) =
        // 0.
        if (stat.equals("alignment") && tag.getBoolean(ALIGNMENT_UNLOCKED)) {
            tag.putInt(key("alignment"), Math.floorMod(statLevel(tag, "alignment") + 1, 3));
            saveData(player, tag);
            apply(player);
            open(player);
            return true;
        }

        int level = statLevel(tag, stat);
        // A capped stat reopens the menu unchanged and costs nothing.
        if (level >= statCap(stat)) {
            open(player);
            return false;
        }

        int points = Math.max(0, tag.getInt(POINTS));
        // Shown on the action bar; the menu is not reopened here.
        if (points < 1) {
            player.displayClientMessage(Component.literal("Not enough Player Race stat points.")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }

        tag.putInt(POINTS, points - 1);
        // Unlocking alignment jumps straight to level 1 (Divine). spentPoints counts this as one
        // point whatever the later cycle state.
        if (stat.equals("alignment")) {
            tag.putBoolean(ALIGNMENT_UNLOCKED, true);
            tag.putInt(key(stat), 1);
        } else {
            tag.putInt(key(stat), level + 1);
        }
        saveData(player, tag);
        apply(player);
        open(player);
        return true;
    }

    /**
     * Purchased MP and AP levels each add 50,000 to the maximum magicule or aura in apply. Their
     * total is subtracted from every EP reading, so bought stats never earn points. Each reading
     * is taken in its own try, and a failing one stays 0.
     */
    private static void refreshEarnedPoints(ServerPlayer player, boolean notify) {
        CompoundTag tag = data(player);
        double purchasedEnergy = Math.min(1.0E12D,
                ((double) statLevel(tag, "mp") + statLevel(tag, "ap")) * 50000.0D);
        double maximumEp = 0.0D;
        double baseMaximumEp = 0.0D;
        double storedEp = 0.0D;
        double gainedEp = 0.0D;
        try {
            maximumEp = EnergyHelper.getMaxEP(player);
        } catch (RuntimeException ignored) {
        }
        try {
            baseMaximumEp = EnergyHelper.getBaseMaxEP(player);
        } catch (RuntimeException ignored) {
        }
        try {
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            storedEp = existence.getEP();
            gainedEp = existence.getGainedEP();
        } catch (RuntimeException ignored) {
        }

        // Takes the largest of the four readings after subtraction, each clamped to zero. A player
        // with no natural EP therefore gets 0, not a negative value.
        double rawEp = Math.max(Math.max(0.0D, finiteNonNegative(maximumEp) - purchasedEnergy),
                Math.max(Math.max(0.0D, finiteNonNegative(baseMaximumEp) - purchasedEnergy),
                        Math.max(Math.max(0.0D, finiteNonNegative(storedEp) - purchasedEnergy),
                                Math.max(0.0D, finiteNonNegative(gainedEp) - purchasedEnergy))));
        double oldObserved = finiteNonNegative(tag.getDouble(OBSERVED_NATURAL_EP));
        // High-water mark: observed EP never drops, so points earned are never taken back when EP
        // later falls.
        double observed = Math.max(oldObserved, rawEp);
        if (observed != oldObserved) {
            tag.putDouble(OBSERVED_NATURAL_EP, observed);
        }

        // For example, 250,000 observed EP gives sqrt(250) × 5 ≈ 79.06, which floors to 79 earned
        // points, capped at MAX_TOTAL_POINTS.
        int calculatedEarned = (int) Math.min(MAX_TOTAL_POINTS,
                Math.floor(Math.sqrt(observed / 1_000.0D) * 5.0D));
        int oldEarned = Math.max(0, Math.min(MAX_TOTAL_POINTS, tag.getInt(EARNED)));
        int earned = Math.max(oldEarned, calculatedEarned);
        int current = Math.max(0, Math.min(MAX_TOTAL_POINTS, tag.getInt(POINTS)));
        // Only earnings new since the last refresh are added to the current balance.
        int gained = Math.max(0, earned - oldEarned);
        // Repairs an undercount. With 20 earned, 12 spent and 3 stored, the minimum is 8, and
        // repaired = max(8, 3 + 0) = 8.
        int minimumAvailable = Math.max(0, earned - Math.min(earned, spentPoints(tag)));
        int repaired = (int) Math.min(MAX_TOTAL_POINTS,
                Math.max(minimumAvailable, (long) current + gained));
        // Nothing is written or shown when all three values are unchanged.
        if (earned == oldEarned && repaired == current && observed == oldObserved) return;

        tag.putInt(EARNED, earned);
        tag.putInt(POINTS, repaired);
        saveData(player, tag);

        // Counts both new earnings and repairs, so either can trigger the message.
        int added = repaired - current;
        if (notify && added > 0) {
            player.displayClientMessage(Component.literal("Player Race: +" + added + " stat point(s).")
                    .withStyle(ChatFormatting.AQUA), true);
        }
    }

    /**
     * Alignment counts one point once unlocked, since cycling is free. Other stats count their
     * clamped level, and the total stops at MAX_TOTAL_POINTS.
     */
    private static int spentPoints(CompoundTag tag) {
        int total = 0;
        for (String stat : VALID_STATS) {
            if (stat.equals("alignment")) {
                if (tag.getBoolean(ALIGNMENT_UNLOCKED)) total++;
            } else {
                total += statLevel(tag, stat);
            }
            if (total >= MAX_TOTAL_POINTS) return MAX_TOTAL_POINTS;
        }
        return total;
    }

    /**
     * NaN, infinities and negative values all become 0.
     */
    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }

    /**
     * Each modifier has a fixed id, so calling this every tick replaces values instead of stacking
     * them. A zero amount removes the modifier.
     */
    public static void apply(ServerPlayer player) {
        if (!isPlayerRace(player)) return;
        CompoundTag tag = data(player);

        double baseHp = finiteOr(tag.getDouble(BASE_HP), 22.5D);
        double baseShp = finiteOr(tag.getDouble(BASE_SHP), 75.0D);

        // The rolled base is applied as an offset from 22.5 plus 50 per level. A 27.3 roll at
        // level 2 gives +104.8, and a roll below 22.5 gives a negative offset.
        replace(player, Attributes.MAX_HEALTH, "player_hp",
                (baseHp - 22.5D) + statLevel(tag, "hp") * 50.0D);
        replace(player, TensuraAttributes.MAX_SPIRITUAL_HEALTH, "player_shp",
                (baseShp - 75.0D) + statLevel(tag, "shp") * 300.0D);

        replace(player, Attributes.ATTACK_DAMAGE, "player_attack", statLevel(tag, "attack_damage") * 0.21D);
        replace(player, Attributes.ATTACK_SPEED, "player_attack_speed", statLevel(tag, "attack_speed") * 0.07D);
        // Clipped at full resistance: 33 levels give 0.99, and 34 would give 1.02, which becomes
        // 1.0.
        replace(player, Attributes.KNOCKBACK_RESISTANCE, "player_knockback",
                Math.min(1.0D, statLevel(tag, "knockback_resistance") * 0.03D));
        replace(player, Attributes.JUMP_STRENGTH, "player_jump", statLevel(tag, "jump") * 0.028D);
        replace(player, Attributes.MOVEMENT_SPEED, "player_movement", statLevel(tag, "movement_speed") * 0.01D);
        // updateSprint reads this copy of the level.
        player.getPersistentData().putInt(RUNTIME_SPRINT_LEVEL, statLevel(tag, "sprint_speed"));
        updateSprint(player);

        // Same 50,000 per level that refreshEarnedPoints subtracts from EP readings.
        replace(player, TensuraAttributes.MAX_MAGICULE, "player_mp", statLevel(tag, "mp") * 50000.0D);
        replace(player, TensuraAttributes.MAX_AURA, "player_ap", statLevel(tag, "ap") * 50000.0D);

        int alignment = statLevel(tag, "alignment");
        // Level 1 maps to HOLY, which the menu and the stored string call "Divine".
        Alignment desiredAlignment = switch (alignment) {
            case 1 -> Alignment.HOLY;
            case 2 -> Alignment.MAJIN;
            default -> Alignment.DEFAULT;
        };
        boolean spiritual = statLevel(tag, "spiritual") > 0;
        boolean divine = statLevel(tag, "divine") > 0;
        // Alignment, spiritual and divine are mirrored as plain values in persistent data;
        // clearModifiers removes them. The divine flag is only stored here.
        player.getPersistentData().putString("JeremisPlayerRaceAlignment",
                switch (alignment) {
                    case 1 -> "Divine";
                    case 2 -> "Majin";
                    default -> "None";
                });
        player.getPersistentData().putBoolean("JeremisPlayerRaceSpiritual", spiritual);
        player.getPersistentData().putBoolean("JeremisPlayerRaceDivine", divine);
        // Sets both the current and the original alignment, and marks the existence dirty only on
        // an actual change. A storage failure is ignored and leaves the attribute modifiers above
        // in place.
        try {
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            boolean changed = false;
            if (existence.getAlignment() != desiredAlignment) {
                existence.setAlignment(desiredAlignment);
                changed = true;
            }
            if (existence.getOriginalAlignment() != desiredAlignment) {
                existence.setOriginalAlignment(desiredAlignment);
                changed = true;
            }
            if (existence.isSpiritualForm() != spiritual) {
                existence.setSpiritualForm(spiritual);
                changed = true;
            }
            if (changed) {
                existence.markDirty();
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * The level is clamped to 0–50. While sprinting, ADD_MULTIPLIED_TOTAL scales the final speed
     * by 1 + 0.02 × level, so level 50 doubles it. When not sprinting the amount is 0, which
     * removes the modifier.
     */
    public static void updateSprint(ServerPlayer player) {
        if (!isPlayerRace(player)) return;
        int level = Math.max(0, Math.min(statCap("sprint_speed"),
                player.getPersistentData().getInt(RUNTIME_SPRINT_LEVEL)));
        replaceWithOperation(player, Attributes.MOVEMENT_SPEED, "player_sprint",
                player.isSprinting() ? level * 0.02D : 0.0D,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /**
     * Removes every modifier and mirrored flag that apply sets, but leaves the stats compound
     * alone, so the next apply restores them. Health is clamped to the lowered maximum.
     */
    public static void clearModifiers(ServerPlayer player) {
        if (player == null) return;
        remove(player, Attributes.MAX_HEALTH, "player_hp");
        remove(player, TensuraAttributes.MAX_SPIRITUAL_HEALTH, "player_shp");
        remove(player, Attributes.ATTACK_DAMAGE, "player_attack");
        remove(player, Attributes.ATTACK_SPEED, "player_attack_speed");
        remove(player, Attributes.KNOCKBACK_RESISTANCE, "player_knockback");
        remove(player, Attributes.JUMP_STRENGTH, "player_jump");
        remove(player, Attributes.MOVEMENT_SPEED, "player_movement");
        remove(player, Attributes.MOVEMENT_SPEED, "player_sprint");
        remove(player, TensuraAttributes.MAX_MAGICULE, "player_mp");
        remove(player, TensuraAttributes.MAX_AURA, "player_ap");
        CompoundTag tag = player.getPersistentData();
        tag.remove("JeremisPlayerRaceAlignment");
        tag.remove("JeremisPlayerRaceSpiritual");
        tag.remove("JeremisPlayerRaceDivine");
        tag.remove(RUNTIME_SPRINT_LEVEL);
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    /**
     * A missing attribute or modifier makes this a no-op.
     */
    private static void remove(ServerPlayer player, Holder<Attribute> attribute, String path) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) return;
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
        if (instance.getModifier(id) != null) instance.removeModifier(id);
    }

    private static void replace(ServerPlayer player, Holder<Attribute> attribute, String path, double amount) {
        replaceWithOperation(player, attribute, path, amount, AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * Skips the update when the same operation already holds an amount within 1e-6. This avoids
     * removing and re-adding a modifier every tick. A non-finite amount leaves any existing
     * modifier untouched.
     */
    private static void replaceWithOperation(ServerPlayer player, Holder<Attribute> attribute, String path,
                                             double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null || !Double.isFinite(amount)) return;
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
        // Amounts are clamped to ±1e9 before use.
        double safeAmount = Math.max(-1.0E9D, Math.min(1.0E9D, amount));
        AttributeModifier existing = instance.getModifier(id);
        if (existing != null && existing.operation() == operation
                && Math.abs(existing.amount() - safeAmount) < 1.0E-6D) return;
        if (existing != null) instance.removeModifier(id);
        // A zero amount leaves the modifier removed rather than adding an empty one.
        if (safeAmount != 0.0D) {
            instance.addOrReplacePermanentModifier(new AttributeModifier(id, safeAmount, operation));
        }
    }

    /**
     * Unknown stats read as 0. Stored levels are clamped to 0 through the stat's cap, so corrupt
     * or over-cap values never reach apply or the menu.
     */
    private static int statLevel(CompoundTag tag, String stat) {
        if (tag == null || stat == null || !VALID_STATS.contains(stat)) return 0;
        return Math.max(0, Math.min(statCap(stat), tag.getInt(key(stat))));
    }

    /**
     * The default of 100 covers hp, shp, mp and ap.
     */
    private static int statCap(String stat) {
        return switch (stat) {
            case "spiritual", "divine" -> 1;
            case "alignment" -> 2;
            case "attack_damage", "attack_speed", "knockback_resistance", "jump", "movement_speed",
                    "sprint_speed" -> 50;
            default -> 100;
        };
    }

    /**
     * Creates any missing compounds, runs each migration once and puts both compounds back into
     * the root, so the returned tag is always present there. Callers still call saveData after
     * changing it.
     */
    private static CompoundTag data(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND)
                ? root.getCompound(PLAYER_PERSISTED) : new CompoundTag();
        CompoundTag stats = persisted.contains(DATA_KEY, Tag.TAG_COMPOUND)
                ? persisted.getCompound(DATA_KEY) : new CompoundTag();
        // Legacy keys are copied first, so the balance migration works on the copied levels and
        // points.
        if (!stats.getBoolean(MIGRATED)) {
            migrateLegacy(root, stats);
            stats.putBoolean(MIGRATED, true);
        }
        if (!stats.getBoolean(SYSTEM_MIGRATED_0849)) {
            migrateSystemBalance(stats);
            stats.putBoolean(SYSTEM_MIGRATED_0849, true);
        }
        persisted.put(DATA_KEY, stats);
        root.put(PLAYER_PERSISTED, persisted);
        return stats;
    }

    /**
     * Writes the stats back under the same two keys data() reads.
     */
    private static void saveData(ServerPlayer player, CompoundTag stats) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND)
                ? root.getCompound(PLAYER_PERSISTED) : new CompoundTag();
        persisted.put(DATA_KEY, stats);
        root.put(PLAYER_PERSISTED, persisted);
    }

    /**
     * Moves the old flat root keys into the stats compound. A value already present in stats wins,
     * and each old key is removed either way.
     */
    private static void migrateLegacy(CompoundTag root, CompoundTag stats) {
        copyInt(root, stats, "JeremisPlayerRacePoints", POINTS);
        copyInt(root, stats, "JeremisPlayerRaceEarnedPoints", EARNED);
        copyBoolean(root, stats, "JeremisPlayerRaceRolled", ROLLED);
        copyDouble(root, stats, "JeremisPlayerRaceBaseHp", BASE_HP);
        copyDouble(root, stats, "JeremisPlayerRaceBaseShp", BASE_SHP);
        copyDouble(root, stats, "JeremisPlayerRaceBaseMp", BASE_MP);
        copyDouble(root, stats, "JeremisPlayerRaceBaseAp", BASE_AP);
        for (String stat : VALID_STATS) {
            copyInt(root, stats, "JeremisPlayerRaceStat_" + stat, key(stat));
        }
    }

    private static void migrateSystemBalance(CompoundTag stats) {
        // Any old alignment above 0 becomes unlocked at level 1 (Divine), which is the single
        // point that spentPoints now counts for alignment.
        int oldAlignment = Math.max(0, stats.getInt(key("alignment")));
        if (oldAlignment > 0) {
            stats.putBoolean(ALIGNMENT_UNLOCKED, true);
            stats.putInt(key("alignment"), 1);
        }
        stats.putInt(key("spiritual"), Math.min(1, Math.max(0, stats.getInt(key("spiritual")))));
        stats.putInt(key("divine"), Math.min(1, Math.max(0, stats.getInt(key("divine")))));
        // Rewrites every level clamped to its current cap.
        for (String stat : VALID_STATS) {
            stats.putInt(key(stat), statLevel(stats, stat));
        }

        int earned = Math.max(0, Math.min(MAX_TOTAL_POINTS, stats.getInt(EARNED)));
        int current = Math.max(0, Math.min(MAX_TOTAL_POINTS, stats.getInt(POINTS)));
        // Tops up points so that unspent earnings are available. With 30 earned, 25 spent and 2
        // stored, the result is max(2, 5) = 5.
        stats.putInt(POINTS, Math.max(current, Math.max(0, earned - spentPoints(stats))));
    }

    /**
     * TAG_ANY_NUMERIC accepts any numeric tag type for the old key.
     */
    private static void copyInt(CompoundTag from, CompoundTag to, String oldKey, String newKey) {
        if (from.contains(oldKey, Tag.TAG_ANY_NUMERIC) && !to.contains(newKey, Tag.TAG_ANY_NUMERIC)) {
            to.putInt(newKey, from.getInt(oldKey));
        }
        from.remove(oldKey);
    }

    private static void copyDouble(CompoundTag from, CompoundTag to, String oldKey, String newKey) {
        if (from.contains(oldKey, Tag.TAG_ANY_NUMERIC) && !to.contains(newKey, Tag.TAG_ANY_NUMERIC)) {
            to.putDouble(newKey, from.getDouble(oldKey));
        }
        from.remove(oldKey);
    }

    /**
     * Booleans are stored as byte tags, so TAG_BYTE matches them.
     */
    private static void copyBoolean(CompoundTag from, CompoundTag to, String oldKey, String newKey) {
        if (from.contains(oldKey, Tag.TAG_BYTE) && !to.contains(newKey, Tag.TAG_BYTE)) {
            to.putBoolean(newKey, from.getBoolean(oldKey));
        }
        from.remove(oldKey);
    }

    /**
     * Zero counts as missing, because getDouble returns 0 for an absent key.
     */
    private static double finiteOr(double value, double fallback) {
        return Double.isFinite(value) && value > 0.0D ? value : fallback;
    }

    private static String key(String stat) {
        return "Stat_" + stat;
    }

    /**
     * Splits on underscores and capitalises each part, so "knockback_resistance" becomes
     * "Knockback Resistance".
     */
    private static String pretty(String stat) {
        StringBuilder out = new StringBuilder();
        for (String part : stat.toLowerCase(Locale.ROOT).split("_")) {
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.toString();
    }

    /**
     * For example, "Hp — 3/100" for numeric stats, "Divine — Yes" for the one-time flags, and the
     * alignment name for alignment.
     */
    private static String statLabel(CompoundTag tag, String stat, int level) {
        if (stat.equals("alignment")) return "Alignment — " + alignmentName(level);
        if (stat.equals("spiritual") || stat.equals("divine")) {
            return pretty(stat) + " — " + (level > 0 ? "Yes" : "No");
        }
        return pretty(stat) + " — " + level + "/" + statCap(stat);
    }

    /**
     * Capped stats show the per-level effect after "Maximum reached."; others show the cost and
     * effect.
     */
    private static String statDescription(CompoundTag tag, String stat, int level) {
        if (stat.equals("alignment")) {
            return tag.getBoolean(ALIGNMENT_UNLOCKED)
                    ? "Free cycle: None → Divine → Majin → None."
                    : "Spend 1 point to unlock alignment cycling and become Divine.";
        }
        if (stat.equals("spiritual") || stat.equals("divine")) {
            return level > 0 ? "Permanently enabled for this Player-race character."
                    : "Spend 1 point to set this tag to true.";
        }
        String effect = switch (stat) {
            case "hp" -> "+50 maximum HP";
            case "shp" -> "+300 maximum SHP";
            case "mp" -> "+50,000 maximum MP; does not award EP or points";
            case "ap" -> "+50,000 maximum Aura; does not award EP or points";
            case "attack_damage" -> "+0.21 attack damage";
            case "attack_speed" -> "+0.07 attack speed";
            case "knockback_resistance" -> "+0.03 knockback resistance";
            case "jump" -> "+0.028 jump strength";
            case "movement_speed" -> "+0.01 movement speed";
            case "sprint_speed" -> "+2% sprint speed";
            default -> "Upgrade";
        };
        return level >= statCap(stat) ? "Maximum reached. " + effect + " per level."
                : "Spend 1 point. " + effect + ".";
    }

    /**
     * Same level-to-name mapping that apply writes to persistent data.
     */
    private static String alignmentName(int state) {
        return switch (state) {
            case 1 -> "Divine";
            case 2 -> "Majin";
            default -> "None";
        };
    }

}
