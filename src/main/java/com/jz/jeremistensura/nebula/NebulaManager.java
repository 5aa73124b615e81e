/*
 * Static entry points for every Nebula operation, reading and changing Nebula objects held by
 * NebulaSavedData and marking that data dirty after changes. Player commands check membership and
 * role permissions first, return 0 after a red message or 1 on success, and only then change
 * state. Progress flows one way: game hooks and actions feed recordTaskEvent and
 * recordStoryTrigger, completed tasks add Prestige, and addPrestige recalculates the level, which
 * rebuilds headquarters markers. Per-player markers live in a copied PlayerPersisted compound that
 * has to be written back with savePersisted. Two static maps hold pending Assemble requests and
 * last positions for the once-a-second tick.
 */
package com.jz.jeremistensura.nebula;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.NebulaConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.story.PlayerStoryData;
import com.jz.jeremistensura.story.StoryDefinition;
import com.jz.jeremistensura.story.StoryGrade;
import com.jz.jeremistensura.story.StoryRegistry;
import com.mojang.logging.LogUtils;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.ToDoubleFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

import org.slf4j.Logger;

/** Nebula facade: lookups, founding, membership, roles, treasury, headquarters, progress, authorities, chat and the hooks the game events call. */
public final class NebulaManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Every per-player marker below is stored inside this compound of the player's persistent
     * data.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String PD_SHARED_SKILL = "JeremisNebulaSharedSkill";
    private static final String PD_DESERTER_UNTIL = "JeremisNebulaDeserterUntil";
    private static final String PD_SCENARIOS = "JeremisNebulaCompletedScenarios";
    private static final String PD_LOGIN_DAY = "JeremisNebulaLoginDay";
    /**
     * Scoreboard teams whose names start with this prefix are treated as owned by this code; all
     * other teams are left alone.
     */
    private static final String TEAM_PREFIX = "jtn_";
    /**
     * Milliseconds in a day; day indices are epoch milliseconds divided by this, so days roll over
     * at midnight UTC.
     */
    private static final long DAY = 86_400_000L;
    /**
     * The names accepted by authority(); last_stand is handled by the default branch of its effect
     * switch.
     */
    public static final List<String> AUTHORITIES = List.of("assemble", "shared_resolve", "emergency_treasury", "story_resonance", "call", "last_stand");
    /**
     * A pending request for a player to teleport to the caller; it is valid until expires, in
     * epoch milliseconds.
     */
    private record Assemble(UUID caller, long expires) {}
    /**
     * Keyed by the invited player, so a newer Assemble replaces an older one for the same player.
     * Entries are removed on accept and on logout.
     */
    private static final Map<UUID, Assemble> ASSEMBLE = new ConcurrentHashMap<>();
    /**
     * Last position seen by the tick for each online player, used to measure horizontal travel
     * between ticks.
     */
    private static final Map<UUID, Vec3> LAST_POSITION = new ConcurrentHashMap<>();

    private NebulaManager() {}

    // ---- lookups and helpers

    public static NebulaSavedData data(MinecraftServer server) { return NebulaSavedData.get(server); }
    public static Collection<Nebula> all(MinecraftServer server) { return data(server).nebulas(); }
    /**
     * A null player yields null, so hooks can pass an absent player without checking.
     */
    public static Nebula membership(ServerPlayer player) { return player == null ? null : data(player.getServer()).membership(player.getUUID()); }
    public static Nebula membership(MinecraftServer server, UUID playerId) { return data(server).membership(playerId); }
    public static Nebula find(MinecraftServer server, String raw) { return data(server).byName(raw); }

    /**
     * Returns 0 as the command result and tolerates a null player, so it can also be used when the
     * person to notify is offline.
     */
    public static int fail(ServerPlayer player, String message) {
        if (player != null) player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }

    /**
     * Returns 1 as the command result; unlike fail, the player must not be null.
     */
    private static int ok(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    public static void broadcast(Nebula nebula, MinecraftServer server, Component message) {
        forOnlineMembers(server, nebula, player -> player.sendSystemMessage(message));
    }

    public static void forOnlineMembers(MinecraftServer server, Nebula nebula, Consumer<ServerPlayer> action) {
        if (server == null || nebula == null) return;
        // Iterates over a copy of the member ids so the action may add or remove members without
        // breaking the loop; offline members are skipped.
        for (UUID id : List.copyOf(nebula.members.keySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) action.accept(player);
        }
    }

    /**
     * Overflow is detected when the sum's sign differs from the signs of both operands, and the
     * result then sticks at the matching limit. For example Long.MAX_VALUE + 1 wraps to
     * Long.MIN_VALUE, both XOR terms are negative, and MAX_VALUE is returned because b is
     * positive.
     */
    public static long safeAdd(long a, long b) {
        long sum = a + b;
        if (((a ^ sum) & (b ^ sum)) < 0) return b > 0 ? Long.MAX_VALUE : Long.MIN_VALUE;
        return sum;
    }

    public static CompoundTag persisted(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        // Returns a copy, so changes to it only take effect after savePersisted writes it back; a
        // missing compound starts empty.
        return root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND) ? root.getCompound(PLAYER_PERSISTED).copy() : new CompoundTag();
    }

    public static void savePersisted(ServerPlayer player, CompoundTag persisted) { player.getPersistentData().put(PLAYER_PERSISTED, persisted); }

    public static String cleanText(String raw, int max) {
        // Strips control characters and the section sign used for formatting codes, trims, and
        // collapses runs of whitespace to one space before truncating to max characters.
        String value = raw == null ? "" : raw.replaceAll("[\\p{Cntrl}\u00A7]", "").trim().replaceAll("\\s+", " ");
        return value.length() > max ? value.substring(0, max) : value;
    }

    public static int parseColor(String raw, int fallback) {
        // Every '#' is removed and exactly six hex digits are required, so "#6D4CFF" gives
        // 0x6D4CFF while "FFF" or "zzzzzz" gives the fallback.
        String value = raw == null ? "" : raw.trim().replace("#", "");
        try { return value.length() == 6 ? Integer.parseInt(value, 16) : fallback; } catch (NumberFormatException ignored) { return fallback; }
    }

    /**
     * Levels 2 and 3 share 100 blocks, and any value other than 1 to 4, such as level 5, gets 300.
     */
    public static int buildRadius(int level) { return switch (level) { case 1 -> 50; case 2, 3 -> 100; case 4 -> 200; default -> 300; }; }
    /**
     * Whole days since the epoch in UTC; floorDiv keeps the index correct for times before the
     * epoch.
     */
    private static long today() { return Math.floorDiv(System.currentTimeMillis(), DAY); }
    private static Nebula.Member memberByName(Nebula nebula, String name) {
        // Matches a member's last known name ignoring case, or the exact UUID string; the first
        // match in join order wins.
        return nebula.members.values().stream().filter(m -> m.name.equalsIgnoreCase(name) || m.playerId.toString().equals(name)).findFirst().orElse(null);
    }
    private static String name(ServerPlayer player) { return player.getGameProfile().getName(); }

    // Writes the full data (or one Nebula) as SNBT to <world>/nebula_backups before destructive operations.
    public static void backup(MinecraftServer server, String label, UUID nebulaIdOrNull) {
        // When the id matches no Nebula, the whole data snapshot is written instead of one
        // Nebula's save.
        Nebula nebula = data(server).byId(nebulaIdOrNull);
        CompoundTag tag = nebula == null ? data(server).snapshot() : nebula.save();
        try {
            Path folder = server.getWorldPath(LevelResource.ROOT).resolve("nebula_backups");
            Files.createDirectories(folder);
            // Characters outside letters, digits, underscore, dot and hyphen are replaced with
            // underscores, and the current milliseconds make each file name unique per call.
            Files.writeString(folder.resolve(label.replaceAll("[^A-Za-z0-9_.-]", "_") + "_" + System.currentTimeMillis() + ".snbt"), tag.toString());
        } catch (Exception exception) {
            // A failed backup is only logged, so the operation that asked for it continues.
            LOGGER.error("Could not write the Nebula backup {}", label, exception);
        }
    }

    public static int repair(MinecraftServer server) {
        // A full backup is written first so the repair's changes can be compared or undone by
        // hand.
        backup(server, "repair", null);
        return data(server).repair();
    }

    // ---- founding

    /** Founder requirements as label -> met, in the guide's order. */
    public static Map<String, Boolean> founderChecks(ServerPlayer player) {
        // A linked map keeps the labels in insertion order, and create() lists every false entry
        // back to the player.
        Map<String, Boolean> checks = new LinkedHashMap<>();
        PlayerStoryData stories = PlayerStoryData.get(player);
        long mythical = stories.completedStories().stream().filter(id -> StoryRegistry.get(id).map(d -> d.grade() == StoryGrade.MYTHICAL).orElse(false)).count();
        // The +1 allows for floating-point drift in stored EP, so a value just under the threshold
        // still counts.
        checks.put(String.format(Locale.ROOT, "%,.0f EP", NebulaConfig.founderEp()), TensuraStorages.getExistenceFrom(player).getEP() + 1D >= NebulaConfig.founderEp());
        // The count comes from the per-player marker that onScenarioCompleted increments.
        checks.put(NebulaConfig.founderScenarios() + " completed scenarios", persisted(player).getInt(PD_SCENARIOS) >= NebulaConfig.founderScenarios());
        checks.put(NebulaConfig.founderMythicalStories() + " completed Mythical Story", mythical >= NebulaConfig.founderMythicalStories());
        checks.put("No Nebula membership", membership(player) == null);
        checks.put(String.format(Locale.ROOT, "%,.0f Probability", NebulaConfig.founderProbability()), ConstellationData.probability(player) + 1D >= NebulaConfig.founderProbability());
        // This check is only added when the config requires a fragment set, so it can block
        // founding only in that case.
        if (NebulaConfig.founderFragmentSet()) checks.put(StoryGrade.LEGENDARY.fragmentRequirement(false) + " matching Legendary Story Fragments", fragmentSet(stories) != null);
        return checks;
    }

    private static ResourceLocation fragmentSet(PlayerStoryData stories) {
        // Picks the first Legendary Story for which the player holds at least the required number
        // of fragments, counting all original owners together.
        return stories.fragmentRecords().stream().filter(r -> r.grade() == StoryGrade.LEGENDARY).map(PlayerStoryData.FragmentRecord::story)
                .filter(story -> stories.fragmentCount(story) >= StoryGrade.LEGENDARY.fragmentRequirement(false)).findFirst().orElse(null);
    }

    // Takes up to amount fragments of one Story across their original owners; returns how many were taken.
    private static int takeFragments(PlayerStoryData stories, ResourceLocation story, int amount, BiConsumer<UUID, Integer> taken) {
        // Iterates over a copy because removing fragments changes the record list. Records for
        // other Stories and records whose removal fails are skipped. With amount 5 and two records
        // of 3 and 4, it takes 3 and then 2 and returns 5.
        int remaining = amount;
        for (PlayerStoryData.FragmentRecord record : List.copyOf(stories.fragmentRecords())) {
            if (remaining <= 0 || !record.story().equals(story)) continue;
            int take = Math.min(remaining, record.count());
            if (!stories.removeStoryFragments(story, record.originalOwner(), take, true)) continue;
            taken.accept(record.originalOwner(), take);
            remaining -= take;
        }
        // Saved once after the loop rather than per record; a null story matches no record, so
        // nothing is taken and 0 is returned.
        stories.save();
        return amount - remaining;
    }

    public static int create(ServerPlayer player, String name, String tag, String description, String emblem,
                             String primary, String secondary, String mode, String alignment, String dimension) {
        // The order of checks matters: every validation runs before any Probability or fragment is
        // spent.
        if (!FeatureConfig.nebulasEnabled()) return fail(player, "Nebulas are disabled on this server.");
        MinecraftServer server = player.getServer();
        if (persisted(player).getLong(PD_DESERTER_UNTIL) > System.currentTimeMillis()) return fail(player, "Deserters cannot found a Nebula yet.");
        List<String> missing = founderChecks(player).entrySet().stream().filter(e -> !e.getValue()).map(Map.Entry::getKey).toList();
        if (!missing.isEmpty()) return fail(player, "Founder requirements not met: " + String.join(", ", missing) + ".");
        // Cleaning to one character over the maximum lets an overlong name be rejected rather than
        // silently cut. With a maximum of 24, a 30-character name becomes 25 characters and fails
        // the length test.
        String cleanedName = cleanText(name, NebulaConfig.maximumNameLength() + 1);
        // The tag keeps only ASCII letters and digits in upper case, so "ab-c!" becomes "ABC" and
        // must end with 2 to 8 characters.
        String cleanedTag = tag == null ? "" : tag.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
        // formatted() looks at the raw inputs because cleaning would already have removed a
        // section sign. Banned words are matched as substrings of the lower-cased name.
        if (formatted(name) || formatted(tag) || cleanedName.length() < NebulaConfig.minimumNameLength() || cleanedName.length() > NebulaConfig.maximumNameLength()
                || cleanedTag.length() < 2 || cleanedTag.length() > 8 || NebulaConfig.bannedNames().stream().anyMatch(cleanedName.toLowerCase(Locale.ROOT)::contains))
            return fail(player, "Choose a permitted " + NebulaConfig.minimumNameLength() + "-" + NebulaConfig.maximumNameLength() + " character name and 2-8 character tag without formatting codes.");
        // Name and tag are each unique ignoring case across all Nebulas.
        if (all(server).stream().anyMatch(n -> n.name().equalsIgnoreCase(cleanedName) || n.shortTag().equalsIgnoreCase(cleanedTag))) return fail(player, "That Nebula name or tag already exists.");
        Nebula.Dimension dim = Nebula.Dimension.parse(dimension);
        // An unknown dimension text parses to EARTH, so this fails only when headquarters are
        // disabled or the chosen level is not loaded.
        if (!NebulaConfig.headquartersEnabled() || server.getLevel(dim.key()) == null) return fail(player, "The requested Nebula dimension is unavailable.");
        // Every check passed: pay the Probability and consume the fragment set.
        ConstellationData.addProbability(player, -NebulaConfig.founderProbability());
        PlayerStoryData stories = PlayerStoryData.get(player);
        // The callback ignores the owners because founding consumes the fragments instead of
        // storing them.
        if (NebulaConfig.founderFragmentSet()) takeFragments(stories, fragmentSet(stories), StoryGrade.LEGENDARY.fragmentRequirement(false), (owner, taken) -> {});
        Nebula nebula = Nebula.create(cleanedName, cleanedTag, cleanText(description, 160), cleanText(emblem, 96), parseColor(primary, 0x6D4CFF),
                parseColor(secondary, 0xB388FF), Nebula.RecruitmentMode.parse(mode), Nebula.Alignment.parse(alignment), player.getUUID(), name(player), System.currentTimeMillis());
        data(server).add(nebula);
        // Adding the Nebula before establishing the base lets nextPlot and setDirty work on data
        // that already contains it.
        adminEstablishHeadquarters(server, nebula, dim, player.getUUID());
        // The absolute MEMBERS value of 1 records the founder as the only member.
        recordStoryTrigger(server, nebula, NebulaStories.Trigger.CREATED, 1);
        recordStoryTrigger(server, nebula, NebulaStories.Trigger.MEMBERS, 1);
        syncVisibleTag(player);
        server.getPlayerList().broadcastSystemMessage(Component.literal("[Star Stream] " + name(player) + " founded the Nebula " + cleanedName + " [" + cleanedTag + "].").withStyle(ChatFormatting.LIGHT_PURPLE), false);
        return 1;
    }

    private static boolean formatted(String value) {
        // Rejects a literal section sign or an ampersand followed by a colour or format code
        // character, such as "&a" or "&l", in any case.
        return value != null && (value.indexOf('\u00A7') >= 0 || value.toLowerCase(Locale.ROOT).matches(".*&[0-9a-fk-or].*"));
    }

    // ---- headquarters and levels

    public static boolean adminEstablishHeadquarters(MinecraftServer server, Nebula nebula, Nebula.Dimension dimension, UUID ownerOrNull) {
        ServerLevel level = server.getLevel(dimension.key());
        // Returns false without changes when the dimension already holds this Nebula's base, so
        // existing bases are never overwritten.
        if (!NebulaConfig.headquartersEnabled() || level == null || nebula.headquarters(dimension) != null) return false;
        int plot = data(server).nextPlot(dimension), spacing = NebulaConfig.plotSpacing();
        // Plots fill rows of eight: x is the column times the spacing and z the row times the
        // spacing, at y 65. With a spacing of 512, plot 10 lands at x 1024, z 512.
        Nebula.Headquarters hq = new Nebula.Headquarters(plot, (plot % 8) * spacing, 65, (plot / 8) * spacing);
        nebula.headquarters.put(dimension, hq);
        placeMarker(level, dimension, hq);
        nebula.log(System.currentTimeMillis(), ownerOrNull, "headquarters_established", dimension.display() + " plot " + plot);
        data(server).setDirty();
        return true;
    }

    private static void placeMarker(ServerLevel level, Nebula.Dimension dimension, Nebula.Headquarters hq) {
        // In the End the 3x3 chunks around the base's chunk are expanded into island first, so the
        // marker and the players have ground to stand on.
        if (dimension == Nebula.Dimension.END)
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) NebulaProtectionManager.expandEndIsland(level, (hq.x >> 4) + dx, (hq.z >> 4) + dz);
        // A lodestone goes one block below the headquarters position; flag 3 updates neighbours
        // and sends the change to clients.
        level.setBlock(new BlockPos(hq.x, hq.y - 1, hq.z), Blocks.LODESTONE.defaultBlockState(), 3);
    }

    // Rebuilds each headquarters marker and announces the building radius of the current level.
    public static void applyHeadquartersUpgrades(MinecraftServer server, Nebula nebula) {
        // Only bases whose dimension level is loaded get their marker placed again.
        nebula.headquarters.forEach((dimension, hq) -> { ServerLevel level = server.getLevel(dimension.key()); if (level != null) placeMarker(level, dimension, hq); });
        // The second-base hint appears from level 4 on while fewer than two bases exist, matching
        // the limit that headquarters() enforces.
        broadcast(nebula, server, Component.literal("Headquarters building radius: " + buildRadius(nebula.level) + " blocks."
                + (nebula.level >= 4 && nebula.headquarters.size() < 2 ? " A second base may now be established in another Nebula dimension." : "")).withStyle(ChatFormatting.AQUA));
    }

    public static void recalculateLevel(MinecraftServer server, Nebula nebula) {
        int level = 1;
        // The level is recomputed from scratch as the highest level whose Prestige threshold is
        // met, so it can also go down; a drop changes the level without announcements or upgrades.
        for (int candidate = 2; candidate <= 5; candidate++) if (nebula.prestige >= NebulaConfig.prestigeForLevel(candidate)) level = candidate;
        int previous = nebula.level;
        nebula.level = level;
        if (level > previous) {
            // One upgrade is counted per level gained, so a jump from 2 to 4 adds 2.
            nebula.headquartersUpgrades += level - previous;
            recordStoryTrigger(server, nebula, NebulaStories.Trigger.HEADQUARTERS_UPGRADES, level - previous);
            recordStoryTrigger(server, nebula, NebulaStories.Trigger.LEVEL, level);
            nebula.log(System.currentTimeMillis(), null, "level_up", Integer.toString(level));
            broadcast(nebula, server, Component.literal("Your Nebula reached Level " + level + ". Member limit: " + nebula.memberLimit() + ".").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            applyHeadquartersUpgrades(server, nebula);
        }
        data(server).setDirty();
    }

    // Capped sources respect the daily and weekly caps; equipped Stories add their Prestige bonus.
    public static void addPrestige(MinecraftServer server, Nebula nebula, long amount, boolean capped, String reason) {
        // Periods are reset first so the caps compare against the current day and week.
        resetPeriods(nebula);
        // Equipped Story bonuses scale the amount before capping; 500 with a 0.1 total bonus
        // becomes 550.
        long value = Math.round(amount * (1D + storyBonus(nebula, NebulaStories.Template::prestigeBonus)));
        // Capped gains are cut to the smaller of the daily and weekly room left. With 550
        // requested, a daily cap of 1000 with 800 used and ample weekly room, 200 is added. A
        // counter already over its cap gives negative room, which is clamped to 0.
        if (capped) value = Math.max(0L, Math.min(value, Math.min(NebulaConfig.dailyPrestigeCap() - nebula.prestigeToday, NebulaConfig.weeklyPrestigeCap() - nebula.prestigeThisWeek)));
        if (value <= 0L) return;
        nebula.prestige = safeAdd(nebula.prestige, value);
        // Only capped sources count toward the daily and weekly totals, so uncapped Prestige never
        // uses up the cap.
        if (capped) { nebula.prestigeToday += value; nebula.prestigeThisWeek += value; }
        nebula.log(System.currentTimeMillis(), null, "prestige", "+" + value + " " + reason);
        // Prestige is an absolute trigger, so the current total is passed rather than the gain.
        recordStoryTrigger(server, nebula, NebulaStories.Trigger.PRESTIGE, nebula.prestige);
        recalculateLevel(server, nebula);
    }

    private static void resetPeriods(Nebula nebula) {
        // Weeks are seven-day blocks of the UTC day index counted from the epoch, not calendar
        // weeks.
        long day = today(), week = Math.floorDiv(day, 7);
        if (nebula.day != day) {
            // A new day clears the daily Prestige total, every member's withdrawal total, and
            // progress and completion of daily tasks, so they can be done again.
            nebula.day = day; nebula.prestigeToday = 0; nebula.withdrawnToday.clear();
            NebulaTasks.daily().forEach(t -> { nebula.taskProgress.remove(t.id()); nebula.completedTasks.remove(t.id()); });
        }
        if (nebula.week != week) {
            nebula.week = week; nebula.prestigeThisWeek = 0;
            NebulaTasks.weekly().forEach(t -> { nebula.taskProgress.remove(t.id()); nebula.completedTasks.remove(t.id()); });
        }
    }

    // ---- tasks and Stories

    public static void recordTaskEvent(MinecraftServer server, Nebula nebula, NebulaTasks.Event event, double value) {
        // Zero or negative values never count, and a null Nebula lets hooks pass a non-member's
        // result directly.
        if (nebula == null || value <= 0D) return;
        resetPeriods(nebula);
        for (NebulaTasks.Template task : NebulaTasks.all()) {
            // Each task completes at most once until resetPeriods clears it; tasks outside the
            // daily and weekly lists are not cleared here.
            if (task.event() != event || nebula.completedTasks.contains(task.id())) continue;
            // Progress accumulates across calls, so a target of 100 is reached by any mix of
            // events such as 60 and 40.
            double progress = nebula.taskProgress.merge(task.id(), value, Double::sum);
            if (progress < task.target()) continue;
            nebula.completedTasks.add(task.id());
            nebula.coins = safeAdd(nebula.coins, task.coinReward());
            nebula.storyAuthority = safeAdd(nebula.storyAuthority, task.authorityReward());
            nebula.log(System.currentTimeMillis(), null, "task_completed", task.name());
            broadcast(nebula, server, Component.literal("Nebula task complete: " + task.name() + " (+" + task.prestigeReward() + " Prestige, +" + task.coinReward()
                    + " treasury Coins, +" + task.authorityReward() + " Story Authority).").withStyle(ChatFormatting.GREEN));
            // Prestige is added last, through the capped path, so a task's Prestige reward can be
            // cut by the daily or weekly cap while its coins and authority are always paid.
            addPrestige(server, nebula, task.prestigeReward(), true, "task " + task.id());
        }
        data(server).setDirty();
    }

    // LEVEL, PRESTIGE and MEMBERS carry absolute values (kept as a maximum); the other triggers add up.
    public static void recordStoryTrigger(MinecraftServer server, Nebula nebula, NebulaStories.Trigger trigger, long amount) {
        if (nebula == null) return;
        // Absolute triggers keep the largest value ever reported, so a Nebula that later shrinks
        // keeps a MEMBERS high mark; additive triggers use safeAdd so they stop at Long.MAX_VALUE.
        boolean absolute = trigger == NebulaStories.Trigger.LEVEL || trigger == NebulaStories.Trigger.PRESTIGE || trigger == NebulaStories.Trigger.MEMBERS;
        long value = nebula.storyProgress.merge(trigger, amount, absolute ? Math::max : NebulaManager::safeAdd);
        for (NebulaStories.Template story : NebulaStories.all()) {
            // Set.add returns false for a Story already unlocked, so each Story is announced only
            // once.
            if (story.trigger() != trigger || value < story.target() || !nebula.unlockedStories.add(story.id())) continue;
            nebula.log(System.currentTimeMillis(), null, "story_unlocked", story.name());
            broadcast(nebula, server, Component.literal("Nebula Story unlocked: " + story.name() + " [" + story.grade().display() + "] - " + story.effect()).withStyle(ChatFormatting.GOLD));
        }
        data(server).setDirty();
    }

    private static double storyBonus(Nebula nebula, ToDoubleFunction<NebulaStories.Template> bonus) {
        // Sums the chosen bonus of all equipped Stories; ids that no longer resolve to a template
        // are skipped, and a null Nebula gives 0.
        return nebula == null ? 0D : nebula.equippedStories.stream().map(NebulaStories::get).filter(s -> s != null).mapToDouble(bonus).sum();
    }

    public static int equipStory(ServerPlayer actor, String storyId, boolean equip) {
        Nebula nebula = membership(actor);
        NebulaStories.Template story = NebulaStories.get(storyId);
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.STORIES)) return fail(actor, "Your role cannot change the equipped Nebula Stories.");
        if (story == null || !nebula.unlockedStories.contains(story.id())) return fail(actor, "Your Nebula has not unlocked that Story.");
        // Unequipping needs only the permission and an unlocked Story; it is not written to the
        // log.
        if (!equip) { nebula.equippedStories.remove(story.id()); data(actor.getServer()).setDirty(); return ok(actor, "Unequipped " + story.name() + "."); }
        if (nebula.equippedStories.contains(story.id())) return fail(actor, "That Story is already equipped.");
        // Caps the equipped list at three Stories.
        if (nebula.equippedStories.size() >= 3) return fail(actor, "At most three Nebula Stories can be equipped.");
        nebula.equippedStories.add(story.id());
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "story_equipped", story.name());
        data(actor.getServer()).setDirty();
        return ok(actor, "Equipped " + story.name() + ": " + story.effect());
    }

    // ---- membership

    public static int invite(ServerPlayer actor, ServerPlayer target) {
        Nebula nebula = membership(actor);
        // The target's own membership is checked so an invitation is only recorded for players
        // without a Nebula.
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.INVITE)) return fail(actor, "Your role cannot invite players.");
        if (membership(target) != null) return fail(actor, "That player already belongs to a Nebula.");
        // Fullness is checked here and again in join, because members may be added between
        // invitation and acceptance.
        if (nebula.isFull()) return fail(actor, "Your Nebula is full at Level " + nebula.level + ".");
        nebula.invitations.add(target.getUUID());
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "invited", name(target));
        data(actor.getServer()).setDirty();
        // The target accepts by Nebula name or tag, which accept() passes to find().
        target.sendSystemMessage(Component.literal(nebula.name() + " [" + nebula.shortTag() + "] invited you. Accept with /jeremistensura nebula accept " + nebula.shortTag() + ".").withStyle(ChatFormatting.AQUA));
        return ok(actor, "Invited " + name(target) + ".");
    }

    public static int apply(ServerPlayer actor, String rawNebula) {
        Nebula nebula = find(actor.getServer(), rawNebula);
        // Membership is checked before looking at the Nebula, so members of any Nebula are refused
        // first.
        if (membership(actor) != null) return fail(actor, "You already belong to a Nebula.");
        if (nebula == null || nebula.recruitment == Nebula.RecruitmentMode.HIDDEN) return fail(actor, "No such Nebula accepts applications.");
        // An invitation lets the player in whatever the recruitment mode, except that HIDDEN
        // Nebulas are refused on the line above.
        if (nebula.invitations.contains(actor.getUUID()) || nebula.recruitment == Nebula.RecruitmentMode.OPEN) return join(actor.getServer(), nebula, actor.getUUID(), name(actor), actor, actor);
        if (nebula.recruitment == Nebula.RecruitmentMode.CLOSED) return fail(actor, nebula.name() + " is closed to applications.");
        // After HIDDEN, OPEN and CLOSED are handled, only APPLICATION reaches this point; a
        // repeated application replaces the stored name.
        nebula.applications.put(actor.getUUID(), name(actor));
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "applied", name(actor));
        data(actor.getServer()).setDirty();
        // Only online members who can manage members are told, with the applicant's name as the
        // accept argument.
        forOnlineMembers(actor.getServer(), nebula, p -> { if (nebula.hasPermission(p.getUUID(), Nebula.Permission.MANAGE_MEMBERS))
            p.sendSystemMessage(Component.literal(name(actor) + " applied to join. Accept with /jeremistensura nebula accept " + name(actor) + ".").withStyle(ChatFormatting.AQUA)); });
        return ok(actor, "Application sent to " + nebula.name() + ".");
    }

    // A player without a Nebula accepts an invitation by Nebula; an officer accepts an applicant by name.
    public static int accept(ServerPlayer actor, String raw) {
        // The meaning of raw depends on the caller: without a Nebula it names a Nebula, with one
        // it names an applicant.
        MinecraftServer server = actor.getServer();
        Nebula own = membership(actor);
        if (own == null) {
            Nebula nebula = find(server, raw);
            if (nebula == null || !nebula.invitations.contains(actor.getUUID())) return fail(actor, "You have no invitation from that Nebula.");
            return join(server, nebula, actor.getUUID(), name(actor), actor, actor);
        }
        if (!own.hasPermission(actor.getUUID(), Nebula.Permission.MANAGE_MEMBERS)) return fail(actor, "Your role cannot accept applications.");
        // Applicants are matched by the name stored when they applied, ignoring case.
        Map.Entry<UUID, String> applicant = own.applications.entrySet().stream().filter(e -> e.getValue().equalsIgnoreCase(raw)).findFirst().orElse(null);
        if (applicant == null) return fail(actor, "No pending application from " + raw + ".");
        // An applicant who joined elsewhere is dropped from this list instead of being added to
        // two Nebulas.
        if (membership(server, applicant.getKey()) != null) { own.applications.remove(applicant.getKey()); return fail(actor, "That applicant joined another Nebula."); }
        // The applicant may be offline; join then receives a null online player and skips the
        // deserter and login steps.
        return join(server, own, applicant.getKey(), applicant.getValue(), server.getPlayerList().getPlayer(applicant.getKey()), actor);
    }

    public static int reject(ServerPlayer actor, String raw) {
        Nebula own = membership(actor);
        if (own == null) {
            Nebula nebula = find(actor.getServer(), raw);
            // Removing the invitation is itself the test, so declining twice fails the second
            // time.
            if (nebula == null || !nebula.invitations.remove(actor.getUUID())) return fail(actor, "You have no invitation from that Nebula.");
            data(actor.getServer()).setDirty();
            return ok(actor, "Declined the invitation from " + nebula.name() + ".");
        }
        if (!own.hasPermission(actor.getUUID(), Nebula.Permission.MANAGE_MEMBERS)) return fail(actor, "Your role cannot reject applications.");
        // removeIf deletes every stored application whose name matches, ignoring case.
        if (!own.applications.entrySet().removeIf(e -> e.getValue().equalsIgnoreCase(raw))) return fail(actor, "No pending application from " + raw + ".");
        own.log(System.currentTimeMillis(), actor.getUUID(), "application_rejected", raw);
        data(actor.getServer()).setDirty();
        return ok(actor, "Rejected the application from " + raw + ".");
    }

    /**
     * The feedback player receives failure messages, which may be the joining player or the
     * officer accepting them.
     */
    private static int join(MinecraftServer server, Nebula nebula, UUID playerId, String playerName, ServerPlayer online, ServerPlayer feedback) {
        if (nebula.isFull()) return fail(feedback, nebula.name() + " is full.");
        // Deserter time is read from the joining player's data, so it is only enforced when that
        // player is online.
        if (online != null && persisted(online).getLong(PD_DESERTER_UNTIL) > System.currentTimeMillis()) return fail(feedback, "Deserters cannot join another Nebula yet.");
        // Joining clears the player's invitations and applications in every Nebula, so stale
        // offers cannot later pull them into a second Nebula.
        all(server).forEach(n -> { n.invitations.remove(playerId); n.applications.remove(playerId); });
        // New members always start with the recruit role, whatever route they joined by.
        nebula.members.put(playerId, new Nebula.Member(playerId, playerName, "recruit", System.currentTimeMillis()));
        nebula.log(System.currentTimeMillis(), playerId, "joined", playerName);
        // MEMBERS is absolute, so the new member count is passed.
        recordStoryTrigger(server, nebula, NebulaStories.Trigger.MEMBERS, nebula.members.size());
        broadcast(nebula, server, Component.literal(playerName + " joined " + nebula.name() + ".").withStyle(ChatFormatting.GREEN));
        // onLogin sets up the name tag, shared skill and daily login credit right away instead of
        // waiting for the next login.
        if (online != null) onLogin(online);
        data(server).setDirty();
        return 1;
    }

    private static void removeMember(MinecraftServer server, Nebula nebula, UUID playerId, String action) {
        // Removal also ends headquarters guest access and scenario participation; the shared skill
        // and name tag are only taken away if the player is online.
        Nebula.Member member = nebula.members.remove(playerId);
        nebula.headquartersGuests.remove(playerId);
        data(server).activeScenario(nebula.id()).ifPresent(s -> s.removeParticipant(playerId));
        ServerPlayer online = server.getPlayerList().getPlayer(playerId);
        if (online != null) { removeSharedExtraSkill(online, nebula); removeManagedNameTag(online); }
        nebula.log(System.currentTimeMillis(), playerId, action, member == null ? playerId.toString() : member.name);
        data(server).setDirty();
    }

    public static int leave(ServerPlayer actor) {
        Nebula nebula = membership(actor);
        if (nebula == null) return fail(actor, "You do not belong to a Nebula.");
        // The leader must hand over first; a founder who is no longer leader may leave.
        if (actor.getUUID().equals(nebula.leader)) return fail(actor, "A Leader must transfer leadership before leaving.");
        // Leaving while this Nebula or an ally is in a war is logged as desertion and blocks
        // founding or joining for the configured hours.
        boolean war = NebulaWarManager.activeForNebulaOrAlly(actor.getServer(), nebula) != null;
        removeMember(actor.getServer(), nebula, actor.getUUID(), war ? "deserted" : "left");
        if (war) {
            CompoundTag persisted = persisted(actor);
            // Hours are turned into milliseconds at 3,600,000 per hour and added to the current
            // time.
            persisted.putLong(PD_DESERTER_UNTIL, System.currentTimeMillis() + NebulaConfig.deserterHours() * 3_600_000L);
            savePersisted(actor, persisted);
        }
        broadcast(nebula, actor.getServer(), Component.literal(name(actor) + (war ? " deserted the Nebula during a war." : " left the Nebula.")).withStyle(ChatFormatting.YELLOW));
        return ok(actor, war ? "You deserted " + nebula.name() + " and cannot join another Nebula for " + NebulaConfig.deserterHours() + " hours." : "You left " + nebula.name() + ".");
    }

    public static int disband(ServerPlayer actor) {
        Nebula nebula = membership(actor);
        if (nebula == null || !actor.getUUID().equals(nebula.leader)) return fail(actor, "Only the Leader can disband the Nebula.");
        if (NebulaWarManager.activeForNebulaOrAlly(actor.getServer(), nebula) != null) return fail(actor, "A Nebula cannot disband during a war.");
        // The announcement is sent before deletion, while the member list still exists to address
        // it.
        broadcast(nebula, actor.getServer(), Component.literal(nebula.name() + " was disbanded by " + name(actor) + ".").withStyle(ChatFormatting.YELLOW));
        return NebulaAdminManager.delete(actor.getServer(), nebula.id().toString());
    }

    public static int kick(ServerPlayer actor, String targetName) {
        Nebula nebula = membership(actor);
        Nebula.Member target = nebula == null ? null : memberByName(nebula, targetName);
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.MANAGE_MEMBERS)) return fail(actor, "Your role cannot remove members.");
        // The leader and founder cannot be kicked, and the target's rank must be strictly lower
        // than the actor's, so equal ranks cannot kick each other.
        if (target == null || target.playerId.equals(nebula.leader) || target.playerId.equals(nebula.founder) || nebula.rank(target.playerId) >= nebula.rank(actor.getUUID()))
            return fail(actor, "You can only remove lower-ranked members.");
        removeMember(actor.getServer(), nebula, target.playerId, "kicked");
        ServerPlayer online = actor.getServer().getPlayerList().getPlayer(target.playerId);
        // fail is used only to show the kicked player a red message.
        if (online != null) fail(online, "You were removed from " + nebula.name() + ".");
        return ok(actor, "Removed " + target.name + ".");
    }

    public static int transfer(ServerPlayer actor, String targetName) {
        Nebula nebula = membership(actor);
        Nebula.Member target = nebula == null ? null : memberByName(nebula, targetName);
        if (nebula == null || !actor.getUUID().equals(nebula.leader)) return fail(actor, "Only the Leader can transfer leadership.");
        if (target == null || target.playerId.equals(actor.getUUID())) return fail(actor, "Choose another member.");
        // A backup of this Nebula is written before leadership changes.
        backup(actor.getServer(), "leadership_" + nebula.id(), nebula.id());
        // The outgoing leader drops to executive unless they are the founder, who keeps the
        // founder role.
        if (!actor.getUUID().equals(nebula.founder)) nebula.member(actor.getUUID()).role = "executive";
        nebula.leader = target.playerId;
        // A founder who receives leadership keeps the founder role; anyone else gets the leader
        // role.
        if (!target.playerId.equals(nebula.founder)) target.role = "leader";
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "leadership_transferred", target.name);
        data(actor.getServer()).setDirty();
        broadcast(nebula, actor.getServer(), Component.literal(target.name + " is now the Leader of " + nebula.name() + ".").withStyle(ChatFormatting.GOLD));
        return 1;
    }

    // ---- roles and moderation

    public static int setRole(ServerPlayer actor, String targetName, String roleId) {
        Nebula nebula = membership(actor);
        Nebula.Member target = nebula == null ? null : memberByName(nebula, targetName);
        Nebula.Role role = nebula == null ? null : nebula.role(roleId);
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.MANAGE_ROLES)) return fail(actor, "Your role cannot assign roles.");
        // Founder and leader roles cannot be assigned here; leadership only moves through
        // transfer.
        if (role == null || role.id.equals("founder") || role.id.equals("leader")) return fail(actor, "Choose an existing role below Leader (transfer moves leadership).");
        if (target == null || target.playerId.equals(nebula.leader) || target.playerId.equals(nebula.founder)
                || nebula.rank(target.playerId) >= nebula.rank(actor.getUUID()) || role.rank >= nebula.rank(actor.getUUID())) return fail(actor, "You can only assign lower roles to lower-ranked members.");
        target.role = role.id;
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "role_set", target.name + " -> " + role.id);
        data(actor.getServer()).setDirty();
        return ok(actor, target.name + " is now " + role.id + ".");
    }

    public static int createRole(ServerPlayer actor, String rawId, int rank) {
        Nebula nebula = membership(actor);
        // The id is normalized and then stripped to lower-case letters, digits and underscores, so
        // "Vice-Captain!" becomes "vice_captain".
        String id = Nebula.normalize(rawId).replaceAll("[^a-z0-9_]", "");
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.MANAGE_ROLES)) return fail(actor, "Your role cannot create roles.");
        // Rank must be at least 1 and below the actor's own rank; an actor at rank 1 therefore
        // cannot create roles.
        if (id.isEmpty() || id.length() > 24 || nebula.roles.containsKey(id) || rank < 1 || rank >= nebula.rank(actor.getUUID())) return fail(actor, "Choose a new role id and a rank below your own.");
        // New roles start with no permissions; rolePermission grants them one by one.
        nebula.roles.put(id, new Nebula.Role(id, rank, List.of()));
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "role_created", id + " rank " + rank);
        data(actor.getServer()).setDirty();
        return ok(actor, "Created the role " + id + " (rank " + rank + ", no permissions).");
    }

    public static int rolePermission(ServerPlayer actor, String roleId, String rawPermission, boolean granted) {
        Nebula nebula = membership(actor);
        Nebula.Role role = nebula == null ? null : nebula.role(roleId);
        Nebula.Permission permission = Nebula.Permission.parse(rawPermission);
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.MANAGE_ROLES)) return fail(actor, "Your role cannot edit permissions.");
        // Only roles ranked below the actor can be edited, so nobody changes their own role or one
        // above it.
        if (role == null || permission == null || role.rank >= nebula.rank(actor.getUUID())) return fail(actor, "Choose a lower role and a valid permission.");
        // The role's permission set is changed in place, so every member with that role is
        // affected at once.
        if (granted) role.permissions.add(permission); else role.permissions.remove(permission);
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "role_permission", role.id + " " + permission + " " + granted);
        data(actor.getServer()).setDirty();
        return ok(actor, role.id + (granted ? " may now " : " may no longer ") + permission.name().toLowerCase(Locale.ROOT) + ".");
    }

    public static int mute(ServerPlayer actor, String targetName, boolean muted) {
        Nebula nebula = membership(actor);
        Nebula.Member target = nebula == null ? null : memberByName(nebula, targetName);
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.MODERATE_CHAT)) return fail(actor, "Your role cannot moderate chat.");
        // The target must rank strictly below the actor.
        if (target == null || nebula.rank(target.playerId) >= nebula.rank(actor.getUUID())) return fail(actor, "You can only mute lower-ranked members.");
        target.muted = muted;
        nebula.log(System.currentTimeMillis(), actor.getUUID(), muted ? "muted" : "unmuted", target.name);
        data(actor.getServer()).setDirty();
        return ok(actor, target.name + (muted ? " is muted." : " is unmuted."));
    }

    // ---- treasury

    public static int contribute(ServerPlayer actor, String rawCurrency, String story, double amount) {
        Nebula nebula = membership(actor);
        if (nebula == null) return fail(actor, "You do not belong to a Nebula.");
        MinecraftServer server = actor.getServer();
        Nebula.Member member = nebula.member(actor.getUUID());
        String currency = Nebula.normalize(rawCurrency);
        // Whole units are floored, so 9.9 Coins deposits 9; EP and MP use the exact amount.
        long whole = (long) Math.floor(amount);
        IExistence existence = TensuraStorages.getExistenceFrom(actor);
        String detail;
        switch (currency) {
            case "coins" -> {
                // CoinManager.take is only called for a positive amount, and a false result leaves
                // the treasury unchanged.
                if (whole <= 0 || !CoinManager.take(actor, whole)) return fail(actor, "You do not have " + whole + " Coins.");
                nebula.coins = safeAdd(nebula.coins, whole); member.contribution = safeAdd(member.contribution, whole);
                recordTaskEvent(server, nebula, NebulaTasks.Event.COINS_DONATED, whole);
                recordStoryTrigger(server, nebula, NebulaStories.Trigger.COINS_DONATED, whole);
                // Every ten donated Coins earn one capped Prestige, so 250 Coins give 25 before
                // Story bonuses and 9 give none.
                addPrestige(server, nebula, whole / 10, true, "donation");
                detail = whole + " Coins";
            }
            case "ep", "mp" -> {
                double available = currency.equals("ep") ? existence.getEP() : existence.getMagicule();
                // The +1 margin allows for floating-point drift, so a request up to one point over
                // the stored value is accepted, and the clamp below keeps the player's value from
                // going negative.
                if (amount <= 0 || available + 1D < amount) return fail(actor, "You do not have " + amount + " " + currency.toUpperCase(Locale.ROOT) + ".");
                if (currency.equals("ep")) { existence.setEP(Math.max(0D, existence.getEP() - amount)); nebula.treasuryEp += amount; }
                else { existence.setMagicule(Math.max(0D, existence.getMagicule() - amount)); nebula.treasuryMp += amount; }
                // Contribution counts one point per hundred whole EP or MP, so 2500.7 EP adds 25.
                existence.markDirty(); member.contribution = safeAdd(member.contribution, whole / 100);
                detail = amount + " " + currency.toUpperCase(Locale.ROOT);
            }
            case "probability" -> {
                // The third condition refuses deposits that would push the int treasury past
                // Integer.MAX_VALUE.
                if (whole <= 0 || ConstellationData.probability(actor) < whole || nebula.treasuryProbability + whole > Integer.MAX_VALUE) return fail(actor, "You do not have " + whole + " Probability.");
                ConstellationData.addProbabilityRaw(actor, -whole);
                nebula.treasuryProbability += (int) whole; member.contribution = safeAdd(member.contribution, whole);
                detail = whole + " Probability";
            }
            case "item" -> {
                // The stack is copied before the hand is emptied, so the saved entry keeps the
                // full count.
                ItemStack stack = actor.getMainHandItem().copy();
                if (stack.isEmpty()) return fail(actor, "Hold the item stack to deposit.");
                nebula.items.add(stack.save(actor.registryAccess()));
                actor.getMainHandItem().setCount(0);
                member.contribution = safeAdd(member.contribution, stack.getCount());
                recordTaskEvent(server, nebula, NebulaTasks.Event.ITEMS_DONATED, stack.getCount());
                detail = stack.getCount() + "x " + stack.getHoverName().getString();
            }
            case "fragments" -> {
                ResourceLocation id = ResourceLocation.tryParse(story);
                // Each taken batch is filed under "story|owner", keeping the original owner for
                // later withdrawal; an unparseable Story id takes nothing.
                int moved = takeFragments(PlayerStoryData.get(actor), id, (int) whole, (owner, taken) -> nebula.fragments.merge(id + "|" + owner, taken, Integer::sum));
                if (moved <= 0) return fail(actor, "You hold no fragments of that Story.");
                // Each fragment counts as one hundred contribution points.
                member.contribution = safeAdd(member.contribution, moved * 100L);
                recordTaskEvent(server, nebula, NebulaTasks.Event.FRAGMENTS_DONATED, moved);
                detail = moved + " fragments of " + id;
            }
            default -> { return fail(actor, "Contribute coins, ep, mp, probability, item or fragments."); }
        }
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "deposit", detail);
        data(server).setDirty();
        return ok(actor, "Deposited " + detail + " into the " + nebula.name() + " treasury.");
    }

    public static int withdraw(ServerPlayer actor, String rawCurrency, String story, double amount) {
        Nebula nebula = membership(actor);
        MinecraftServer server = actor.getServer();
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.WITHDRAW)) return fail(actor, "Your role cannot withdraw from the treasury.");
        if (NebulaWarManager.activeForNebulaOrAlly(server, nebula) != null) return fail(actor, "The treasury is sealed while a war is prepared or fought.");
        String currency = Nebula.normalize(rawCurrency);
        boolean founder = actor.getUUID().equals(nebula.founder);
        long whole = (long) Math.floor(amount);
        IExistence existence = TensuraStorages.getExistenceFrom(actor);
        String detail;
        switch (currency) {
            case "coins" -> {
                // Periods are reset first so yesterday's withdrawals do not count against today's
                // limit.
                resetPeriods(nebula);
                long taken = nebula.withdrawnToday.getOrDefault(actor.getUUID(), 0L);
                // Non-founders must leave at least the reserve in the treasury. With 1000 Coins
                // and a 600 reserve, a withdrawal of 500 fails because 500 is below 600; the
                // founder may draw down to zero.
                if (whole <= 0 || nebula.coins - whole < (founder ? 0 : nebula.coinReserve)) return fail(actor, "The treasury cannot pay " + whole + " Coins above its protected reserve.");
                // The founder also bypasses the per-player daily limit.
                if (!founder && taken + whole > NebulaConfig.dailyWithdrawLimit()) return fail(actor, "Your daily withdrawal limit leaves " + Math.max(0, NebulaConfig.dailyWithdrawLimit() - taken) + " Coins.");
                nebula.coins -= whole; nebula.withdrawnToday.put(actor.getUUID(), taken + whole); CoinManager.add(actor, whole);
                detail = whole + " Coins";
            }
            case "ep", "mp" -> {
                double stored = currency.equals("ep") ? nebula.treasuryEp : nebula.treasuryMp;
                if (amount <= 0 || stored < amount) return fail(actor, "The treasury holds only " + stored + " " + currency.toUpperCase(Locale.ROOT) + ".");
                if (currency.equals("ep")) { nebula.treasuryEp -= amount; existence.setEP(existence.getEP() + amount); }
                else { nebula.treasuryMp -= amount; existence.setMagicule(existence.getMagicule() + amount); }
                existence.markDirty();
                detail = amount + " " + currency.toUpperCase(Locale.ROOT);
            }
            case "probability" -> {
                if (whole <= 0 || nebula.treasuryProbability < whole) return fail(actor, "The treasury holds only " + nebula.treasuryProbability + " Probability.");
                nebula.treasuryProbability -= (int) whole; ConstellationData.addProbabilityRaw(actor, whole);
                detail = whole + " Probability";
            }
            case "item" -> {
                // Slots are numbered from 1 as shown to players, so slot 1 reads list index 0.
                int index = (int) whole - 1;
                if (index < 0 || index >= nebula.items.size()) return fail(actor, "The treasury has no item in slot " + whole + ".");
                ItemStack stack = ItemStack.parseOptional(actor.registryAccess(), nebula.items.getCompound(index));
                String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
                // Locked categories match as substrings of the item id, so locking "diamond"
                // blocks minecraft:diamond_sword for everyone but the founder.
                if (!founder && nebula.lockedCategories.stream().anyMatch(id::contains)) return fail(actor, "The Founder locked that item category.");
                nebula.items.remove(index);
                detail = stack.getCount() + "x " + stack.getHoverName().getString();
                // When the inventory cannot take the stack it is dropped at the player instead of
                // being lost.
                if (!actor.getInventory().add(stack)) actor.drop(stack, false);
            }
            case "fragments" -> {
                ResourceLocation id = ResourceLocation.tryParse(story);
                StoryDefinition definition = id == null ? null : StoryRegistry.get(id).orElse(null);
                if (definition == null) return fail(actor, "Unknown Story.");
                PlayerStoryData stories = PlayerStoryData.get(actor);
                int remaining = (int) whole;
                // Iterates over a copy of the keys because entries are removed during the loop;
                // only keys that begin with the Story id followed by "|" are used, in insertion
                // order.
                for (String key : List.copyOf(nebula.fragments.keySet())) {
                    UUID owner = Nebula.uuid(key.substring(key.lastIndexOf('|') + 1));
                    if (remaining <= 0 || owner == null || !key.startsWith(id + "|")) continue;
                    int take = Math.min(remaining, nebula.fragments.get(key));
                    // Fragments return with their original owner preserved, using the grade and
                    // categories from the Story definition.
                    stories.addStoryFragments(id, owner, definition.grade(), definition.categories(), take, true);
                    if (nebula.fragments.merge(key, -take, Integer::sum) <= 0) nebula.fragments.remove(key);
                    remaining -= take;
                }
                // Fails when nothing was moved, including a request of zero or less.
                if (remaining == (int) whole) return fail(actor, "The treasury holds no fragments of that Story.");
                stories.save();
                detail = ((int) whole - remaining) + " fragments of " + id;
            }
            default -> { return fail(actor, "Withdraw coins, ep, mp, probability, item or fragments."); }
        }
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "withdrawal", detail);
        data(server).setDirty();
        return ok(actor, "Withdrew " + detail + " from the treasury.");
    }

    // ---- headquarters commands

    public static int home(ServerPlayer actor, String rawDimension) {
        Nebula nebula = membership(actor);
        if (nebula == null || nebula.headquarters.isEmpty()) return fail(actor, "Your Nebula has no headquarters.");
        // Without an argument the first base in dimension order (Earth, Nether, End) is used;
        // unknown text parses to Earth.
        Nebula.Dimension dimension = rawDimension == null ? nebula.headquarters.keySet().iterator().next() : Nebula.Dimension.parse(rawDimension);
        Nebula.Headquarters hq = nebula.headquarters(dimension);
        ServerLevel level = actor.getServer().getLevel(dimension.key());
        if (hq == null || level == null) return fail(actor, "Your Nebula has no base in " + dimension.display() + ".");
        // If another handler cancels the teleport event, the command returns 0 without a message.
        if (NeoForge.EVENT_BUS.post(new EntityTeleportEvent(actor, hq.x + 0.5, hq.y, hq.z + 0.5)).isCanceled()) return 0;
        actor.teleportTo(level, hq.x + 0.5, hq.y, hq.z + 0.5, actor.getYRot(), actor.getXRot());
        return ok(actor, "Returned to the " + nebula.name() + " headquarters in " + dimension.display() + ".");
    }

    public static int headquarters(ServerPlayer actor, String operation, String argument, ServerPlayer guest) {
        Nebula nebula = membership(actor);
        MinecraftServer server = actor.getServer();
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.HEADQUARTERS)) return fail(actor, "Your role cannot manage the headquarters.");
        switch (operation) {
            case "establish" -> {
                // One base is allowed below level 4 and two from level 4 on.
                if (nebula.headquarters.size() >= (nebula.level >= 4 ? 2 : 1)) return fail(actor, "A second base unlocks at Level 4; at most two bases exist.");
                if (!adminEstablishHeadquarters(server, nebula, Nebula.Dimension.parse(argument), actor.getUUID())) return fail(actor, "That dimension is unavailable or already holds your base.");
                return ok(actor, "Established a base in " + Nebula.Dimension.parse(argument).display() + ".");
            }
            case "relocate" -> {
                return NebulaAdminManager.relocate(server, nebula.id().toString(), argument) > 0 ? ok(actor, "Relocated the headquarters to " + Nebula.Dimension.parse(argument).display() + ".")
                        : fail(actor, "Relocation is disabled, blocked by a war, or that dimension is unavailable.");
            }
            case "guest_add", "guest_remove" -> {
                if (guest == null) return fail(actor, "Choose a player.");
                // Guest changes apply to the whole Nebula rather than to one base.
                if (operation.equals("guest_add")) nebula.headquartersGuests.add(guest.getUUID()); else nebula.headquartersGuests.remove(guest.getUUID());
                nebula.log(System.currentTimeMillis(), actor.getUUID(), operation, name(guest));
                data(server).setDirty();
                return ok(actor, name(guest) + (operation.equals("guest_add") ? " may now enter the headquarters." : " may no longer enter the headquarters."));
            }
            default -> { return fail(actor, "Unknown headquarters operation."); }
        }
    }

    // ---- settings, tag, shared skill

    public static int setting(ServerPlayer actor, String rawKey, String value) {
        Nebula nebula = membership(actor);
        // The key is normalized, so "Primary" and "primary" select the same setting.
        String key = Nebula.normalize(rawKey);
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.SETTINGS)) return fail(actor, "Your role cannot change Nebula settings.");
        boolean founder = actor.getUUID().equals(nebula.founder);
        switch (key) {
            case "description" -> nebula.description = cleanText(value, 160);
            case "emblem" -> nebula.emblem = cleanText(value, 96);
            // An invalid colour keeps the current one because the current value is passed as the
            // fallback.
            case "primary" -> nebula.primaryColor = parseColor(value, nebula.primaryColor);
            case "secondary" -> nebula.secondaryColor = parseColor(value, nebula.secondaryColor);
            case "recruitment" -> nebula.recruitment = Nebula.RecruitmentMode.parse(value);
            case "alignment" -> nebula.alignment = Nebula.Alignment.parse(value);
            case "reserve", "lock", "unlock" -> {
                if (!founder) return fail(actor, "Only the Founder protects the reserve and locks item categories.");
                // A negative reserve is raised to 0.
                if (key.equals("reserve")) { try { nebula.coinReserve = Math.max(0L, Long.parseLong(value.trim())); } catch (NumberFormatException e) { return fail(actor, "Enter a whole number of Coins."); } }
                else if (key.equals("lock")) nebula.lockedCategories.add(value.trim().toLowerCase(Locale.ROOT));
                else nebula.lockedCategories.remove(value.trim().toLowerCase(Locale.ROOT));
            }
            default -> { return fail(actor, "Settings: description, emblem, primary, secondary, recruitment, alignment, reserve, lock, unlock."); }
        }
        // The raw value is logged as typed.
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "setting", key + " = " + value);
        data(actor.getServer()).setDirty();
        return ok(actor, "Updated " + key + ".");
    }

    public static int tag(ServerPlayer actor, boolean visible) {
        Nebula nebula = membership(actor);
        if (nebula == null) return fail(actor, "You do not belong to a Nebula.");
        // The flag is saved before syncing, so syncVisibleTag sees the new choice.
        nebula.member(actor.getUUID()).tagHidden = !visible;
        data(actor.getServer()).setDirty();
        syncVisibleTag(actor);
        return ok(actor, visible ? "Your [" + nebula.shortTag() + "] tag is visible." : "Your Nebula tag is hidden.");
    }

    // The tag lives on a scoreboard team this mod owns; a team from another mod is never replaced.
    public static void syncVisibleTag(ServerPlayer player) {
        Nebula nebula = membership(player);
        Nebula.Member member = nebula == null ? null : nebula.member(player.getUUID());
        Scoreboard board = player.getServer().getScoreboard();
        PlayerTeam current = board.getPlayersTeam(name(player));
        // A player on another mod's team is left there, so the Nebula tag is not shown for them.
        if (current != null && !current.getName().startsWith(TEAM_PREFIX)) return;
        if (member == null || member.tagHidden) { removeManagedNameTag(player); return; }
        // One team per Nebula, named by the prefix and the lower-case tag, so all members share
        // its prefix.
        String teamName = TEAM_PREFIX + nebula.shortTag().toLowerCase(Locale.ROOT);
        PlayerTeam team = board.getPlayerTeam(teamName);
        if (team == null) team = board.addPlayerTeam(teamName);
        // The prefix is set again on every sync.
        team.setPlayerPrefix(Component.literal("[" + nebula.shortTag() + "] ").withStyle(ChatFormatting.LIGHT_PURPLE));
        if (current != team) board.addPlayerToTeam(name(player), team);
    }

    public static void removeManagedNameTag(ServerPlayer player) {
        Scoreboard board = player.getServer().getScoreboard();
        PlayerTeam current = board.getPlayersTeam(name(player));
        // Only teams this code manages are left, so membership in another mod's team survives.
        if (current != null && current.getName().startsWith(TEAM_PREFIX)) board.removePlayerFromTeam(name(player), current);
    }

    public static int sharedSkill(ServerPlayer actor, String rawSkill) {
        Nebula nebula = membership(actor);
        ResourceLocation id = ResourceLocation.tryParse(rawSkill == null ? "" : rawSkill);
        ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        if (nebula == null || !actor.getUUID().equals(nebula.leader)) return fail(actor, "Only the Leader chooses the shared Extra Skill.");
        if (nebula.level < 4) return fail(actor, "The shared Extra Skill unlocks at Level 4.");
        // The choice can only be made once.
        if (!nebula.sharedSkill.isEmpty()) return fail(actor, "Your Nebula already chose " + nebula.sharedSkill + "; the choice is permanent.");
        // Only a Tensura Skill of the EXTRA type that is enabled in the feature config is
        // accepted.
        if (!(skill instanceof Skill tensura) || tensura.getType() != Skill.SkillType.EXTRA || !FeatureConfig.skillEnabled(id)) return fail(actor, "Choose an enabled Extra Skill id.");
        nebula.sharedSkill = id.toString();
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "shared_skill", nebula.sharedSkill);
        data(actor.getServer()).setDirty();
        forOnlineMembers(actor.getServer(), nebula, player -> grantSharedSkill(player, nebula));
        broadcast(nebula, actor.getServer(), Component.literal("Shared Extra Skill chosen: " + nebula.sharedSkill + ".").withStyle(ChatFormatting.GOLD));
        return 1;
    }

    private static void grantSharedSkill(ServerPlayer player, Nebula nebula) {
        ResourceLocation id = ResourceLocation.tryParse(nebula.sharedSkill);
        ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        CompoundTag persisted = persisted(player);
        // Nothing is granted when the skill is already recorded as granted or when the player
        // already has it from elsewhere; not recording the latter keeps removeSharedExtraSkill
        // from taking away a skill the Nebula did not grant.
        if (skill == null || nebula.sharedSkill.equals(persisted.getString(PD_SHARED_SKILL)) || SkillAPI.getSkillsFrom(player).getSkill(id).isPresent()) return;
        if (SkillAPI.getSkillsFrom(player).learnSkill(skill.createDefaultInstance(), Component.literal("Nebula shared Extra Skill"))) {
            // The marker is written only when learning succeeds.
            persisted.putString(PD_SHARED_SKILL, nebula.sharedSkill);
            savePersisted(player, persisted);
        }
    }

    // Removes the shared Extra Skill only when this Nebula granted it.
    public static void removeSharedExtraSkill(ServerPlayer player, Nebula nebula) {
        CompoundTag persisted = persisted(player);
        String granted = persisted.getString(PD_SHARED_SKILL);
        // With a null Nebula, any recorded grant is removed; otherwise only a grant that matches
        // this Nebula's skill is removed.
        if (granted.isEmpty() || nebula != null && !granted.equals(nebula.sharedSkill)) return;
        ResourceLocation id = ResourceLocation.tryParse(granted);
        if (id != null) SkillAPI.getSkillsFrom(player).forgetSkill(id);
        persisted.remove(PD_SHARED_SKILL);
        savePersisted(player, persisted);
    }

    // ---- authorities

    public static int authority(ServerPlayer actor, String rawName) {
        Nebula nebula = membership(actor);
        String authority = Nebula.normalize(rawName);
        MinecraftServer server = actor.getServer();
        long now = System.currentTimeMillis();
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.AUTHORITIES)) return fail(actor, "Your role cannot use Nebula Authorities.");
        if (!AUTHORITIES.contains(authority)) return fail(actor, "Authorities: " + String.join(", ", AUTHORITIES) + ".");
        // The checks run in order, so an unknown name, an Assemble below level 3, an active
        // cooldown or an ineligible Last Stand fail before anything is charged.
        if (authority.equals("assemble") && nebula.level < 3) return fail(actor, "Assemble unlocks at Level 3.");
        // The remaining time is rounded up by adding one whole minute, so 90 seconds left reads as
        // 2 minutes.
        if (now < nebula.authorityCooldownUntil) return fail(actor, "Nebula Authorities recover in " + ((nebula.authorityCooldownUntil - now) / 60_000L + 1) + " minute(s).");
        if (authority.equals("last_stand") && !NebulaWarManager.lastStandEligible(actor, nebula)) return fail(actor, "Last Stand needs an active war whose shared lives are nearly exhausted.");
        boolean treasury = authority.equals("emergency_treasury");
        // Emergency Treasury is paid from treasury Coins and every other Authority from Story
        // Authority.
        long cost = treasury ? NebulaConfig.emergencyTreasuryCoins() : NebulaConfig.authorityCost();
        if ((treasury ? nebula.coins : nebula.storyAuthority) < cost) return fail(actor, "This Authority needs " + cost + (treasury ? " treasury Coins." : " Story Authority."));
        if (treasury) nebula.coins -= cost; else nebula.storyAuthority -= cost;
        // The cooldown is shared by all Authorities.
        nebula.authorityCooldownUntil = now + NebulaConfig.authorityCooldownMinutes() * 60_000L;
        Consumer<ServerPlayer> effect = switch (authority) {
            // Every online member except the caller receives a 60-second Assemble request that
            // assembleAccept can use.
            case "assemble" -> p -> { if (p != actor) { ASSEMBLE.put(p.getUUID(), new Assemble(actor.getUUID(), now + 60_000L));
                p.sendSystemMessage(Component.literal(name(actor) + " calls an Assemble. Accept within 60 seconds with /jeremistensura nebula assemble accept.").withStyle(ChatFormatting.AQUA)); } };
            // Effect durations are in ticks and amplifiers start at 0, so 1200 ticks is one minute
            // at level I.
            case "shared_resolve" -> p -> p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 1200, 0));
            case "emergency_treasury" -> p -> { p.heal(p.getMaxHealth()); p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 600, 1)); };
            case "story_resonance" -> p -> p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 1200, 0));
            case "call" -> p -> p.sendSystemMessage(Component.literal(name(actor) + " calls the Nebula at " + actor.blockPosition().getX() + ", " + actor.blockPosition().getY() + ", "
                    + actor.blockPosition().getZ() + " in " + actor.level().dimension().location() + ".").withStyle(ChatFormatting.GOLD));
            // The default branch is last_stand, which only affects members currently in a war: 30
            // seconds of Resistance II and Strength II.
            default -> p -> { if (NebulaWarManager.activeForPlayer(p) != null) { p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 600, 1)); p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 600, 1)); } };
        };
        // The effect runs for each online member, including the actor.
        forOnlineMembers(server, nebula, effect);
        nebula.log(now, actor.getUUID(), "authority", authority);
        recordTaskEvent(server, nebula, NebulaTasks.Event.AUTHORITY, 1);
        data(server).setDirty();
        return ok(actor, "Used the Authority " + authority.replace('_', ' ') + ".");
    }

    public static int assembleAccept(ServerPlayer player) {
        // The request is removed before it is checked, so an expired request is also cleared by
        // this call.
        Assemble request = ASSEMBLE.remove(player.getUUID());
        // An expired request or an offline caller counts as no request.
        ServerPlayer caller = request == null || request.expires() < System.currentTimeMillis() ? null : player.getServer().getPlayerList().getPlayer(request.caller());
        if (caller == null) return fail(player, "There is no Assemble request to accept.");
        if (NeoForge.EVENT_BUS.post(new EntityTeleportEvent(player, caller.getX(), caller.getY(), caller.getZ())).isCanceled()) return 0;
        player.teleportTo(caller.serverLevel(), caller.getX(), caller.getY(), caller.getZ(), player.getYRot(), player.getXRot());
        return ok(player, "You answered the Assemble of " + name(caller) + ".");
    }

    // ---- chat and announcements

    public static int chat(ServerPlayer actor, String channel, String rawMessage) {
        Nebula nebula = membership(actor);
        String message = cleanText(rawMessage, 256);
        if (nebula == null) return fail(actor, "You do not belong to a Nebula.");
        if (nebula.member(actor.getUUID()).muted) return fail(actor, "You are muted in Nebula chat.");
        MinecraftServer server = actor.getServer();
        // The actor's own Nebula is always in the audience.
        List<Nebula> audience = new ArrayList<>(List.of(nebula));
        ChatFormatting color = ChatFormatting.LIGHT_PURPLE;
        if (channel.equals("alliance")) {
            // Alliance chat adds every allied Nebula that still exists; relations to deleted
            // Nebulas are skipped.
            nebula.diplomacy.forEach((id, state) -> { if (state == Nebula.DiplomacyState.ALLIED && data(server).byId(id) != null) audience.add(data(server).byId(id)); });
            color = ChatFormatting.AQUA;
        } else if (channel.equals("officer")) {
            if (!nebula.hasPermission(actor.getUUID(), Nebula.Permission.OFFICER_CHAT)) return fail(actor, "Your role cannot use Officer chat.");
            color = ChatFormatting.GOLD;
        }
        Component line = Component.literal("[" + nebula.shortTag() + " " + channel + "] " + name(actor) + ": " + message).withStyle(color);
        for (Nebula target : audience) forOnlineMembers(server, target, p -> {
            // Officer lines go only to receivers whose own role grants officer chat, so on the
            // officer channel the audience is only the actor's Nebula.
            if (!channel.equals("officer") || target.hasPermission(p.getUUID(), Nebula.Permission.OFFICER_CHAT)) p.sendSystemMessage(line);
        });
        // The chat line is written to the server log only when private chat logging is enabled in
        // the config.
        if (NebulaConfig.logPrivateChat()) LOGGER.info(line.getString());
        return 1;
    }

    public static int announce(ServerPlayer actor, String rawMessage) {
        Nebula nebula = membership(actor);
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.ANNOUNCE)) return fail(actor, "Your role cannot make announcements.");
        String message = cleanText(rawMessage, 256);
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "announcement", message);
        data(actor.getServer()).setDirty();
        broadcast(nebula, actor.getServer(), Component.literal("[" + nebula.shortTag() + " Announcement] " + message).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        return 1;
    }

    // ---- information

    public static int info(ServerPlayer actor, String rawNebula) {
        Nebula nebula = rawNebula == null ? membership(actor) : find(actor.getServer(), rawNebula);
        // Hidden Nebulas are shown only to their own members and to players with permission level
        // 2 or higher.
        if (nebula == null || nebula.recruitment == Nebula.RecruitmentMode.HIDDEN && nebula != membership(actor) && !actor.hasPermissions(2)) return fail(actor, "No such Nebula.");
        summary(actor.getServer(), nebula).forEach(line -> actor.sendSystemMessage(Component.literal(line).withStyle(ChatFormatting.LIGHT_PURPLE)));
        return 1;
    }

    public static List<String> summary(MinecraftServer server, Nebula nebula) {
        // The leader may be missing from the member map, in which case the summary shows "?".
        Nebula.Member leader = nebula.member(nebula.leader);
        List<String> lines = new ArrayList<>();
        lines.add(nebula.name() + " [" + nebula.shortTag() + "] - Level " + nebula.level + ", " + nebula.prestige + " Prestige");
        if (!nebula.description.isEmpty()) lines.add(nebula.description);
        lines.add("Leader: " + (leader == null ? "?" : leader.name) + " - Members " + nebula.members.size() + "/" + nebula.memberLimit()
                + " - " + nebula.recruitment.name().toLowerCase(Locale.ROOT) + " - " + nebula.alignment.name().toLowerCase(Locale.ROOT).replace('_', ' '));
        lines.add("Treasury: " + nebula.coins + " Coins, " + Math.round(nebula.treasuryEp) + " EP, " + Math.round(nebula.treasuryMp) + " MP, " + nebula.treasuryProbability
                + " Probability, " + nebula.storyAuthority + " Story Authority, " + nebula.items.size() + " item stack(s), " + nebula.fragments.values().stream().mapToInt(Integer::intValue).sum() + " fragment(s)");
        nebula.headquarters.forEach((dimension, hq) -> lines.add("Base: " + dimension.display() + " at " + hq.x + ", " + hq.y + ", " + hq.z));
        lines.add("Stories: " + nebula.unlockedStories.size() + " unlocked, equipped " + (nebula.equippedStories.isEmpty() ? "none" : String.join(", ", nebula.equippedStories))
                + (nebula.sharedSkill.isEmpty() ? "" : " - shared Extra Skill " + nebula.sharedSkill));
        lines.add("Wars: " + nebula.warVictories + " won, " + nebula.warDefeats + " lost");
        return lines;
    }

    // ---- Nebula Scenarios

    public static int hostScenario(ServerPlayer actor, String type, String difficulty, String reward) {
        Nebula nebula = membership(actor);
        MinecraftServer server = actor.getServer();
        if (!FeatureConfig.nebulaScenariosEnabled()) return fail(actor, "Nebula Scenarios are disabled on this server.");
        if (nebula == null || !nebula.hasPermission(actor.getUUID(), Nebula.Permission.SCENARIOS)) return fail(actor, "Your role cannot host Nebula Scenarios.");
        // Scenarios unlock at level 3.
        if (nebula.level < 3) return fail(actor, "Nebula Scenarios unlock at Level 3.");
        // Only one scenario per Nebula may be recruiting or running at a time.
        if (data(server).activeScenario(nebula.id()).isPresent()) return fail(actor, "Your Nebula already runs a scenario.");
        NebulaScenario.Type kind = NebulaScenario.Type.parse(type);
        // Versus types need at least two participants so there are opposing sides; others start
        // with one.
        boolean versus = kind == NebulaScenario.Type.RIVALRY || kind == NebulaScenario.Type.INTERNAL_TRIAL;
        NebulaScenario scenario = new NebulaScenario(UUID.randomUUID(), nebula.id(), actor.getUUID(), kind, NebulaScenario.Difficulty.parse(difficulty),
                versus ? 2 : 1, nebula.memberLimit(), 0L, NebulaScenario.RewardMode.parse(reward), false, "", server.overworld().getGameTime());
        // The host joins as the first participant and is assigned a team.
        scenario.participants.add(actor.getUUID());
        scenario.team(actor.getUUID());
        data(server).addScenario(scenario);
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "scenario_hosted", kind.display() + " " + scenario.difficulty().display());
        broadcast(nebula, server, Component.literal("[Nebula Scenario] " + name(actor) + " is recruiting for " + kind.display() + " (" + scenario.difficulty().display()
                + "). Join within 60 seconds with /jeremistensura nebula scenario join.").withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    // join, leave, cancel, team <structure>, reward <mode>, recipient <member>
    public static int scenario(ServerPlayer actor, String operation, String value) {
        Nebula nebula = membership(actor);
        MinecraftServer server = actor.getServer();
        NebulaScenario scenario = nebula == null ? null : data(server).activeScenario(nebula.id()).orElse(null);
        if (scenario == null) return fail(actor, "Your Nebula has no recruiting or active scenario.");
        boolean recruiting = scenario.state == NebulaScenario.State.RECRUITING;
        // Both the scenario's host and the Nebula leader count as host for cancelling and
        // configuring.
        boolean host = actor.getUUID().equals(scenario.host) || actor.getUUID().equals(nebula.leader);
        switch (operation) {
            case "join" -> {
                // Joining needs a recruiting scenario with room below its maximum.
                if (!recruiting || scenario.participants.size() >= scenario.maximumMembers) return fail(actor, "The scenario is no longer recruiting.");
                scenario.participants.add(actor.getUUID()); scenario.team(actor.getUUID());
            }
            case "leave" -> {
                if (!recruiting) return fail(actor, "You cannot leave once the scenario began.");
                scenario.removeParticipant(actor.getUUID());
            }
            case "cancel" -> {
                if (!recruiting || !host) return fail(actor, "Only the host cancels a recruiting scenario.");
                scenario.state = NebulaScenario.State.CANCELLED;
            }
            case "team", "reward", "recipient" -> {
                if (!recruiting || !host) return fail(actor, "Only the host configures a recruiting scenario.");
                // A new team structure reassigns everyone who has already joined.
                if (operation.equals("team")) { scenario.teamStructure = NebulaScenario.TeamStructure.parse(value); scenario.reassignTeams(); }
                else if (operation.equals("reward")) scenario.rewardMode = NebulaScenario.RewardMode.parse(value);
                else { Nebula.Member member = memberByName(nebula, value); if (member == null) return fail(actor, "Choose a member."); scenario.selectedRecipient = member.playerId; }
            }
            default -> { return fail(actor, "Unknown scenario operation."); }
        }
        data(server).setDirty();
        return ok(actor, "Scenario " + operation + " done.");
    }

    private static void tickScenarios(MinecraftServer server) {
        // Scenario timing uses overworld game time, so it pauses with the server instead of
        // following the wall clock.
        long time = server.overworld().getGameTime();
        for (NebulaScenario scenario : data(server).scenarios()) {
            Nebula nebula = data(server).byId(scenario.nebulaId());
            if (nebula == null) continue;
            // Recruitment ends once game time reaches the start time; below the minimum
            // participant count the scenario is cancelled.
            if (scenario.state == NebulaScenario.State.RECRUITING && time >= scenario.startsGameTime) {
                if (scenario.participants.size() < scenario.minimumMembers) {
                    scenario.state = NebulaScenario.State.CANCELLED;
                    broadcast(nebula, server, Component.literal("[Nebula Scenario] Not enough participants joined; the scenario was cancelled.").withStyle(ChatFormatting.GRAY));
                } else {
                    // The run starts now and lasts the difficulty's duration in ticks.
                    scenario.state = NebulaScenario.State.ACTIVE; scenario.startsGameTime = time; scenario.endsGameTime = time + scenario.difficulty().durationTicks;
                    broadcast(nebula, server, Component.literal("[Nebula Scenario] " + scenario.type().display() + " begins for " + scenario.participants.size() + " participant(s).").withStyle(ChatFormatting.LIGHT_PURPLE));
                }
                data(server).setDirty();
            } else if (scenario.state == NebulaScenario.State.ACTIVE) {
                boolean timed = scenario.type() == NebulaScenario.Type.DEFENSE || scenario.type() == NebulaScenario.Type.SURVIVAL || scenario.type() == NebulaScenario.Type.ESCORT;
                for (UUID id : scenario.participants) {
                    ServerPlayer player = server.getPlayerList().getPlayer(id);
                    if (player == null || !player.isAlive()) continue;
                    // This runs once a second, so 20 ticks are credited for each online, living
                    // participant.
                    scenario.contribution(id).survivalTicks += 20;
                    boolean home = atHome(player, nebula);
                    if (home) scenario.contribution(id).structureDefenseTicks += 20;
                    // Conquest progresses by one per participant standing on the Nebula's own plot
                    // each second.
                    if (scenario.type() == NebulaScenario.Type.CONQUEST && home) { scenario.progress += 1; scenario.contribution(id).control++; }
                }
                // Defense, Survival and Escort gain one per second while any participant is
                // online.
                if (timed && scenario.participants.stream().anyMatch(id -> server.getPlayerList().getPlayer(id) != null)) scenario.progress += 1;
                // Success is tested before the deadline, so reaching the target on the last tick
                // still completes.
                if (scenario.progress >= scenario.target) finishScenario(server, nebula, scenario, true);
                else if (time >= scenario.endsGameTime) finishScenario(server, nebula, scenario, false);
            }
        }
    }

    private static void finishScenario(MinecraftServer server, Nebula nebula, NebulaScenario scenario, boolean success) {
        scenario.state = success ? NebulaScenario.State.COMPLETED : NebulaScenario.State.FAILED;
        nebula.log(System.currentTimeMillis(), scenario.host, success ? "scenario_completed" : "scenario_failed", scenario.type().display());
        data(server).setDirty();
        if (!success) { broadcast(nebula, server, Component.literal("[Nebula Scenario] " + scenario.type().display() + " failed.").withStyle(ChatFormatting.RED)); return; }
        // A copy of the participants fixes the list used for the whole payout.
        List<UUID> players = List.copyOf(scenario.participants);
        long pool = scenario.difficulty().coinPool;
        Map<UUID, Long> shares = new LinkedHashMap<>();
        switch (scenario.rewardMode) {
            // Equal shares use integer division, so 1000 Coins among 3 players pays 333 each and
            // one Coin is not paid.
            case EQUAL -> players.forEach(id -> shares.put(id, pool / players.size()));
            // The selected recipient is paid only if they took part; otherwise the host receives
            // the whole pool.
            case LEADER_SELECTED -> shares.put(scenario.selectedRecipient != null && players.contains(scenario.selectedRecipient) ? scenario.selectedRecipient : scenario.host, pool);
            // The treasury takes the floor of half and the rest is split by contribution, so a
            // pool of 1001 puts 500 in the treasury and splits 501.
            case TREASURY_FIRST -> { nebula.coins = safeAdd(nebula.coins, pool / 2); byContribution(scenario, players, pool - pool / 2, shares); }
            // Half the pool goes to the treasury, and each player also gets an equal share of the
            // full pool.
            case PERSONAL_PLUS_NEBULA -> { nebula.coins = safeAdd(nebula.coins, pool / 2); players.forEach(id -> shares.put(id, pool / players.size())); }
            default -> byContribution(scenario, players, pool, shares);
        }
        // Equipped Story coin bonuses scale each player's share but not the treasury part.
        double bonus = 1D + storyBonus(nebula, NebulaStories.Template::coinBonus);
        shares.forEach((id, share) -> pay(server, nebula, id, Math.round(share * bonus)));
        // Prestige is 1000 per difficulty power through the capped path.
        addPrestige(server, nebula, 1_000L * scenario.difficulty().power, true, "Nebula Scenario");
        recordTaskEvent(server, nebula, NebulaTasks.Event.SCENARIO, 1);
        recordTaskEvent(server, nebula, NebulaTasks.Event.OBJECTIVE, 1);
        recordStoryTrigger(server, nebula, NebulaStories.Trigger.SCENARIOS, 1);
        broadcast(nebula, server, Component.literal("[Nebula Scenario] " + scenario.type().display() + " cleared! " + pool + " Coins were shared ("
                + scenario.rewardMode.name().toLowerCase(Locale.ROOT).replace('_', ' ') + ").").withStyle(ChatFormatting.GOLD));
    }

    private static void byContribution(NebulaScenario scenario, List<UUID> players, long pool, Map<UUID, Long> shares) {
        // Shares are proportional to contribution scores. With a pool of 900 and scores 2 and 1,
        // the players get 600 and 300. Dividing by at least 1 avoids division by zero, so when all
        // scores are 0 everyone gets 0.
        double total = players.stream().mapToDouble(id -> scenario.contribution(id).score()).sum();
        players.forEach(id -> shares.put(id, (long) Math.floor(pool * scenario.contribution(id).score() / Math.max(1D, total))));
    }

    private static void pay(MinecraftServer server, Nebula nebula, UUID id, long coins) {
        ServerPlayer online = server.getPlayerList().getPlayer(id);
        Nebula.Member member = nebula.member(id);
        // Offline members get the Coins queued for their next login; a participant who is no
        // longer a member gets nothing.
        if (online != null) CoinManager.add(online, coins);
        else if (member != null) member.pendingCoinRewards = safeAdd(member.pendingCoinRewards, coins);
    }

    private static boolean atHome(ServerPlayer player, Nebula nebula) {
        // True only when the player stands on a protected plot owned by this Nebula.
        return NebulaProtectionManager.plotAt(player.level(), player.blockPosition()) instanceof NebulaProtectionManager.ProtectedPlot plot && plot.nebula().equals(nebula.id());
    }

    private static NebulaScenario activeScenarioOf(ServerPlayer player) {
        Nebula nebula = membership(player);
        NebulaScenario scenario = nebula == null ? null : data(player.getServer()).activeScenario(nebula.id()).orElse(null);
        // Only an active scenario counts, and only for its participants, so recruiting scenarios
        // collect no contribution.
        return scenario != null && scenario.state == NebulaScenario.State.ACTIVE && scenario.participants.contains(player.getUUID()) ? scenario : null;
    }

    // ---- game-event hooks (called by the events class)

    /** ServerTickEvent.Post: once a second runs wars and scenarios and counts headquarters time and travel. */
    public static void tick(MinecraftServer server) {
        // Runs once every 20 ticks, about once a second, and does nothing while Nebulas are
        // disabled.
        if (server.getTickCount() % 20 != 0 || !FeatureConfig.nebulasEnabled()) return;
        NebulaWarManager.tick(server);
        tickScenarios(server);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Nebula nebula = membership(player);
            // Positions are stored for every player, members or not, so a player who joins a
            // Nebula already has a previous position.
            Vec3 last = LAST_POSITION.put(player.getUUID(), player.position());
            if (nebula == null) continue;
            if (atHome(player, nebula)) recordTaskEvent(server, nebula, NebulaTasks.Event.HEADQUARTERS_TIME, 1);
            // Only horizontal distance is measured.
            double moved = last == null ? 0D : Math.hypot(player.getX() - last.x, player.getZ() - last.z);
            // Moves of 0.5 blocks or less and of 40 or more are ignored, leaving out standing
            // still and teleports; walking 3 blocks in the second adds 3 to DISTANCE.
            if (moved > 0.5D && moved < 40D) recordTaskEvent(server, nebula, NebulaTasks.Event.DISTANCE, moved);
        }
    }

    /** PlayerLoggedInEvent (also after an admin add; idempotent). */
    public static void onLogin(ServerPlayer player) {
        Nebula nebula = membership(player);
        // The tag is synced before the membership check so a player who has left has their managed
        // tag removed.
        syncVisibleTag(player);
        String granted = persisted(player).getString(PD_SHARED_SKILL);
        // A recorded skill that no longer matches the current Nebula's choice is removed; passing
        // null removes whatever was recorded.
        if (!granted.isEmpty() && (nebula == null || !granted.equals(nebula.sharedSkill))) removeSharedExtraSkill(player, null);
        if (nebula == null) return;
        Nebula.Member member = nebula.member(player.getUUID());
        // The stored name is refreshed so name lookups and applicant messages follow name changes.
        member.name = name(player);
        // Queued scenario Coins are paid once and the queue is set back to 0.
        if (member.pendingCoinRewards > 0) {
            CoinManager.add(player, member.pendingCoinRewards);
            player.sendSystemMessage(Component.literal("Received " + member.pendingCoinRewards + " Coins from Nebula rewards earned while offline.").withStyle(ChatFormatting.GOLD));
            member.pendingCoinRewards = 0;
        }
        if (!nebula.sharedSkill.isEmpty()) grantSharedSkill(player, nebula);
        CompoundTag persisted = persisted(player);
        // MEMBER_LOGIN counts each player at most once per UTC day index.
        if (persisted.getLong(PD_LOGIN_DAY) != today()) {
            persisted.putLong(PD_LOGIN_DAY, today());
            savePersisted(player, persisted);
            recordTaskEvent(player.getServer(), nebula, NebulaTasks.Event.MEMBER_LOGIN, 1);
        }
        data(player.getServer()).setDirty();
    }

    /** PlayerLoggedOutEvent. */
    public static void onLogout(ServerPlayer player) { LAST_POSITION.remove(player.getUUID()); ASSEMBLE.remove(player.getUUID()); }

    /** PlayerEvent.Clone: carries the war re-entry state and the Nebula markers to the new player. */
    public static void onClone(ServerPlayer original, ServerPlayer clone) {
        // Without copying, these markers would be lost when the player entity is replaced, for
        // example on respawn.
        CompoundTag from = persisted(original), to = persisted(clone);
        NebulaWarManager.copyPlayerData(from, to);
        // Only keys present on the original are copied, so absent markers stay absent.
        for (String key : List.of(PD_SHARED_SKILL, PD_DESERTER_UNTIL, PD_SCENARIOS, PD_LOGIN_DAY)) if (from.contains(key)) to.put(key, from.get(key).copy());
        savePersisted(clone, to);
    }

    /** A completed personal, Sponsor or World Scenario (counts toward founding and the member's Nebula tasks). */
    public static void onScenarioCompleted(ServerPlayer player) {
        CompoundTag persisted = persisted(player);
        // The personal counter is stored even without a Nebula, because founderChecks reads it.
        persisted.putInt(PD_SCENARIOS, persisted.getInt(PD_SCENARIOS) + 1);
        savePersisted(player, persisted);
        Nebula nebula = membership(player);
        if (nebula == null) return;
        recordTaskEvent(player.getServer(), nebula, NebulaTasks.Event.SCENARIO, 1);
        recordStoryTrigger(player.getServer(), nebula, NebulaStories.Trigger.SCENARIOS, 1);
        // Each completed scenario gives 500 capped Prestige.
        addPrestige(player.getServer(), nebula, 500L, true, "member scenario");
    }

    /** A player Story completed. */
    public static void onStoryCompleted(ServerPlayer player) {
        Nebula nebula = membership(player);
        if (nebula == null) return;
        recordTaskEvent(player.getServer(), nebula, NebulaTasks.Event.STORY, 1);
        recordStoryTrigger(player.getServer(), nebula, NebulaStories.Trigger.PLAYER_STORIES, 1);
        NebulaScenario scenario = activeScenarioOf(player);
        // Story scenarios progress by one per completed Story of a participant.
        if (scenario != null && scenario.type() == NebulaScenario.Type.STORY) { scenario.progress += 1; scenario.contribution(player.getUUID()).objectives++; }
    }

    /** LivingDeathEvent (actual death) with a player killer. */
    public static void onKill(ServerPlayer killer, LivingEntity victim) {
        Nebula nebula = membership(killer);
        // Killing a member of one's own Nebula earns nothing.
        if (nebula == null || victim instanceof ServerPlayer other && membership(other) == nebula) return;
        // Any non-player victim with a maximum health of at least 150 counts as a boss; players
        // never do.
        boolean boss = !(victim instanceof ServerPlayer) && victim.getMaxHealth() >= 150F;
        recordTaskEvent(killer.getServer(), nebula, boss ? NebulaTasks.Event.BOSS_KILL : NebulaTasks.Event.KILL, 1);
        // Boss kills also add to the BOSS_KILLS Story trigger and give 250 capped Prestige.
        if (boss) { recordStoryTrigger(killer.getServer(), nebula, NebulaStories.Trigger.BOSS_KILLS, 1); addPrestige(killer.getServer(), nebula, 250L, true, "boss kill"); }
        NebulaScenario scenario = activeScenarioOf(killer);
        if (scenario == null) return;
        scenario.contribution(killer.getUUID()).kills++;
        // Only Hunt scenarios use kills as progress; other types record them as contribution.
        if (scenario.type() == NebulaScenario.Type.HUNT) scenario.progress += 1;
    }

    /** After damage a player dealt; friendly-team damage never earns scenario contribution. */
    public static void onDamage(ServerPlayer attacker, LivingEntity target, double amount) {
        Nebula nebula = membership(attacker);
        if (nebula == null || amount <= 0D) return;
        NebulaScenario scenario = activeScenarioOf(attacker);
        boolean versus = scenario != null && (scenario.type() == NebulaScenario.Type.RIVALRY || scenario.type() == NebulaScenario.Type.INTERNAL_TRIAL);
        if (target instanceof ServerPlayer victim) {
            // Damage to a player counts only when both are in the same active scenario on
            // different teams, and it never feeds the DAMAGE task.
            if (scenario == null || !scenario.participants.contains(victim.getUUID()) || scenario.team(victim.getUUID()) == scenario.team(attacker.getUUID())) return;
            scenario.contribution(attacker.getUUID()).damage += amount;
            // In versus scenarios damage to opponents is the progress measure itself.
            if (versus) scenario.progress += amount;
            return;
        }
        recordTaskEvent(attacker.getServer(), nebula, NebulaTasks.Event.DAMAGE, amount);
        // In versus scenarios damage to non-players feeds the task but not the scenario
        // contribution.
        if (scenario != null && !versus) scenario.contribution(attacker.getUUID()).damage += amount;
    }

    /** LivingHealEvent for a player. */
    public static void onHeal(ServerPlayer player, double amount) {
        Nebula nebula = membership(player);
        if (nebula == null || amount <= 0D) return;
        recordTaskEvent(player.getServer(), nebula, NebulaTasks.Event.HEALING, amount);
        NebulaScenario scenario = activeScenarioOf(player);
        // Healing adds to scenario contribution for any active scenario type.
        if (scenario != null) scenario.contribution(player.getUUID()).healing += amount;
    }

    /** Damage a player prevented or endured (absorption, resistance, blocking). */
    public static void onDamagePrevented(ServerPlayer player, double amount) {
        Nebula nebula = membership(player);
        if (nebula == null || amount <= 0D) return;
        recordTaskEvent(player.getServer(), nebula, NebulaTasks.Event.DAMAGE_PREVENTED, amount);
        NebulaScenario scenario = activeScenarioOf(player);
        // Prevented damage counts toward the task and toward scenario contribution.
        if (scenario != null) scenario.contribution(player.getUUID()).prevented += amount;
    }

    /** A combat revive or fatal-damage survival (the cancelled-death path). */
    public static void onRevive(ServerPlayer player) {
        Nebula nebula = membership(player);
        if (nebula == null) return;
        recordTaskEvent(player.getServer(), nebula, NebulaTasks.Event.REVIVE, 1);
        NebulaScenario scenario = activeScenarioOf(player);
        // Each revive adds one to the player's revive count in an active scenario.
        if (scenario != null) scenario.contribution(player.getUUID()).revives++;
    }

    /** LivingIncomingDamageEvent: equipped Nebula Stories raise a member's damage and lower damage a member takes. */
    public static float modifyDamage(LivingEntity attacker, LivingEntity target, float amount) {
        // Non-player attackers and targets, and players without a Nebula, get a bonus of 0.
        double bonus = attacker instanceof ServerPlayer player ? storyBonus(membership(player), NebulaStories.Template::damageBonus) : 0D;
        double reduction = target instanceof ServerPlayer player ? storyBonus(membership(player), NebulaStories.Template::damageReduction) : 0D;
        // The reduction is limited so that damage never drops below half. With 10 damage, a 0.2
        // bonus and a 0.7 reduction, 10 × 1.2 × 0.5 gives 6.
        return (float) (amount * (1D + bonus) * Math.max(0.5D, 1D - reduction));
    }
}
