/*
 * Keeps the server-wide One For All succession in the overworld's data storage: the current owner,
 * an ordered list of generations and a ledger of everyone who ever held the legacy. claimFirst and
 * transfer each append a generation and add the new owner to the ledger. rollbackTransfer undoes
 * the newest transfer, and destroyLegacy clears the owner and generations but keeps the ledger.
 * Each generation may record one contributed skill id, which can be set once. Every mutation calls
 * setDirty, and load rebuilds the ledger from the other state and marks older files for rewriting.
 */
package com.jz.jeremistensura.skill;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-wide One For All succession state.
 * <p>
 * There is at most one current legacy owner. {@code everOwned} stores every player
 * who has held the legacy at least once; this ledger is consulted before any new
 * transfer is allowed.
 */
public final class OneForAllSavedData extends SavedData {
    /**
     * Written with each save; load marks the data dirty when the stored version is lower, so older
     * files get rewritten.
     */
    private static final int DATA_VERSION = 1;
    private static final String FILE = "jeremis_tensura_one_for_all";
    /**
     * computeIfAbsent uses the no-arg constructor when no file exists and load when one does.
     */
    private static final SavedData.Factory<OneForAllSavedData> FACTORY = new SavedData.Factory<>(
            OneForAllSavedData::new, OneForAllSavedData::load);

    /**
     * Null while no one holds the legacy.
     */
    private UUID currentOwner;
    /**
     * Kept in succession order; a generation's index plus one is its generation number.
     */
    private final List<Generation> generations = new ArrayList<>();
    /**
     * Insertion-ordered ledger that survives destroyLegacy and stops anyone in it from claiming or
     * receiving the legacy again.
     */
    private final Set<UUID> everOwned = new LinkedHashSet<>();

    public record Generation(UUID ownerId, String ownerName, String skillId) {
        /**
         * Null or blank names become Unknown and null skill ids become blank, which the
         * contribution methods read as nothing contributed.
         */
        public Generation {
            ownerName = ownerName == null || ownerName.isBlank() ? "Unknown" : ownerName;
            skillId = skillId == null ? "" : skillId;
        }

        /**
         * Records are immutable, so a contribution is recorded by replacing the whole generation.
         */
        public Generation withSkill(String id) {
            return new Generation(ownerId, ownerName, id);
        }
    }

    public static OneForAllSavedData get(MinecraftServer server) {
        // Stored on the overworld so every dimension shares one instance.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    public UUID currentOwner() {
        return this.currentOwner;
    }

    public List<Generation> generations() {
        // Returns an unmodifiable snapshot, so changes must go through this class's methods, which
        // call setDirty.
        return List.copyOf(this.generations);
    }

    public boolean hasEverOwned(UUID id) {
        return id != null && this.everOwned.contains(id);
    }

    public boolean isCurrentOwner(UUID id) {
        return id != null && id.equals(this.currentOwner);
    }

    public int generationNumber(UUID id) {
        if (id == null) return 0;
        // Returns the 1-based position of the owner's first generation, e.g. the third entry
        // yields 3; 0 means the owner is not in the current lineage, which includes everyone after
        // destroyLegacy.
        for (int i = 0; i < this.generations.size(); i++) {
            if (id.equals(this.generations.get(i).ownerId())) return i + 1;
        }
        return 0;
    }

    /** First-ever acquisition. Fails if the world already has a legacy owner
     * or the player has owned the legacy before. */
    public boolean claimFirst(UUID id, String name) {
        if (id == null || this.currentOwner != null || this.everOwned.contains(id)) {
            return false;
        }
        // Owner, ledger and generation list change together and are marked dirty so the claim is
        // saved.
        this.currentOwner = id;
        this.everOwned.add(id);
        this.generations.add(new Generation(id, name, ""));
        this.setDirty();
        return true;
    }

    /** Succession transfer: only current owner -> player never previously in the
     * ownership ledger. */
    public boolean transfer(UUID from, UUID to, String toName) {
        // Only the current owner can pass the legacy on, and the recipient must be absent from the
        // ledger, so no one receives it twice.
        if (from == null || to == null || !from.equals(this.currentOwner) || this.everOwned.contains(to)) {
            return false;
        }
        this.currentOwner = to;
        this.everOwned.add(to);
        this.generations.add(new Generation(to, toName, ""));
        this.setDirty();
        return true;
    }

