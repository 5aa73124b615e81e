/*
 * Holds one scenario record and converts it to and from an NBT compound, storing enum constants by
 * name. save leaves null ids out and writes null strings as empty. load reverses that, giving a
 * fresh random id when none is stored and fixed default constants when an enum key is missing or
 * holds an unknown name. The static value and grade helpers are shared with the draft and template
 * code, and pretty builds the display names that title and Difficulty.display show.
 */
package com.jz.jeremistensura.scenario;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** One personal scenario of an Incarnation: who issued it, what clears it, its limits, reward and failure result. */
public class Scenario {
    public enum Difficulty {
        F, E, D, C, B, A, S, HISTORICAL, NARRATIVE, MYTHICAL;
        /**
         * Ordinal rank used for grade comparisons: F is 0, S is 6 and MYTHICAL is 9, so reordering
         * the constants changes every comparison against level.
         */
        public final int level = ordinal();
        /**
         * For example HISTORICAL becomes "Historical-Grade".
         */
        public String display() { return pretty(name()) + "-Grade"; }
    }
    public enum Status { OFFERED, ACTIVE, COMPLETED, FAILED, CANCELLED }
    /** HUNT kills, COLLECTION held items, EXPLORATION blocks travelled, SURVIVAL fatal blows survived, ASSASSINATION/PROTECTION the tracked entity; SKILL_TRIAL is run by its owner. */
    public enum Type { HUNT, COLLECTION, EXPLORATION, SURVIVAL, ASSASSINATION, PROTECTION, SKILL_TRIAL }
    public enum Scope { PERSONAL }
    public enum RewardType { EP, MP, ITEM, PERMANENT_ABILITY }
    public enum PenaltyType { DEBUFF, EP_LOSS, MP_LOSS }

    /**
     * id is set by the issuer or by load; shortId and find depend on it being non-null.
     */
    public UUID id, sponsor, trackedEntity;
    public boolean dokkaebiHosted;
    public String sponsorSnapshot = "", target = "", rewardId = "", penaltyId = "", customName = "", customTitle = "", modifiers = "";
    public double amount = 1, progress, rewardAmount, penaltyAmount;
    /** Deaths this scenario still allows; the last one fails it. 0 = deaths do not count. */
    public int lives;
    /**
     * timeLimitTicks is the length in ticks (0 means no limit); deadlineGameTime is the absolute
     * game time set on acceptance, 0 while there is none.
     */
    public long timeLimitTicks, deadlineGameTime;
    public Type type = Type.HUNT;
    public Difficulty difficulty = Difficulty.F;
    public Status status = Status.OFFERED;
    public Scope scope = Scope.PERSONAL;
    public RewardType rewardType = RewardType.EP;
    public PenaltyType penaltyType = PenaltyType.DEBUFF;
    public ItemStack rewardStack = ItemStack.EMPTY;
    /** Filled in by some issuers but read by nothing, so not saved. */
    public UUID incarnation;
    /**
     * save writes neither these nor the two times below, so a loaded scenario has them null or
     * zero.
     */
    public String rankSnapshot, objective;
    public long createdGameTime, acceptedGameTime;

    /**
     * The first eight hex characters of the id, the text players type to accept, decline or view
     * it.
     */
    public String shortId() { return id.toString().substring(0, 8); }
    /**
     * COMPLETED, FAILED and CANCELLED are terminal; terminal scenarios get no more progress and
     * count toward the finished history kept on save.
     */
    public boolean terminal() { return status != Status.OFFERED && status != Status.ACTIVE; }
    /**
     * With no custom title a HUNT scenario is shown as "Hunt Scenario".
     */
    public String title() { return customTitle == null || customTitle.isBlank() ? pretty(type.name()) + " Scenario" : customTitle; }

    /**
     * Lowercases the text, splits it on runs of spaces and underscores, skips empty parts and
     * capitalizes each word: "SKILL_TRIAL" gives "Skill Trial".
     */
    public static String pretty(String raw) {
        StringBuilder out = new StringBuilder();
        for (String part : raw.toLowerCase(Locale.ROOT).split("[ _]+")) if (!part.isEmpty()) out.append(out.isEmpty() ? "" : " ").append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        return out.toString();
    }

