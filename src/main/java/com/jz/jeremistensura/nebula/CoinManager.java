/*
 * Keeps a per-player Nebula Coin balance as a long under JeremisCoins inside the PlayerPersisted
 * compound of the player's persistent data, clamped to 0..MAX_COINS. Every write goes through set,
 * which edits a copy of that compound and stores it back, and add, take and pay build on set and
 * balance. scenarioReward turns a grade string into a coin amount from the configured base.
 */
package com.jz.jeremistensura.nebula;

import com.jz.jeremistensura.config.NebulaConfig;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

/** Independent Nebula Coin account stored in the server player's persistent data. */
public final class CoinManager {
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String COINS = "JeremisCoins";
    public static final long MAX_COINS = 9_000_000_000_000_000L;

    private CoinManager() {}

    public static long balance(ServerPlayer player) {
        // A missing key reads as 0, and a stored negative value also reads as 0.
        return player == null ? 0L : Math.max(0L, persisted(player).getLong(COINS));
    }

    public static long set(ServerPlayer player, long amount) {
        if (player == null) return 0L;
        long value = Math.max(0L, Math.min(MAX_COINS, amount));
        CompoundTag persisted = persisted(player);
        persisted.putLong(COINS, value);
        // persisted returns a copy, so the new value is lost unless the copy is put back here.
        save(player, persisted);
        return value;
    }

    public static long add(ServerPlayer player, long amount) {
        if (player == null || amount == 0L) return balance(player);
        long current = balance(player);
        // Checks for overflow before adding: with current 8e18 and amount 2e18, 8e18 > 7e18, so
        // the result is capped at MAX_COINS. A negative amount cannot overflow here, and set
        // clamps the result at 0.
        if (amount > 0L && current > MAX_COINS - amount) return set(player, MAX_COINS);
        return set(player, current + amount);
    }

    public static boolean take(ServerPlayer player, long amount) {
        if (amount < 0L || balance(player) < amount) return false;
        set(player, balance(player) - amount);
        return true;
    }

    public static boolean pay(ServerPlayer sender, ServerPlayer recipient, long amount) {
        if (sender == null || recipient == null || sender == recipient || amount <= 0L) return false;
        if (!take(sender, amount)) return false;
        add(recipient, amount);
        return true;
    }

    public static int scenarioReward(String rawGrade) {
        String grade = rawGrade == null ? "" : rawGrade.toLowerCase(Locale.ROOT);
        int base = NebulaConfig.scenarioCoinBase();
        // The substring tests run in the order listed, so a grade containing both "quasi" and
        // "myth" gets 100. Single letters must match exactly, and null or unknown grades get 1.
        // For example, with a base of 50, grade "A" gives 50 × 8 = 400.
        int multiplier = grade.contains("myth") ? 100
                : grade.contains("quasi") ? 60
                : (grade.contains("narrative") || grade.contains("legend")) ? 35
                : grade.contains("historical") ? 20
                : grade.equals("s") ? 12
                : grade.equals("a") ? 8
                : grade.equals("b") ? 5
                : grade.equals("c") ? 3
                : (grade.equals("d") || grade.equals("e")) ? 2 : 1;
        long value = (long) base * multiplier;
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, value));
    }

    public static void copyAll(ServerPlayer original, ServerPlayer clone) {
        if (original == null || clone == null) return;
        set(clone, balance(original));
    }

    private static CompoundTag persisted(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        return root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND) ? root.getCompound(PLAYER_PERSISTED).copy() : new CompoundTag();
    }

    private static void save(ServerPlayer player, CompoundTag persisted) {
        player.getPersistentData().put(PLAYER_PERSISTED, persisted);
    }
}
