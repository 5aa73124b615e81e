/*
 * Wraps the compound at PlayerPersisted/JeremisStories inside the player's persistent data,
 * creating it on construction and reading and writing straight into it, so instances from separate
 * get calls see the same data. Data is split into named section compounds, mostly keyed by a Story
 * or Giant id string. These hold completion times, discovery, objectives, unique-key sets,
 * context, counters and cooldowns, Giant awakening, contributors and authority, equipment and
 * titles. Fragments and conflicts are lists of compounds. Getters go through read, which never
 * creates sections, while setters go through sub, which creates and attaches them.
 */
package com.jz.jeremistensura.story;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** A player's Story record, a live view over the persisted tag (survives death; every get() sees the same data). */
public final class PlayerStoryData {
    /**
     * One fragment stack, identified by the Story together with the player who first owned it.
     */
    public record FragmentRecord(ResourceLocation story, UUID originalOwner, StoryGrade grade, Set<StoryCategory> categories, int count) {}

    private static final String PLAYER_PERSISTED = "PlayerPersisted", KEY = "JeremisStories";
    private final CompoundTag data;

    /**
     * Both levels are created if missing, so data always points at a tag attached to the player.
     */
    private PlayerStoryData(ServerPlayer player) { data = sub(sub(player.getPersistentData(), PLAYER_PERSISTED), KEY); }

    public static PlayerStoryData get(ServerPlayer player) { return new PlayerStoryData(player); }
    /**
     * The whole record is dropped; a PlayerStoryData made before this call keeps writing into the
     * detached old compound, so callers need a fresh get afterwards.
     */
    public static void resetAll(ServerPlayer player) { sub(player.getPersistentData(), PLAYER_PERSISTED).remove(KEY); }
    /** Nothing to do: every change is written into the player's data at once. */
    public void save() {}
    public String dump() { return data.toString(); }

    private static CompoundTag sub(CompoundTag parent, String key) {
        // A missing key, or a value there that is not a compound, is replaced with a new empty
        // compound.
        if (!parent.contains(key, Tag.TAG_COMPOUND)) parent.put(key, new CompoundTag());
        return parent.getCompound(key);
    }
    private CompoundTag sub(String key) { return sub(data, key); }
    /**
     * String.valueOf turns a null id into the key "null" rather than throwing.
     */
    private CompoundTag sub(String key, ResourceLocation id) { return sub(sub(key), String.valueOf(id)); }
    /**
     * Missing keys yield a new empty compound that is not attached to data, so anything written
     * into a read result is lost; writes must go through sub.
     */
    private CompoundTag read(String key) { return data.getCompound(key); }
    private CompoundTag read(String key, ResourceLocation id) { return read(key).getCompound(String.valueOf(id)); }
    private static List<ResourceLocation> ids(CompoundTag tag) {
        // Keys are written from ResourceLocation.toString, so they parse back into ids.
        return tag.getAllKeys().stream().map(ResourceLocation::parse).toList();
    }
    /**
     * Empty strings map to null, matching setters that store "" for a cleared value.
     */
    private static ResourceLocation id(String raw) { return raw.isEmpty() ? null : ResourceLocation.tryParse(raw); }
    private ListTag list(String key) {
        if (!data.contains(key, Tag.TAG_LIST)) data.put(key, new ListTag());
        return (ListTag) data.get(key);
    }