    /**
     * Optional ids and an empty reward stack are left out rather than written, so load must check
     * that a key is present before reading it.
     */
    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag t = new CompoundTag();
        putId(t, "Id", id); putId(t, "Sponsor", sponsor); putId(t, "Tracked", trackedEntity);
        t.putBoolean("Dokkaebi", dokkaebiHosted);
        t.putString("SponsorName", s(sponsorSnapshot)); t.putString("Target", s(target));
        t.putString("RewardId", s(rewardId)); t.putString("PenaltyId", s(penaltyId)); t.putString("CustomName", s(customName)); t.putString("CustomTitle", s(customTitle)); t.putString("Modifiers", s(modifiers));
        t.putDouble("Amount", amount); t.putDouble("Progress", progress); t.putDouble("Reward", rewardAmount); t.putDouble("Penalty", penaltyAmount);
        t.putInt("Lives", lives);
        t.putLong("Limit", timeLimitTicks); t.putLong("Deadline", deadlineGameTime);
        t.putString("Type", type.name()); t.putString("Difficulty", difficulty.name()); t.putString("Status", status.name());
        t.putString("RewardType", rewardType.name()); t.putString("PenaltyType", penaltyType.name());
        if (!rewardStack.isEmpty()) t.put("RewardStack", rewardStack.save(registries));
        return t;
    }

    private static void putId(CompoundTag t, String key, UUID value) { if (value != null) t.putUUID(key, value); }
    private static String s(String value) { return value == null ? "" : value; }

    /**
     * Missing numeric and string keys read as 0 and empty; enum keys that are missing or unknown
     * fall back to the defaults given below.
     */
    public static Scenario load(CompoundTag t, HolderLookup.Provider registries) {
        Scenario s = new Scenario();
        s.id = t.hasUUID("Id") ? t.getUUID("Id") : UUID.randomUUID();
        s.sponsor = t.hasUUID("Sponsor") ? t.getUUID("Sponsor") : null;
        s.trackedEntity = t.hasUUID("Tracked") ? t.getUUID("Tracked") : null;
        s.dokkaebiHosted = t.getBoolean("Dokkaebi");
        s.sponsorSnapshot = t.getString("SponsorName"); s.target = t.getString("Target");
        s.rewardId = t.getString("RewardId"); s.penaltyId = t.getString("PenaltyId"); s.customName = t.getString("CustomName"); s.customTitle = t.getString("CustomTitle"); s.modifiers = t.getString("Modifiers");
        s.amount = t.getDouble("Amount"); s.progress = t.getDouble("Progress"); s.rewardAmount = t.getDouble("Reward"); s.penaltyAmount = t.getDouble("Penalty");
        s.lives = t.getInt("Lives");
        s.timeLimitTicks = t.getLong("Limit"); s.deadlineGameTime = t.getLong("Deadline");
        s.type = value(Type.class, t.getString("Type"), Type.HUNT); s.difficulty = value(Difficulty.class, t.getString("Difficulty"), Difficulty.F);
        // An unreadable status loads as CANCELLED, which is terminal, so such a record never
        // resumes as offered or active.
        s.status = value(Status.class, t.getString("Status"), Status.CANCELLED);
        s.rewardType = value(RewardType.class, t.getString("RewardType"), RewardType.EP); s.penaltyType = value(PenaltyType.class, t.getString("PenaltyType"), PenaltyType.DEBUFF);
        if (t.contains("RewardStack")) s.rewardStack = ItemStack.parseOptional(registries, t.getCompound("RewardStack"));
        return s;
    }

    /**
     * Any name that is not a constant of the enum, including the empty string of a missing key,
     * returns the fallback instead of throwing.
     */
    static <E extends Enum<E>> E value(Class<E> type, String name, E fallback) {
        try { return Enum.valueOf(type, name); } catch (IllegalArgumentException ignored) { return fallback; }
    }

    /** The grade constant written as "f", "Historical" or "historical-grade"; null when there is none. */
    public static <E extends Enum<E>> E grade(Class<E> type, String raw) { return value(type, raw.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace("_GRADE", ""), null); }
}
