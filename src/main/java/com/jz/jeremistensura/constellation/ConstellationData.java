/*
 * Keeps a player's Constellation state in one NBT compound nested inside the player's persistent
 * data, and gives typed getters and setters over it. Each mutator reads the compound, changes it
 * and writes it back through save. Spending Probability is scaled by the Story cost multiplier and
 * reported as a Story event. Quest results and rewarded EP also add Faith, which feeds the title
 * rules that evaluateTitles checks. The Incarnation roster is checked against each online
 * Incarnation's own compound, chosen reports an Incarnation only while it is still in that roster,
 * and savedData reads the same compound for an offline player from the world's playerdata file.
 */
package com.jz.jeremistensura.constellation;

import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.skill.DivineBlessingSkill;
import com.jz.jeremistensura.story.StoryEffectManager;
import com.jz.jeremistensura.story.StoryEventContext;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/** The per-player Constellation compound (PlayerPersisted/JeremisConstellation): probability, faith, roster, titles and contract. */
public final class ConstellationData {
    /**
     * The constellation compound sits under PLAYER_PERSISTED and then KEY, so data, save and
     * savedData must all follow this same two-step path.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted", KEY = "JeremisConstellation";
    /** On an Incarnation: the UUID of its permanent player Sponsor. */
    public static final String CONTRACT_SPONSOR = "JeremisContractSponsor";
    private static final String PROBABILITY = "JeremisProbability", FAITH = "JeremisFaith", INCARNATIONS = "JeremisIncarnations",
            CHOSEN = "JeremisChosen", FREE_DAY = "JeremisChosenFreeDay", COMPLETED = "JeremisQuestsCompleted", FAILED = "JeremisQuestsFailed",
            REWARDED = "JeremisRewardedEp", TITLES = "JeremisTitles", TITLE = "JeremisDisplayedTitle";
    // Sponsor titles and the stat each one needs.
    private static final Map<String, java.util.function.Predicate<ServerPlayer>> TITLE_RULES = new LinkedHashMap<>();

    static {
        // The LinkedHashMap keeps insertion order, so evaluateTitles tests, grants and announces
        // titles in the order they are put here.
        TITLE_RULES.put("Fledgling Constellation", p -> RegressorCommand.constellationGrade(p) >= 1);
        TITLE_RULES.put("Teller of Tales", p -> RegressorCommand.constellationGrade(p) >= 2);
        TITLE_RULES.put("Myth Bearer", p -> RegressorCommand.constellationGrade(p) >= 3);
        TITLE_RULES.put("Patron of Incarnations", p -> incarnations(p).size() >= 3);
        TITLE_RULES.put("Scenario Writer", p -> completedQuests(p) >= 10);
        // Reads the raw rewarded-EP total; reaching 1,000,000 EP through recordRewardedEp has also
        // added 100 Faith on the way.
        TITLE_RULES.put("Generous Star", p -> data(p).getDouble(REWARDED) >= 1_000_000D);
        TITLE_RULES.put("Object of Faith", p -> faith(p) >= 1_000D);
    }

    private ConstellationData() {}

    public static CompoundTag data(ServerPlayer player) {
        // getCompound gives a fresh empty compound when a key is missing, and that compound is not
        // attached to the player, so changes to it are lost unless they go through save.
        return player.getPersistentData().getCompound(PLAYER_PERSISTED).getCompound(KEY);
    }

    public static void save(ServerPlayer player, CompoundTag data) {
        // save puts both levels back because PLAYER_PERSISTED may not exist yet, in which case the
        // compound read here is a detached empty one.
        CompoundTag persisted = player.getPersistentData().getCompound(PLAYER_PERSISTED);
        persisted.put(KEY, data);
        player.getPersistentData().put(PLAYER_PERSISTED, persisted);
    }