    // Completion and discovery
    public boolean isCompleted(ResourceLocation id) { return read("Completed").contains(String.valueOf(id)); }
    /**
     * Returns 0 for a Story never completed.
     */
    public long completionTime(ResourceLocation id) { return read("Completed").getLong(String.valueOf(id)); }
    public Collection<ResourceLocation> completedStories() { return ids(read("Completed")); }
    /**
     * Completing also discovers the Story. A repeat call returns false and keeps the original
     * completion time.
     */
    public boolean complete(ResourceLocation id, long gameTime) {
        if (isCompleted(id)) return false;
        sub("Completed").putLong(id.toString(), gameTime);
        discover(id);
        return true;
    }
    public boolean revoke(ResourceLocation id) {
        String key = id.toString();
        // A Story that was only discovered still has its data cleared, but the result is false.
        boolean had = isCompleted(id) || read("Objectives").contains(key);
        // Fragments, titles, counters and Giant data are left untouched. Removing from a missing
        // section hits a detached empty tag, which does nothing.
        for (String part : List.of("Completed", "Discovered", "Objectives", "Unique", "Context", "EquippedMinor", "EquippedMajor")) read(part).remove(key);
        return had;
    }
    public boolean isDiscovered(ResourceLocation id) { return read("Discovered").contains(String.valueOf(id)); }
    public boolean discover(ResourceLocation id) {
        if (isDiscovered(id)) return false;
        sub("Discovered").putBoolean(id.toString(), true);
        return true;
    }
    public StoryProgress progress(StoryDefinition definition) { return StoryProgress.from(this, definition); }

    public void recordProgressContext(ResourceLocation id, StoryEventContext context) {
        CompoundTag tag = sub("Context", id);
        // The contributor is preferred as witness; otherwise the target counts only if it is a
        // server player.
        UUID witness = context.contributor() != null ? context.contributor() : context.target() instanceof ServerPlayer target ? target.getUUID() : null;
        if (witness != null) tag.putUUID("Witnessed", witness);
        ResourceLocation type = context.target() == null ? null : BuiltInRegistries.ENTITY_TYPE.getKey(context.target().getType());
        if (type != null) tag.putString("Entity", type.toString());
        String scenario = context.text("scenario");
        // An unqualified scenario gets the jeremis_tensura namespace, e.g. "siege" becomes
        // "jeremis_tensura:siege". Values not present this call keep whatever earlier calls
        // stored.
        if (!scenario.isBlank()) tag.putString("Scenario", scenario.contains(":") ? scenario : "jeremis_tensura:" + scenario);
    }
    /**
     * Null when no witness was recorded for the Story.
     */
    public UUID witnessedPlayer(ResourceLocation id) { CompoundTag tag = read("Context", id); return tag.hasUUID("Witnessed") ? tag.getUUID("Witnessed") : null; }
    public ResourceLocation relatedEntity(ResourceLocation id) { return id(read("Context", id).getString("Entity")); }
    public ResourceLocation relatedScenario(ResourceLocation id) { return id(read("Context", id).getString("Scenario")); }

    // Objectives (keyed by Story or Giant Story id)
    public int objectiveProgress(ResourceLocation id, String key) { return read("Objectives", id).getInt(key); }
    public int setObjectiveProgress(ResourceLocation id, String key, int value) {
        sub("Objectives", id).putInt(key, value);
        return value;
    }
    public int addObjectiveProgress(ResourceLocation id, String key, int delta, int cap) {
        // The cap only limits growth: at 8, adding 5 with cap 10 stores 10. A negative delta is
        // not floored.
        return setObjectiveProgress(id, key, Math.min(cap, objectiveProgress(id, key) + delta));
    }
    /**
     * True only the first time uniqueKey appears under this Story and key, so uniqueCount counts
     * distinct keys.
     */
    public boolean addUnique(ResourceLocation id, String key, String uniqueKey) {
        CompoundTag seen = sub(sub("Unique", id), key);
        if (seen.contains(uniqueKey)) return false;
        seen.putBoolean(uniqueKey, true);
        return true;
    }
    public int uniqueCount(ResourceLocation id, String key) { return read("Unique", id).getCompound(key).getAllKeys().size(); }

    // Counters and cooldowns (game-time stamps)
    public int counter(String key) { return read("Counters").getInt(key); }
    public void setCounter(String key, int value) { sub("Counters").putInt(key, value); }
    public long longCounter(String key) { return read("Counters").getLong(key); }
    public void setLongCounter(String key, long value) { sub("Counters").putLong(key, value); }
    /**
     * The stored value is the game time the cooldown runs until; 0 when never set.
     */
    public long cooldown(String key) { return read("Cooldowns").getLong(key); }
    public void setCooldown(String key, long untilGameTime) { sub("Cooldowns").putLong(key, untilGameTime); }

