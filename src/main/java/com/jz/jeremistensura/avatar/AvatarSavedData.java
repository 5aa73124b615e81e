/*
 * Persists one record per Avatar, holding its owner, the owner's generation at creation, an
 * optional sealed skill tag with its id and a pending-return flag, plus a generation counter per
 * owner. A single instance lives in the overworld's data storage, so it covers every dimension.
 * Records are immutable, and each change replaces the map entry and calls setDirty so the storage
 * writes the file. A record normally moves from addAvatar to attachSeal, then markPending or
 * ownerDied, and ends with clearSeal or remove. Records with no seal are dropped instead of being
 * kept pending.
 */
package com.jz.jeremistensura.avatar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class AvatarSavedData extends SavedData {
    /**
     * load marks the data dirty when the stored version is lower, and a missing DataVersion reads
     * as 0, so older files get rewritten with the current version.
     */
    private static final int DATA_VERSION = 1;
    private static final String FILE = "jeremis_tensura_avatars";
    /**
     * The factory uses the no-arg constructor when no file exists and load otherwise.
     */
    private static final Factory<AvatarSavedData> FACTORY = new Factory<>(
            AvatarSavedData::new, AvatarSavedData::load);

    /**
     * Linked maps keep insertion order, so saved lists come out in the same order they were added.
     */
    private final Map<UUID, AvatarRecord> avatars = new LinkedHashMap<>();
    private final Map<UUID, Integer> ownerGenerations =
            new LinkedHashMap<>();

    public record AvatarRecord(UUID avatarId, UUID ownerId,
                               int ownerGeneration,
                               CompoundTag sealedSkill,
                               String sealedSkillId,
                               boolean pendingReturn) {
        /**
         * The sealed tag is copied so later edits to the caller's tag leave the record unchanged,
         * and nulls become empty values so hasSealedSkill needs no null checks.
         */
        public AvatarRecord {
            sealedSkill = sealedSkill == null
                    ? new CompoundTag() : sealedSkill.copy();
            sealedSkillId = sealedSkillId == null
                    ? "" : sealedSkillId;
        }

        /**
         * Both parts are required; an empty tag with an id, or a tag with a blank id, counts as
         * unsealed.
         */
        public boolean hasSealedSkill() {
            return !sealedSkill.isEmpty()
                    && !sealedSkillId.isBlank();
        }

        /**
         * Attaching a seal also clears the pending-return flag.
         */
        AvatarRecord withSeal(CompoundTag skill, String skillId) {
            return new AvatarRecord(avatarId, ownerId,
                    ownerGeneration, skill, skillId, false);
        }

        AvatarRecord withoutSeal() {
            return new AvatarRecord(avatarId, ownerId,
                    ownerGeneration, new CompoundTag(), "", false);
        }

        AvatarRecord pending() {
            return new AvatarRecord(avatarId, ownerId,
                    ownerGeneration, sealedSkill, sealedSkillId,
                    true);
        }
    }

    public static AvatarSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                FACTORY, FILE);
    }

    public int generation(UUID ownerId) {
        return ownerId == null
                ? 0 : ownerGenerations.getOrDefault(ownerId, 0);
    }

    /**
     * Increments and stores the counter and returns the new value; an unknown owner goes from 0 to
     * 1, then 2.
     */
    public int advanceGeneration(UUID ownerId) {
        if (ownerId == null) {
            return 0;
        }
        int next = generation(ownerId) + 1;
        ownerGenerations.put(ownerId, next);
        setDirty();
        return next;
    }

    public AvatarRecord record(UUID avatarId) {
        return avatarId == null ? null : avatars.get(avatarId);
    }

    /**
     * Returns a new unmodifiable list, so callers may change the map while iterating it.
     */
    public Collection<AvatarRecord> recordsFor(UUID ownerId) {
        if (ownerId == null) {
            return List.of();
        }
        return avatars.values().stream()
                .filter(record -> ownerId.equals(record.ownerId()))
                .toList();
    }

    public Collection<AvatarRecord> pendingFor(UUID ownerId) {
        if (ownerId == null) {
            return List.of();
        }
        return avatars.values().stream().filter(record ->
                ownerId.equals(record.ownerId())
                        && record.pendingReturn()
                        && record.hasSealedSkill()).toList();
    }

    /**
     * Counts every non-pending record whether or not it holds a seal.
     */
    public int activeCount(UUID ownerId) {
        if (ownerId == null) {
            return 0;
        }
        return (int) avatars.values().stream().filter(record ->
                ownerId.equals(record.ownerId())
                        && !record.pendingReturn()).count();
    }

    /**
     * Overwrites any existing record with the same id, discarding its seal and pending flag.
     */
    public void addAvatar(UUID avatarId, UUID ownerId,
                          int generation) {
        if (avatarId == null || ownerId == null) {
            return;
        }
        avatars.put(avatarId, new AvatarRecord(avatarId, ownerId,
                generation, new CompoundTag(), "", false));
        setDirty();
    }

    /**
     * Fails without changing anything when there is no record or the skill tag or id is empty.
     */
    public boolean attachSeal(UUID avatarId, CompoundTag skill,
                              String skillId) {
        AvatarRecord current = record(avatarId);
        if (current == null || skill == null || skill.isEmpty()
                || skillId == null || skillId.isBlank()) {
            return false;
        }
        avatars.put(avatarId, current.withSeal(skill, skillId));
        setDirty();
        return true;
    }

    /**
     * Also resets pendingReturn, since withoutSeal builds the record with false.
     */
    public void clearSeal(UUID avatarId) {
        AvatarRecord current = record(avatarId);
        if (current == null) {
            return;
        }
        avatars.put(avatarId, current.withoutSeal());
        setDirty();
    }

    /**
     * A record with nothing sealed has nothing to return, so it is removed outright.
     */
    public void markPending(UUID avatarId) {
        AvatarRecord current = record(avatarId);
        if (current == null) {
            return;
        }
        if (!current.hasSealedSkill()) {
            remove(avatarId);
            return;
        }
        avatars.put(avatarId, current.pending());
        setDirty();
    }

    /**
     * Sealed records become pending and unsealed ones are deleted; setDirty runs even when the
     * owner had no records.
     */
    public void ownerDied(UUID ownerId) {
        if (ownerId == null) {
            return;
        }
        for (AvatarRecord record
                : new ArrayList<>(recordsFor(ownerId))) {
            if (record.hasSealedSkill()) {
                avatars.put(record.avatarId(), record.pending());
            } else {
                avatars.remove(record.avatarId());
            }
        }
        setDirty();
    }

    public void remove(UUID avatarId) {
        if (avatarId != null
                && avatars.remove(avatarId) != null) {
            setDirty();
        }
    }

    /**
     * Entries lacking either UUID are skipped, and missing fields fall back to 0, an empty string
     * or false through NBT defaults.
     */
    private static AvatarSavedData load(CompoundTag tag,
                                        HolderLookup.Provider registries) {
        AvatarSavedData data = new AvatarSavedData();
        ListTag records = tag.getList("Avatars", Tag.TAG_COMPOUND);
        for (int index = 0; index < records.size(); index++) {
            CompoundTag entry = records.getCompound(index);
            if (!entry.hasUUID("Avatar")
                    || !entry.hasUUID("Owner")) {
                continue;
            }
            UUID avatarId = entry.getUUID("Avatar");
            UUID ownerId = entry.getUUID("Owner");
            CompoundTag skill = entry.contains(
                    "SealedSkill", Tag.TAG_COMPOUND)
                    ? entry.getCompound("SealedSkill")
                    : new CompoundTag();
            AvatarRecord record = new AvatarRecord(avatarId, ownerId,
                    entry.getInt("Generation"), skill,
                    entry.getString("SealedSkillId"),
                    entry.getBoolean("PendingReturn"));
            data.avatars.put(avatarId, record);
        }
        ListTag generations = tag.getList("OwnerGenerations",
                Tag.TAG_COMPOUND);
        for (int index = 0; index < generations.size(); index++) {
            CompoundTag entry = generations.getCompound(index);
            if (entry.hasUUID("Owner")) {
                data.ownerGenerations.put(entry.getUUID("Owner"),
                        entry.getInt("Generation"));
            }
        }
        if (tag.getInt("DataVersion") < DATA_VERSION) {
            data.setDirty();
        }
        return data;
    }

    /**
     * Seal fields are written only when hasSealedSkill holds, so a half-filled seal is dropped and
     * reads back as empty.
     */
    @Override
    public CompoundTag save(CompoundTag tag,
                            HolderLookup.Provider registries) {
        tag.putInt("DataVersion", DATA_VERSION);
        ListTag records = new ListTag();
        for (AvatarRecord record : avatars.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Avatar", record.avatarId());
            entry.putUUID("Owner", record.ownerId());
            entry.putInt("Generation",
                    record.ownerGeneration());
            if (record.hasSealedSkill()) {
                entry.put("SealedSkill",
                        record.sealedSkill().copy());
                entry.putString("SealedSkillId",
                        record.sealedSkillId());
            }
            entry.putBoolean("PendingReturn",
                    record.pendingReturn());
            records.add(entry);
        }
        tag.put("Avatars", records);
        ListTag generations = new ListTag();
        for (Map.Entry<UUID, Integer> generation
                : ownerGenerations.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Owner", generation.getKey());
            entry.putInt("Generation", generation.getValue());
            generations.add(entry);
        }
        tag.put("OwnerGenerations", generations);
        return tag;
    }
}
