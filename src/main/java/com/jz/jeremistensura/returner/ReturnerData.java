/*
 * Wraps one player's Returner profile, a compound stored as JeremisReturner inside PlayerPersisted
 * in the player's persistent data, behind typed getters and setters. get builds a view over that
 * compound, or over a new empty one when it is absent. Every setter writes only into that view,
 * and save must run afterwards to attach it under both keys. List getters hand out copies, so list
 * edits persist only through the matching setter.
 */
package com.jz.jeremistensura.returner;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

/** Typed accessors for the full Returner profile stored under the player's persistent marker. */
public final class ReturnerData {
    /**
     * Stored by ordinal, so reordering or inserting constants changes what already saved profiles
     * decode to; new constants belong at the end.
     */
    public enum Phase {
        NONE,
        OFFERED,
        SUMMONED_HERO,
        SAVIOR,
        SEALED_RETURNER,
        DISASTER_OF_QUESTIONS;

        /**
         * Maps a stored ordinal back to a constant; negative or too-large values, such as 9 with
         * six constants, fall back to NONE.
         */
        static Phase read(int ordinal) {
            Phase[] phases = values();
            return ordinal >= 0 && ordinal < phases.length ? phases[ordinal] : NONE;
        }
    }

    public static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String KEY = "JeremisReturner";

    private final ServerPlayer player;
    private final CompoundTag root;
    private final CompoundTag persisted;
    private final CompoundTag data;

    /**
     * When either compound is absent a new empty one is used, so a fresh player reads all defaults
     * (0, false, empty) until save attaches the tags.
     */
    private ReturnerData(ServerPlayer player) {
        this.player = player;
        this.root = player.getPersistentData();
        this.persisted = root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND) ? root.getCompound(PLAYER_PERSISTED) : new CompoundTag();
        this.data = persisted.contains(KEY, Tag.TAG_COMPOUND) ? persisted.getCompound(KEY) : new CompoundTag();
    }

    public static ReturnerData get(ServerPlayer player) {
        return new ReturnerData(player);
    }

    /**
     * Writes the profile into persisted and persisted into the player's root tag; without this
     * call a profile built from new empty tags is never stored on the player.
     */
    public void save() {
        persisted.put(KEY, data);
        root.put(PLAYER_PERSISTED, persisted);
    }

    public CompoundTag tag() {
        return data;
    }

    public Phase phase() {
        // A missing Phase reads as 0, which is NONE.
        return Phase.read(data.getInt("Phase"));
    }

    public void phase(Phase phase) {
        // Null is stored as NONE's ordinal.
        data.putInt("Phase", (phase == null ? Phase.NONE : phase).ordinal());
    }

    /**
     * True only in the two campaign phases; OFFERED does not count.
     */
    public boolean activeCampaign() {
        Phase phase = phase();
        return phase == Phase.SUMMONED_HERO || phase == Phase.SAVIOR;
    }

    public boolean returned() {
        Phase phase = phase();
        return phase == Phase.SEALED_RETURNER || phase == Phase.DISASTER_OF_QUESTIONS;
    }

    public boolean bossDefeated() {
        return data.getBoolean("BossDefeated");
    }

    public void bossDefeated(boolean value) {
        data.putBoolean("BossDefeated", value);
    }

    public int cellIndex() {
        return data.getInt("CellIndex");
    }

    /**
     * Index and center coordinates are written together so the three keys stay consistent with
     * each other.
     */
    public void cell(int index, int x, int z) {
        data.putInt("CellIndex", index);
        data.putInt("CellX", x);
        data.putInt("CellZ", z);
    }

    public int cellX() {
        return data.getInt("CellX");
    }

    public int cellZ() {
        return data.getInt("CellZ");
    }

    public double peakEp() {
        return data.getDouble("PeakEP");
    }

    /**
     * Keeps a running maximum: with PeakEP at 40.0, recording 35.0 is ignored and 52.5 replaces
     * it; since an absent value reads as 0.0, negative values are never stored.
     */
    public void recordPeak(double value) {
        if (value > peakEp()) {
            data.putDouble("PeakEP", value);
        }
    }

    public int brokenSeals() {
        return data.getInt("BrokenSeals");
    }

    /**
     * Negative counts are clamped, so brokenSeals(-3) stores 0.
     */
    public void brokenSeals(int value) {
        data.putInt("BrokenSeals", Math.max(0, value));
    }

    public ListTag subspace() {
        return list("Subspace");
    }

    public void subspace(ListTag value) {
        // Null stores an empty list rather than removing the key.
        data.put("Subspace", value == null ? new ListTag() : value);
    }

    public ListTag vaultAbilities() {
        return list("VaultAbilities");
    }

    public void vaultAbilities(ListTag value) {
        data.put("VaultAbilities", value == null ? new ListTag() : value);
    }

    public ListTag answeredEntities() {
        return list("AnsweredEntities");
    }

    public void answeredEntities(ListTag value) {
        data.put("AnsweredEntities", value == null ? new ListTag() : value);
    }

    public boolean hasHolyWeapon() {
        return data.contains("HolyWeapon", Tag.TAG_COMPOUND);
    }

    public CompoundTag holyWeapon() {
        return data.getCompound("HolyWeapon");
    }

    /**
     * Null or an empty compound removes the key, so hasHolyWeapon then reports false.
     */
    public void holyWeapon(CompoundTag snapshot) {
        if (snapshot == null || snapshot.isEmpty()) {
            data.remove("HolyWeapon");
        } else {
            data.put("HolyWeapon", snapshot);
        }
    }

    public boolean generalDefeated(String id) {
        return data.getBoolean("General_" + id);
    }

    public void generalDefeated(String id, boolean value) {
        data.putBoolean("General_" + id, value);
    }

    /**
     * Counts only the ids Ash, Silence and Chains; flags set for any other id are not included.
     */
    public int generalsDefeated() {
        int count = 0;
        if (generalDefeated("Ash")) {
            count++;
        }
        if (generalDefeated("Silence")) {
            count++;
        }
        if (generalDefeated("Chains")) {
            count++;
        }
        return count;
    }

    public int killed(String tier) {
        return data.getInt("Kills_" + tier);
    }

    /**
     * An unseen tier reads as 0, so its first kill stores 1.
     */
    public void addKill(String tier) {
        data.putInt("Kills_" + tier, killed(tier) + 1);
    }

    public boolean generated() {
        return data.getBoolean("CellGenerated");
    }

    public void generated(boolean value) {
        data.putBoolean("CellGenerated", value);
    }

    public boolean giftChosen() {
        return data.getBoolean("GiftChosen");
    }

    public void giftChosen(boolean value) {
        data.putBoolean("GiftChosen", value);
    }

    public boolean weaponDesignated() {
        return data.getBoolean("WeaponDesignated");
    }

    public void weaponDesignated(boolean value) {
        data.putBoolean("WeaponDesignated", value);
    }

    /**
     * Each key gets its own prefixed entry; an unset cooldown reads as 0.
     */
    public long cooldown(String key) {
        return data.getLong("Cooldown_" + key);
    }

    public void cooldown(String key, long value) {
        data.putLong("Cooldown_" + key, value);
    }

    /**
     * Builds a new ListTag of copied compound elements, so callers may edit the result freely;
     * changes reach the profile only through the matching setter.
     */
    private ListTag list(String key) {
        ListTag list = data.getList(key, Tag.TAG_COMPOUND);
        ListTag copy = new ListTag();
        for (int index = 0; index < list.size(); index++) {
            copy.add(list.getCompound(index).copy());
        }
        return copy;
    }
}