    public void rollbackTransfer(UUID from, UUID to) {
        // Acts only while the recipient is still the current owner and the newest generation;
        // otherwise nothing changes.
        if (from == null || to == null || !to.equals(this.currentOwner) || this.generations.isEmpty()) {
            return;
        }
        Generation last = this.generations.get(this.generations.size() - 1);
        if (!to.equals(last.ownerId())) {
            return;
        }
        this.generations.remove(this.generations.size() - 1);
        // Taking the recipient out of the ledger lets them receive the legacy again later.
        this.everOwned.remove(to);
        this.currentOwner = from;
        this.setDirty();
    }

    // ---- Capacity contributions ----

    public String contributionFor(UUID owner) {
        if (owner == null) return "";
        // Returns the first matching generation's skill id, or blank when the owner has no
        // generation or contributed nothing.
        for (Generation generation : this.generations) {
            if (owner.equals(generation.ownerId())) return generation.skillId();
        }
        return "";
    }

    /** First contribution is permanent. */
    public boolean setContribution(UUID owner, String skillId) {
        if (owner == null || skillId == null || skillId.isBlank()) return false;
        for (int i = 0; i < this.generations.size(); i++) {
            Generation generation = this.generations.get(i);
            if (!owner.equals(generation.ownerId())) continue;
            // A non-blank id is never overwritten. claimFirst and transfer reject ledger members,
            // so they never add a second generation for the same owner.
            if (!generation.skillId().isBlank()) return false;
            this.generations.set(i, generation.withSkill(skillId));
            this.setDirty();
            return true;
        }
        return false;
    }

    public boolean containsStoredSkill(String skillId) {
        if (skillId == null || skillId.isBlank()) return false;
        // Matches exact ids only.
        return this.generations.stream().anyMatch(generation -> skillId.equals(generation.skillId()));
    }

    public List<String> storedSkillIds() {
        List<String> out = new ArrayList<>();
        for (Generation generation : this.generations) {
            // Keeps succession order and skips generations without a contribution.
            if (!generation.skillId().isBlank()) out.add(generation.skillId());
        }
        return out;
    }

    /** Clears the current owner and generations; the ownership ledger is kept. */
    public void destroyLegacy() {
        // Contributions are lost along with the generations, but the ledger stays, so afterwards
        // claimFirst succeeds only for players who never held the legacy.
        this.currentOwner = null;
        this.generations.clear();
        this.setDirty();
    }

    private static OneForAllSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        OneForAllSavedData data = new OneForAllSavedData();
        // Missing keys load as empty, since getList returns an empty list when the key is absent.
        if (tag.hasUUID("CurrentOwner")) data.currentOwner = tag.getUUID("CurrentOwner");
        ListTag generationList = tag.getList("Generations", Tag.TAG_COMPOUND);
        for (int i = 0; i < generationList.size(); i++) {
            CompoundTag entry = generationList.getCompound(i);
            // Entries without an owner are skipped.
            if (!entry.hasUUID("Owner")) continue;
            data.generations.add(new Generation(entry.getUUID("Owner"), entry.getString("Name"), entry.getString("Skill")));
        }
        ListTag owners = tag.getList("EverOwned", Tag.TAG_COMPOUND);
        for (int i = 0; i < owners.size(); i++) {
            CompoundTag entry = owners.getCompound(i);
            if (entry.hasUUID("Owner")) data.everOwned.add(entry.getUUID("Owner"));
        }
        // Rebuilds the ledger from the generations and the current owner, so it is complete even
        // when the saved EverOwned list is missing or partial.
        for (Generation generation : data.generations) data.everOwned.add(generation.ownerId());
        if (data.currentOwner != null) data.everOwned.add(data.currentOwner);
        // A file without DataVersion reads 0, which is below 1, so it is marked dirty and saved
        // again in the current format.
        if (tag.getInt("DataVersion") < DATA_VERSION) data.setDirty();
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Writing the current version means the next load will not mark the data dirty again.
        tag.putInt("DataVersion", DATA_VERSION);
        if (this.currentOwner != null) tag.putUUID("CurrentOwner", this.currentOwner);
        ListTag generationList = new ListTag();
        for (Generation generation : this.generations) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Owner", generation.ownerId());
            entry.putString("Name", generation.ownerName());
            entry.putString("Skill", generation.skillId());
            generationList.add(entry);
        }
        tag.put("Generations", generationList);
        ListTag owners = new ListTag();
        // The ledger is written in insertion order, so the LinkedHashSet order is the same after
        // load.
        for (UUID owner : this.everOwned) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Owner", owner);
            owners.add(entry);
        }
        tag.put("EverOwned", owners);
        return tag;
    }
}