    // Giant Stories
    public boolean isGiantAwakened(ResourceLocation id) { return read("Awakened").contains(String.valueOf(id)); }
    /**
     * Awakening again overwrites the stored awakening time.
     */
    public void awakenGiant(ResourceLocation id, long gameTime) { sub("Awakened").putLong(id.toString(), gameTime); }
    public Collection<ResourceLocation> awakenedGiants() { return ids(read("Awakened")); }
    /**
     * Contributors are keyed by UUID string, so the same player counts once.
     */
    public void addContributor(ResourceLocation giant, UUID contributor) { sub("Contributors", giant).putBoolean(contributor.toString(), true); }
    public int contributors(ResourceLocation giant) { return read("Contributors", giant).getAllKeys().size(); }
    public ResourceLocation equippedGiant() { return id(data.getString("EquippedGiant")); }
    /**
     * A null Giant is stored as "", which equippedGiant reads back as null.
     */
    public void setEquippedGiant(ResourceLocation id) { data.putString("EquippedGiant", id == null ? "" : id.toString()); }
    public int authorityPoints(ResourceLocation giant) { return read("Authority").getInt(String.valueOf(giant)); }
    public void setAuthorityPoints(ResourceLocation giant, int points) { sub("Authority").putInt(giant.toString(), points); }
    /** Authority starts at the Giant's origin grade; each full set of current-grade fragments fed raises it one grade. */
    public StoryGrade authorityGrade(ResourceLocation giant) {
        // An unregistered Giant starts at HISTORICAL.
        StoryGrade grade = GiantStoryRegistry.get(giant).map(value -> value.originGrade().storyGrade()).orElse(StoryGrade.HISTORICAL);
        // Each pass spends the current grade's requirement and moves to the next enum constant,
        // stopping at MYTHICAL or when points run short. If the start grade needed 3 and the next
        // 5, then 9 points rise two grades with 1 left over.
        for (int points = authorityPoints(giant); grade != StoryGrade.MYTHICAL && points >= grade.fragmentRequirement(false); ) {
            points -= grade.fragmentRequirement(false);
            grade = StoryGrade.values()[grade.ordinal() + 1];
        }
        return grade;
    }

    // Equipment and titles
    public Collection<ResourceLocation> equippedMinor() { return ids(read("EquippedMinor")); }
    public Collection<ResourceLocation> equippedMajor() { return ids(read("EquippedMajor")); }
    /**
     * Unequipping uses read, so it never creates an empty section.
     */
    public void setEquipped(ResourceLocation story, boolean major, boolean equipped) {
        if (equipped) sub(major ? "EquippedMajor" : "EquippedMinor").putBoolean(story.toString(), true);
        else read(major ? "EquippedMajor" : "EquippedMinor").remove(story.toString());
    }
    public ResourceLocation displayedTitle() { return id(data.getString("Title")); }
    public void setDisplayedTitle(ResourceLocation id) { data.putString("Title", id == null ? "" : id.toString()); }
    public boolean hasTitle(ResourceLocation id) { return read("Titles").contains(String.valueOf(id)); }
    public void grantTitle(ResourceLocation id) { sub("Titles").putBoolean(id.toString(), true); }
    public Collection<ResourceLocation> titles() { return ids(read("Titles")); }

