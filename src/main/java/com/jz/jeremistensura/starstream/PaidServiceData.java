/*
 * Persists, once per server in the overworld's data storage, whether the Paid Service has begun
 * and how many countdown ticks have built up toward its automatic start. The countdown grows only
 * while the service is inactive, and start flips the flag a single time. Both changes mark the
 * data dirty so that save writes them.
 */
package com.jz.jeremistensura.starstream;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class PaidServiceData extends SavedData {
    private static final String FILE = "jeremis_tensura_paid_service";
    private static final Factory<PaidServiceData> FACTORY = new Factory<>(PaidServiceData::new, PaidServiceData::load);

    private boolean active;
    private long enabledCountdownTicks;

    public static PaidServiceData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    public boolean active() { return active; }

    /**
     * Clamped so that callers never see a negative count.
     */
    public long enabledCountdownTicks() { return Math.max(0L, enabledCountdownTicks); }

    public void advance(long ticks) {
        // Once the service is active the countdown freezes, and zero or negative steps are
        // ignored. The sum is floored at zero.
        if (active || ticks <= 0L) return;
        enabledCountdownTicks = Math.max(0L, enabledCountdownTicks + ticks);
        setDirty();
    }

    public boolean start() {
        if (active) return false;
        active = true;
        setDirty();
        return true;
    }

    private static PaidServiceData load(CompoundTag tag, HolderLookup.Provider registries) {
        PaidServiceData data = new PaidServiceData();
        data.active = tag.getBoolean("Active");
        // A missing key reads as 0, and a negative stored count is raised to 0.
        data.enabledCountdownTicks = Math.max(0L, tag.getLong("EnabledCountdownTicks"));
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean("Active", active);
        tag.putLong("EnabledCountdownTicks", enabledCountdownTicks);
        return tag;
    }
}