    /** The compound of a player who is offline, as it was saved to the world's playerdata when they left. */
    public static CompoundTag savedData(MinecraftServer server, UUID id) {
        // The playerdata file is named after the player's UUID followed by ".dat".
        Path file = server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(id + ".dat");
        try {
            // A missing file gives an empty compound; otherwise the compressed NBT is read with no
            // size limit and walked down NeoForgeData, PLAYER_PERSISTED and KEY.
            return !Files.exists(file) ? new CompoundTag() : NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap())
                    .getCompound("NeoForgeData").getCompound(PLAYER_PERSISTED).getCompound(KEY);
        } catch (IOException e) {
            // A failed read also gives an empty compound, so callers see the same zero values as
            // for a player with no constellation data.
            return new CompoundTag();
        }
    }

    private static void put(ServerPlayer player, String key, double value) {
        CompoundTag data = data(player);
        data.putDouble(key, value);
        save(player, data);
    }

    public static double probability(ServerPlayer player) { return data(player).getDouble(PROBABILITY); }

    /**
     * Clamped at zero, so no write through this method stores a negative Probability.
     */
    public static void setProbability(ServerPlayer player, double value) { put(player, PROBABILITY, Math.max(0D, value)); }

    /** Adds Probability; spending is scaled by the player's Story cost multiplier and reported to the Story system. */
    public static void addProbability(ServerPlayer player, double amount) {
        // Gains are added unscaled and raise no event. For a spend, the cost is -amount times the
        // multiplier, capped at current Probability: with 100 held, amount -50 and multiplier 1.5,
        // 75 is spent and 25 is left; with multiplier 3 the 150 is capped at 100.
        if (amount >= 0D) { addProbabilityRaw(player, amount); return; }
        double spent = Math.min(probability(player), -amount * StoryEffectManager.probabilityCostMultiplier(player));
        addProbabilityRaw(player, -spent);
        if (spent > 0D) StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.PROBABILITY_SPENT, player).value(spent).build());
    }

    /**
     * Skips the multiplier and the Story event; because setProbability clamps, a large negative
     * amount leaves 0.
     */
    public static void addProbabilityRaw(ServerPlayer player, double amount) { setProbability(player, probability(player) + amount); }

    public static double faith(ServerPlayer player) { return data(player).getDouble(FAITH); }

    /** The Incarnation roster; entries whose contract ended while this Sponsor was offline are pruned here. */
    public static Collection<UUID> incarnations(ServerPlayer player) {
        CompoundTag data = data(player);
        ListTag list = data.getList(INCARNATIONS, Tag.TAG_STRING);
        List<UUID> out = new ArrayList<>();
        boolean pruned = false;
        // Offline Incarnations are always kept. An online one is dropped when its own compound
        // does not name this player as CONTRACT_SPONSOR, and the roster is rewritten only if
        // something was dropped.
        for (int i = 0; i < list.size(); i++) {
            UUID id = UUID.fromString(list.getString(i));
            ServerPlayer online = player.getServer().getPlayerList().getPlayer(id);
            CompoundTag other = online == null ? null : data(online);
            if (other != null && !(other.hasUUID(CONTRACT_SPONSOR) && other.getUUID(CONTRACT_SPONSOR).equals(player.getUUID()))) pruned = true;
            else out.add(id);
        }
        if (pruned) setIncarnations(player, out);
        return out;
    }

    public static void setIncarnations(ServerPlayer player, Collection<UUID> ids) {
        CompoundTag data = data(player);
        ListTag list = new ListTag();
        for (UUID id : ids) list.add(StringTag.valueOf(id.toString()));
        data.put(INCARNATIONS, list);
        // Keeps the chosen entry consistent: a Chosen Incarnation that is no longer in the roster
        // is cleared.
        if (data.hasUUID(CHOSEN) && !ids.contains(data.getUUID(CHOSEN))) data.remove(CHOSEN);
        save(player, data);
    }

    public static UUID chosen(ServerPlayer player) {
        CompoundTag data = data(player);
        // Goes through incarnations, which may prune and save the roster; returns null when
        // nothing is chosen or the choice has left the roster.
        return data.hasUUID(CHOSEN) && incarnations(player).contains(data.getUUID(CHOSEN)) ? data.getUUID(CHOSEN) : null;
    }

    public static void choose(ServerPlayer player, UUID incarnation) {
        CompoundTag data = data(player);
        // Stores the UUID without checking the roster; chosen filters it on read.
        data.putUUID(CHOSEN, incarnation);
        save(player, data);
    }

    public static boolean isChosen(ServerPlayer player, UUID incarnation) { return incarnation != null && incarnation.equals(chosen(player)); }

    /** One free intervention on the Chosen Incarnation per Minecraft day. */
    public static boolean consumeFreeChosenIntervention(ServerPlayer player) {
        // Day index is day time divided by 24000, plus 1, so a missing stored value of 0 always
        // allows one use. At day time 30000 the day is 2; with 2 stored, the next use is refused
        // until day time 48000.
        long day = player.level().getDayTime() / 24000L + 1L;
        CompoundTag data = data(player);
        // Refuses whenever the stored day is at or past the current one, which also covers day
        // time being set backwards.
        if (data.getLong(FREE_DAY) >= day) return false;
        data.putLong(FREE_DAY, day);
        save(player, data);
        return true;
    }

    public static int completedQuests(ServerPlayer player) { return data(player).getInt(COMPLETED); }

    public static int failedQuests(ServerPlayer player) { return data(player).getInt(FAILED); }

    /** Records the result of a scenario this Sponsor issued; a completed one also earns 10 Faith. */
    public static void recordQuestResult(ServerPlayer sponsor, boolean completed) {
        CompoundTag data = data(sponsor);
        String key = completed ? COMPLETED : FAILED;
        // Adds one to the completed or failed counter; only a completed scenario adds the 10
        // Faith.
        data.putInt(key, data.getInt(key) + 1);
        if (completed) data.putDouble(FAITH, data.getDouble(FAITH) + 10D);
        save(sponsor, data);
    }

    /** EP handed to Incarnations as rewards; every 10,000 EP also earns 1 Faith. */
    public static void recordRewardedEp(ServerPlayer sponsor, double amount) {
        CompoundTag data = data(sponsor);
        data.putDouble(REWARDED, data.getDouble(REWARDED) + amount);
        // Faith grows by amount / 10,000 with no rounding: a 100,000 EP reward adds exactly 10
        // Faith.
        data.putDouble(FAITH, data.getDouble(FAITH) + amount / 10_000D);
        save(sponsor, data);
    }

    public static Collection<String> titles(ServerPlayer player) { return DivineBlessingSkill.readStringList(data(player), TITLES); }

    /** Unlocks every Sponsor title whose condition the player now meets (titles are kept once unlocked). */
    public static void evaluateTitles(ServerPlayer player) {
        Collection<String> owned = titles(player);
        List<String> gained = new ArrayList<>();
        // The owned list is read once, before any rule runs; a title already held is never
        // re-tested or removed.
        TITLE_RULES.forEach((title, rule) -> { if (!owned.contains(title) && rule.test(player)) gained.add(title); });
        if (gained.isEmpty()) return;
        // The compound is read after the rules run, so any roster pruning done by the Patron of
        // Incarnations rule is already saved; all new titles are appended and saved in one write.
        CompoundTag data = data(player);
        ListTag list = data.getList(TITLES, Tag.TAG_STRING);
        for (String title : gained) {
            list.add(StringTag.valueOf(title));
            player.sendSystemMessage(Component.literal("Sponsor title unlocked: " + title).withStyle(ChatFormatting.GOLD));
        }
        data.put(TITLES, list);
        save(player, data);
    }

    /** Shows an unlocked title; "none" clears it. */
    public static boolean displayTitle(ServerPlayer player, String title) {
        // "none" is matched case-insensitively on the untrimmed text and stores an empty string.
        // Any other text is trimmed and matched case-insensitively against owned titles, and the
        // stored value uses the owned title's spelling, so "myth BEARER " stores "Myth Bearer" if
        // owned. No match returns false and leaves the displayed title as it was.
        String match = title.equalsIgnoreCase("none") ? "" : titles(player).stream().filter(t -> t.equalsIgnoreCase(title.trim())).findFirst().orElse(null);
        if (match == null) return false;
        CompoundTag data = data(player);
        data.putString(TITLE, match);
        save(player, data);
        return true;
    }

    /**
     * Empty when no title is displayed, since getString returns an empty string for a missing key.
     */
    public static String displayedTitle(ServerPlayer player) { return data(player).getString(TITLE); }
}