    // Fragments: owner-aware Story fragments and fragment power per category
    public Collection<FragmentRecord> fragmentRecords() {
        List<FragmentRecord> out = new ArrayList<>();
        for (Tag tag : data.getList("Fragments", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) tag;
            Set<StoryCategory> categories = new LinkedHashSet<>();
            // Categories are stored as one ";"-joined string; unknown parts are skipped.
            for (String raw : entry.getString("Categories").split(";")) StoryCategory.parse(raw).ifPresent(categories::add);
            out.add(new FragmentRecord(ResourceLocation.tryParse(entry.getString("Story")), entry.getUUID("OriginalOwner"),
                    StoryGrade.parse(entry.getString("Grade")).orElse(StoryGrade.HISTORICAL), categories, entry.getInt("Count")));
        }
        return out;
    }
    private CompoundTag fragmentEntry(ResourceLocation story, UUID owner) {
        for (Tag tag : data.getList("Fragments", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) tag;
            // A record matches only on both Story id and original owner, so the same Story from
            // different owners stays in separate records.
            if (entry.getString("Story").equals(story.toString()) && entry.getUUID("OriginalOwner").equals(owner)) return entry;
        }
        return null;
    }
    public int fragmentCount(ResourceLocation story) {
        // Totals every owner's fragments of the Story.
        return fragmentRecords().stream().filter(record -> record.story().equals(story)).mapToInt(FragmentRecord::count).sum();
    }
    /** Adds fragments of one Story and owner; they always merge into that pair's single record. */
    public void addStoryFragments(ResourceLocation story, UUID owner, StoryGrade grade, Set<StoryCategory> categories, int amount, boolean merge) {
        CompoundTag entry = fragmentEntry(story, owner);
        // Grade and categories are fixed when the pair's record is first created; later calls only
        // change the count.
        if (entry == null) {
            entry = new CompoundTag();
            entry.putString("Story", story.toString());
            entry.putUUID("OriginalOwner", owner);
            entry.putString("Grade", grade.name());
            entry.putString("Categories", String.join(";", categories.stream().map(StoryCategory::id).sorted().toList()));
            // list creates and attaches the Fragments list when it is missing, so the new entry is
            // saved.
            list("Fragments").add(entry);
        }
        entry.putInt("Count", entry.getInt("Count") + amount);
    }
    public boolean removeStoryFragments(ResourceLocation story, UUID owner, int amount, boolean dropEmpty) {
        CompoundTag entry = fragmentEntry(story, owner);
        // Too few fragments leaves the record unchanged and returns false.
        if (entry == null || entry.getInt("Count") < amount) return false;
        entry.putInt("Count", entry.getInt("Count") - amount);
        // Without dropEmpty, a record at zero stays in the list.
        if (dropEmpty && entry.getInt("Count") <= 0) data.getList("Fragments", Tag.TAG_COMPOUND).remove(entry);
        return true;
    }
    public int categoryFragments(StoryCategory category) { return read("CategoryFragments").getInt(category.id()); }
    /**
     * Amounts are clamped at 0, e.g. 3 plus -5 stores 0.
     */
    public void setCategoryFragments(StoryCategory category, int amount) { sub("CategoryFragments").putInt(category.id(), Math.max(0, amount)); }
    public void addCategoryFragments(StoryCategory category, int amount) { setCategoryFragments(category, categoryFragments(category) + amount); }

    // Story Conflicts (won: true, false, or null for a draw); the last 20 are kept
    public void recordConflict(ResourceLocation ownStory, ResourceLocation rivalStory, UUID rival, Boolean won, int ownScore, int otherScore, long gameTime) {
        CompoundTag entry = new CompoundTag();
        entry.putString("Own", String.valueOf(ownStory));
        entry.putString("Rival", String.valueOf(rivalStory));
        entry.putUUID("RivalPlayer", rival);
        // Boolean null is the draw case, so three results are stored.
        entry.putString("Result", won == null ? "Draw" : won ? "Won" : "Lost");
        entry.putInt("OwnScore", ownScore);
        entry.putInt("OtherScore", otherScore);
        entry.putLong("Time", gameTime);
        ListTag conflicts = list("Conflicts");
        conflicts.add(entry);
        while (conflicts.size() > 20) conflicts.removeFirst();
    }
    public List<CompoundTag> conflicts() { return data.getList("Conflicts", Tag.TAG_COMPOUND).stream().map(CompoundTag.class::cast).toList(); }

    // A temporary copied Skill lost while a Story could restore it
    public void rememberLostCopiedSkill(CompoundTag skill) { data.put("LostCopiedSkill", skill.copy()); }
    /**
     * An empty compound when nothing is remembered.
     */
    public CompoundTag lostCopiedSkill() { return data.getCompound("LostCopiedSkill"); }
    public void clearLostCopiedSkill() { data.remove("LostCopiedSkill"); }
}
