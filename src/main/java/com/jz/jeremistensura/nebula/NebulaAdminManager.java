/*
 * Carries out administrator commands on Nebulas held in NebulaSavedData: creating, deleting and
 * renaming them, membership and leadership, prestige, level, treasury, headquarters relocation,
 * and player coin balances. Each command finds its Nebula by its raw name through
 * NebulaManager.find. It returns 1 on success and 0 when the request is rejected; create instead
 * returns the value of NebulaManager.fail. Commands that change data call setDirty on the saved
 * data so the change is persisted, and delete, rename, leadership and relocation first take a
 * NebulaManager.backup of the Nebula.
 */
package com.jz.jeremistensura.nebula;

import com.jz.jeremistensura.config.NebulaConfig;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class NebulaAdminManager {
    private NebulaAdminManager() {}

    public static int create(ServerPlayer founder, String name, String tag, String description, String emblem,
                             String primary, String secondary, String mode, String alignment, String dimension) {
        if (founder == null || NebulaManager.membership(founder) != null) return NebulaManager.fail(founder, "That founder already belongs to a Nebula.");
        NebulaSavedData data = NebulaManager.data(founder.getServer());
        int minimumNameLength = NebulaConfig.minimumNameLength();
        int maximumNameLength = NebulaConfig.maximumNameLength();
        // The limit passed is one more than the maximum so that an over-long name can still reach,
        // and fail, the length check below.
        String cleanedName = NebulaManager.cleanText(name, maximumNameLength + 1);
        // Drops every non-alphanumeric character and uppercases the rest, so "ab-1" becomes "AB1".
        String cleanedTag = tag.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
        // Formatting is checked on the raw input rather than the cleaned text. A banned word
        // anywhere inside the lowercased name rejects it.
        if (hasFormatting(name) || hasFormatting(tag) || cleanedName.length() < minimumNameLength || cleanedName.length() > maximumNameLength
                || cleanedTag.length() < 2 || cleanedTag.length() > 8
                || NebulaConfig.bannedNames().stream().anyMatch(cleanedName.toLowerCase(Locale.ROOT)::contains)) {
            return NebulaManager.fail(founder, "Choose a permitted " + minimumNameLength + "-" + maximumNameLength
                    + " character name and 2-8 character tag without formatting codes.");
        }
        // Both the name and the tag must be unique among existing Nebulas, compared without regard
        // to case.
        if (data.nebulas().stream().anyMatch(value -> value.name().equalsIgnoreCase(cleanedName)
                || value.shortTag().equalsIgnoreCase(cleanedTag))) return NebulaManager.fail(founder, "That Nebula name or tag already exists.");
        Nebula nebula = Nebula.create(cleanedName, cleanedTag,
                NebulaManager.cleanText(description, 160), emblem, NebulaManager.parseColor(primary, 0x6D4CFF),
                NebulaManager.parseColor(secondary, 0xB388FF), Nebula.RecruitmentMode.parse(mode),
                Nebula.Alignment.parse(alignment), founder.getUUID(), founder.getGameProfile().getName(), System.currentTimeMillis());
        data.add(nebula);
        // The Nebula is already in the saved data at this point. If no headquarters can be
        // established, the record is removed again so it does not stay without one.
        if (!NebulaManager.adminEstablishHeadquarters(founder.getServer(), nebula, Nebula.Dimension.parse(dimension), founder.getUUID())) {
            data.remove(nebula.id()); return NebulaManager.fail(founder, "The requested Nebula dimension is unavailable.");
        }
        data.setDirty();
        NebulaManager.syncVisibleTag(founder);
        founder.sendSystemMessage(Component.literal("Administrator-created Nebula: " + nebula.name() + ".").withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    public static int delete(MinecraftServer server, String rawNebula) {
        Nebula nebula = NebulaManager.find(server, rawNebula);
        if (nebula == null) return 0;
        NebulaManager.backup(server, "admin_delete_" + nebula.id(), nebula.id());
        // Online members have their shared extra skill and managed name tag removed while the
        // Nebula still exists. Relations held by other Nebulas are cleared before the record
        // itself is dropped.
        NebulaManager.forOnlineMembers(server, nebula, player -> {
            NebulaManager.removeSharedExtraSkill(player, nebula);
            NebulaManager.removeManagedNameTag(player);
        });
        NebulaDiplomacyManager.removeAllRelations(server, nebula);
        NebulaManager.data(server).remove(nebula.id()); return 1;
    }

    public static int rename(MinecraftServer server, String rawNebula, String name, String tag) {
        Nebula nebula = NebulaManager.find(server, rawNebula);
        if (nebula == null) return 0;
        int minimumNameLength = NebulaConfig.minimumNameLength();
        int maximumNameLength = NebulaConfig.maximumNameLength();
        String cleanedName = NebulaManager.cleanText(name, maximumNameLength + 1);
        String cleanedTag = tag.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
        if (hasFormatting(name) || hasFormatting(tag) || cleanedName.length() < minimumNameLength || cleanedName.length() > maximumNameLength
                || cleanedTag.length() < 2 || cleanedTag.length() > 8
                || NebulaConfig.bannedNames().stream().anyMatch(cleanedName.toLowerCase(Locale.ROOT)::contains)) return 0;
        // The Nebula itself is excluded, so it may keep its own name or tag, for example when only
        // the letter case changes.
        boolean duplicate = NebulaManager.all(server).stream().anyMatch(value -> !value.id().equals(nebula.id())
                && (value.name().equalsIgnoreCase(cleanedName) || value.shortTag().equalsIgnoreCase(cleanedTag)));
        if (duplicate) return 0;
        NebulaManager.backup(server, "admin_rename_" + nebula.id(), nebula.id());
        nebula.name = cleanedName; nebula.shortTag = cleanedTag;
        nebula.log(System.currentTimeMillis(), null, "admin_rename", cleanedName + " [" + cleanedTag + "]");
        // Each online member's visible tag is resynced so the new tag shows at once.
        NebulaManager.data(server).setDirty(); NebulaManager.forOnlineMembers(server, nebula, NebulaManager::syncVisibleTag);
        return 1;
    }

    private static boolean hasFormatting(String value) {
        // Matches the section sign or an ampersand code such as "&a" or "&l". The check runs on
        // the lowercased value, so "&A" is caught too.
        return value != null && (value.indexOf(0x00A7) >= 0 || value.toLowerCase(Locale.ROOT).matches(".*&[0-9a-fk-or].*"));
    }

    public static int addMember(ServerPlayer target, String rawNebula) {
        Nebula nebula = NebulaManager.find(target.getServer(), rawNebula);
        // A player who already belongs to any Nebula cannot be added, and neither can anyone to a
        // full Nebula.
        if (nebula == null || NebulaManager.membership(target) != null || nebula.isFull()) return 0;
        nebula.members.put(target.getUUID(), new Nebula.Member(target.getUUID(), target.getGameProfile().getName(), "member", System.currentTimeMillis()));
        nebula.log(System.currentTimeMillis(), null, "admin_add_member", target.getGameProfile().getName()); NebulaManager.data(target.getServer()).setDirty();
        // Runs the login handling for the target straight away rather than waiting for their next
        // login.
        NebulaManager.onLogin(target); return 1;
    }

    public static int removeMember(ServerPlayer target) {
        Nebula nebula = NebulaManager.membership(target);
        if (nebula == null) return 0;
        // The founder and the current leader cannot be removed this way.
        if (target.getUUID().equals(nebula.founder) || target.getUUID().equals(nebula.leader)) return 0;
        NebulaManager.removeSharedExtraSkill(target, nebula);
        NebulaManager.removeManagedNameTag(target);
        nebula.members.remove(target.getUUID()); nebula.log(System.currentTimeMillis(), null, "admin_remove_member", target.getGameProfile().getName());
        NebulaManager.data(target.getServer()).setDirty(); return 1;
    }

    public static int removeMember(MinecraftServer server, String rawNebula, ServerPlayer target) {
        Nebula expected = NebulaManager.find(server, rawNebula);
        // Compares by reference, so the target's membership must be the very Nebula instance found
        // by that name.
        if (expected == null || target == null || NebulaManager.membership(target) != expected) return 0;
        return removeMember(target);
    }

    public static int setLeader(ServerPlayer target, String rawNebula) {
        Nebula nebula = NebulaManager.find(target.getServer(), rawNebula);
        if (nebula == null || nebula.member(target.getUUID()) == null) return 0;
        NebulaManager.backup(target.getServer(), "leadership_" + nebula.id(), nebula.id());
        Nebula.Member previous = nebula.member(nebula.leader);
        // The old leader is demoted to executive unless they are the founder. The founder keeps
        // their role even when made leader, as the next lines show.
        if (previous != null && !previous.playerId.equals(nebula.founder)) previous.role = "executive";
        nebula.leader = target.getUUID();
        // The null check above guarantees that this member exists.
        if (!target.getUUID().equals(nebula.founder)) nebula.member(target.getUUID()).role = "leader";
        nebula.log(System.currentTimeMillis(), null, "admin_set_leader", target.getGameProfile().getName()); NebulaManager.data(target.getServer()).setDirty(); return 1;
    }

    public static int prestige(MinecraftServer server, String rawNebula, long amount, boolean set) {
        Nebula nebula = NebulaManager.find(server, rawNebula); if (nebula == null) return 0;
        // A set value is clamped at 0. An added value goes through safeAdd and is then clamped at
        // 0. The level is recalculated from the result.
        nebula.prestige = set ? Math.max(0L, amount) : Math.max(0L, NebulaManager.safeAdd(nebula.prestige, amount));
        NebulaManager.recalculateLevel(server, nebula); nebula.log(System.currentTimeMillis(), null, "admin_prestige", (set ? "set " : "add ") + amount);
        NebulaManager.data(server).setDirty(); return 1;
    }

    public static int level(MinecraftServer server, String rawNebula, int level) {
        Nebula nebula = NebulaManager.find(server, rawNebula); if (nebula == null) return 0;
        // The level is clamped to 1..5. Prestige is then raised, never lowered, to the threshold
        // for that level, so the two stay consistent.
        int previous = nebula.level; nebula.level = Math.max(1, Math.min(5, level));
        nebula.prestige = Math.max(nebula.prestige, nebula.level <= 1 ? 0L : NebulaConfig.prestigeForLevel(nebula.level));
        // Only a rise counts as headquarters upgrades: going from level 2 to level 4 adds 2
        // upgrades and records a trigger amount of 2. Lowering the level adds nothing, but the
        // LEVEL trigger is recorded either way.
        if (nebula.level > previous) { nebula.headquartersUpgrades += nebula.level - previous; NebulaManager.recordStoryTrigger(server, nebula, NebulaStories.Trigger.HEADQUARTERS_UPGRADES, nebula.level - previous); }
        NebulaManager.recordStoryTrigger(server, nebula, NebulaStories.Trigger.LEVEL, nebula.level);
        NebulaManager.applyHeadquartersUpgrades(server, nebula); nebula.log(System.currentTimeMillis(), null, "admin_level", Integer.toString(nebula.level));
        NebulaManager.data(server).setDirty(); return 1;
    }

    public static int treasury(MinecraftServer server, String rawNebula, String rawCurrency, double amount) {
        Nebula nebula = NebulaManager.find(server, rawNebula); if (nebula == null || !Double.isFinite(amount)) return 0;
        // The amount is signed and added to the chosen currency. Coins and story authority use
        // Math.round, so 2.5 becomes 3 and -2.5 becomes -2. An unknown currency returns 0 without
        // logging anything.
        switch (Nebula.normalize(rawCurrency)) {
            case "coins" -> nebula.coins = Math.max(0L, NebulaManager.safeAdd(nebula.coins, Math.round(amount)));
            case "ep" -> nebula.treasuryEp = finiteTreasurySum(nebula.treasuryEp, amount);
            case "mp" -> nebula.treasuryMp = finiteTreasurySum(nebula.treasuryMp, amount);
            case "probability" -> nebula.treasuryProbability = finiteProbabilitySum(nebula.treasuryProbability, amount);
            case "authority", "story_authority" -> nebula.storyAuthority = Math.max(
                    0L, NebulaManager.safeAdd(nebula.storyAuthority, Math.round(amount)));
            default -> { return 0; }
        }
        nebula.log(System.currentTimeMillis(), null, "admin_treasury", rawCurrency + " " + amount);
        NebulaManager.data(server).setDirty(); return 1;
    }

    private static double finiteTreasurySum(double current, double amount) {
        // A non-finite current value counts as 0. If the sum overflows to infinity, it saturates
        // at Double.MAX_VALUE for a positive amount and at 0 otherwise.
        if (!Double.isFinite(amount)) return Double.isFinite(current) ? Math.max(0D, current) : 0D;
        double safeCurrent = Double.isFinite(current) ? Math.max(0D, current) : 0D;
        double updated = safeCurrent + amount;
        if (!Double.isFinite(updated)) return amount > 0D ? Double.MAX_VALUE : 0D;
        return Math.max(0D, updated);
    }

    private static int finiteProbabilitySum(int current, double amount) {
        // A negative current value counts as 0. The result is clamped to 0..Integer.MAX_VALUE
        // before the cast.
        double updated = Math.max(0, current) + amount;
        if (!Double.isFinite(updated)) return amount > 0D ? Integer.MAX_VALUE : 0;
        return (int) Math.max(0D, Math.min(2_147_483_647D, updated));
    }

    public static int relocate(MinecraftServer server, String rawNebula, String rawDimension) {
        Nebula nebula = NebulaManager.find(server, rawNebula); Nebula.Dimension dimension = Nebula.Dimension.parse(rawDimension);
        // Refused while the Nebula or one of its allies is in a war, or when the config disables
        // headquarters or relocation.
        if (nebula == null || NebulaWarManager.activeForNebulaOrAlly(server, nebula) != null || !NebulaConfig.headquartersEnabled() || !NebulaConfig.allowRelocation()) return 0;
        NebulaManager.backup(server, "relocation_" + nebula.id(), nebula.id());
        // Prefers an existing headquarters in the target dimension; otherwise it takes the first
        // key the headquarters map yields. If the Nebula has no headquarters at all, one is simply
        // established.
        Nebula.Dimension origin = nebula.headquarters.containsKey(dimension) ? dimension : nebula.headquarters.keySet().stream().findFirst().orElse(null);
        if (origin == null) return NebulaManager.adminEstablishHeadquarters(server, nebula, dimension, null) ? 1 : 0;
        // The origin is removed before establishing the new headquarters. If establishing fails,
        // the previous entry is put back below.
        Nebula.Headquarters previous = nebula.headquarters.remove(origin);
        if (NebulaManager.adminEstablishHeadquarters(server, nebula, dimension, null)) {
            nebula.log(System.currentTimeMillis(), null, "admin_relocation", origin.display() + " -> " + dimension.display());
            NebulaManager.data(server).setDirty(); return 1;
        }
        nebula.headquarters.put(origin, previous); NebulaManager.data(server).setDirty(); return 0;
    }

    public static int relocateAuto(MinecraftServer server, String rawNebula) {
        Nebula nebula = NebulaManager.find(server, rawNebula); if (nebula == null) return 0;
        // Picks the first Dimension constant in declaration order where the Nebula has no
        // headquarters. If every dimension already has one, nothing happens.
        Nebula.Dimension target = Arrays.stream(Nebula.Dimension.values()).filter(dimension -> nebula.headquarters(dimension) == null).findFirst().orElse(null);
        return target == null ? 0 : relocate(server, rawNebula, target.id());
    }

    public static int coins(ServerPlayer target, long amount, Mode mode) {
        // ADD and SET report success even when CoinManager clamps the value. REMOVE reports 0 when
        // the balance is too small.
        return switch (mode) { case ADD -> { CoinManager.add(target, amount); yield 1; } case REMOVE -> CoinManager.take(target, amount) ? 1 : 0; case SET -> { CoinManager.set(target, amount); yield 1; } };
    }

    public enum Mode { ADD, REMOVE, SET }
}
