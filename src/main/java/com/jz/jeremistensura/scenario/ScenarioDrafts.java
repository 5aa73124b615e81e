/*
 * Keeps one in-memory quest draft per sponsor, tied to the player it will be offered to, and turns
 * it into a real scenario on that player's saved list. get(sponsor, target) replaces a draft that
 * names a different target, so switching targets discards earlier edits. issue runs its permission
 * and input checks first and only then takes the sponsor's payment. It then builds an OFFERED
 * scenario, appends it through ScenarioManager and drops the draft. Templates save and load only
 * the reusable fields, so the receiving player and any tracked player must be chosen again.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.config.ConstellationItemWhitelist;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.starstream.PaidServiceManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** The quest builder state of each player Constellation, keyed by sponsor. */
public final class ScenarioDrafts {
    /**
     * Held only in memory and keyed by sponsor UUID: one draft per sponsor, not kept across a
     * restart.
     */
    private static final Map<UUID, Draft> DRAFTS = new HashMap<>();

    private ScenarioDrafts() {}

    /**
     * Editable fields mirror Scenario; target is the receiving player, trackedEntity the player
     * named by ASSASSINATION and PROTECTION.
     */
    public static final class Draft {
        public UUID target, trackedEntity;
        public Scenario.Type type = Scenario.Type.HUNT;
        public Scenario.Difficulty difficulty = Scenario.Difficulty.F;
        public Scenario.RewardType rewardType = Scenario.RewardType.EP;
        public Scenario.PenaltyType penaltyType = Scenario.PenaltyType.DEBUFF;
        public String targetId = "hostile";
        public double amount = 1, reward, penalty;
        public long seconds;
        public int lives = 1;
        public ItemStack rewardStack = ItemStack.EMPTY;
        private final HolderLookup.Provider registries;

        /**
         * registries comes from the sponsor and is used to encode and decode the reward stack in
         * templates.
         */
        Draft(UUID target, HolderLookup.Provider registries) { this.target = target; this.registries = registries; }

        /**
         * Maps each type to an objective key; this switch expression has no default, so every new
         * Type constant needs a case here to compile.
         */
        public String objective() {
            return switch (type) {
                case HUNT -> "kill_hostile";
                case COLLECTION -> "collect_item";
                case EXPLORATION -> "travel";
                case SURVIVAL -> "survive_fatal";
                case ASSASSINATION -> "kill_target";
                case PROTECTION -> "protect_target";
                case SKILL_TRIAL -> "skill_trial";
            };
        }

        /** The reusable part of the draft (not who receives it or which player it names). */
        public CompoundTag saveTemplate() {
            CompoundTag t = new CompoundTag();
            t.putString("Type", type.name()); t.putString("Difficulty", difficulty.name()); t.putString("RewardType", rewardType.name()); t.putString("PenaltyType", penaltyType.name());
            // Tracked types store no target id, since the player they name is not part of a
            // reusable template.
            t.putString("Target", type == Scenario.Type.ASSASSINATION || type == Scenario.Type.PROTECTION ? "" : targetId);
            t.putDouble("Amount", amount); t.putLong("Seconds", seconds); t.putDouble("Reward", reward); t.putDouble("Penalty", penalty); t.putInt("Lives", lives);
            if (!rewardStack.isEmpty()) t.put("Stack", rewardStack.save(registries));
            return t;
        }

        public void loadTemplate(CompoundTag t) {
            type = Scenario.value(Scenario.Type.class, t.getString("Type"), Scenario.Type.HUNT);
            difficulty = Scenario.value(Scenario.Difficulty.class, t.getString("Difficulty"), Scenario.Difficulty.F);
            rewardType = Scenario.value(Scenario.RewardType.class, t.getString("RewardType"), Scenario.RewardType.EP);
            penaltyType = Scenario.value(Scenario.PenaltyType.class, t.getString("PenaltyType"), Scenario.PenaltyType.DEBUFF);
            // The tracked entity is cleared, so a loaded tracked template needs its player chosen
            // again; target, the receiving player, is kept.
            targetId = t.getString("Target"); trackedEntity = null;
            // Absent keys read as 0, so a template without Lives loads with deaths not counted.
            amount = t.getDouble("Amount"); seconds = t.getLong("Seconds"); reward = t.getDouble("Reward"); penalty = t.getDouble("Penalty"); lives = t.getInt("Lives");
            rewardStack = t.contains("Stack") ? ItemStack.parseOptional(registries, t.getCompound("Stack")) : ItemStack.EMPTY;
        }
    }

    /**
     * Overwrites any existing draft of this sponsor.
     */
    public static void start(ServerPlayer sponsor, ServerPlayer target) { DRAFTS.put(sponsor.getUUID(), new Draft(target.getUUID(), sponsor.registryAccess())); }

    /** The sponsor's draft for that target, started fresh when there is none. */
    public static Draft get(ServerPlayer sponsor, ServerPlayer target) {
        Draft draft = DRAFTS.get(sponsor.getUUID());
        // A draft for another target is replaced, not kept beside the new one.
        if (draft == null || !draft.target.equals(target.getUUID())) start(sponsor, target);
        return DRAFTS.get(sponsor.getUUID());
    }

    public static Draft get(ServerPlayer sponsor) { return DRAFTS.get(sponsor.getUUID()); }

    public static void clear(ServerPlayer sponsor) { DRAFTS.remove(sponsor.getUUID()); }

    /** The typed numbers of the editor, validated here. */
    public static void setExactNumbers(ServerPlayer sponsor, ServerPlayer target, double amount, long seconds, double reward, double penalty, int lives) {
        // isFinite is tested first because NaN would pass every range test after it, since NaN <=
        // 0 is false.
        if (!Double.isFinite(amount) || !Double.isFinite(reward) || !Double.isFinite(penalty) || amount <= 0 || seconds < 0 || reward < 0 || penalty < 0 || lives < 0) {
            sponsor.sendSystemMessage(Component.literal("Amount must be positive; time, reward, penalty and lives cannot be negative.").withStyle(ChatFormatting.RED));
            return;
        }
        Draft d = get(sponsor, target);
        // Amount is rounded up and capped: 2.3 becomes 3 and 5,000,000 becomes 1,000,000; the
        // other values are only capped.
        d.amount = Math.min(1_000_000, Math.ceil(amount));
        d.seconds = Math.min(604_800, seconds);
        d.reward = Math.min(1e12, reward);
        d.penalty = Math.min(1e12, penalty);
        d.lives = Math.min(99, lives);
        sponsor.sendSystemMessage(Component.literal("Scenario values applied.").withStyle(ChatFormatting.GREEN));
    }

    /** Checks everything, then takes the cost (EP for EP/MP rewards, the exact stack for item rewards) and offers the scenario. */
    public static boolean issue(ServerPlayer sponsor, ServerPlayer target, Draft d) {
        // Check order: paid service, sponsorship, feature switch, open slot count, draft
        // completeness, then payment. Each failure messages the sponsor and returns false before
        // anything is taken.
        if (!PaidServiceManager.requireActive(sponsor, "Scenarios")) return false;
        if (!RegressorCommand.isSponsorOf(sponsor, target)) return fail(sponsor, "That player is not your incarnation.");
        if (!FeatureConfig.personalScenariosEnabled()) return fail(sponsor, "Personal scenarios are disabled on this server.");
        if (ScenarioManager.activeCount(target) >= ScenarioManager.activeLimit(target)) return fail(sponsor, "That incarnation already has " + ScenarioManager.activeLimit(target) + " active or offered scenarios.");
        // Tracked types need a chosen player; their amount is forced to 1 below because a matching
        // kill sets progress straight to the amount.
        boolean tracked = d.type == Scenario.Type.ASSASSINATION || d.type == Scenario.Type.PROTECTION;
        if (tracked && d.trackedEntity == null) return fail(sponsor, "Choose the player this scenario targets.");
        if (d.type == Scenario.Type.PROTECTION && d.seconds <= 0) return fail(sponsor, "Protection scenarios need a time limit.");
        if (d.type == Scenario.Type.COLLECTION && !BuiltInRegistries.ITEM.containsKey(ResourceLocation.tryParse(d.targetId))) return fail(sponsor, "Choose the item to collect.");
        boolean item = d.rewardType == Scenario.RewardType.ITEM;
        if (item && d.rewardStack.isEmpty()) return fail(sponsor, "Select the reward stack first.");
        if (item && !ConstellationItemWhitelist.isAllowed(BuiltInRegistries.ITEM.getKey(d.rewardStack.getItem()))) return fail(sponsor, "That item cannot be a scenario reward on this server.");
        // slotOf needs one slot holding the whole stack; the same items split across two slots are
        // not found.
        int slot = item ? slotOf(sponsor, d.rewardStack) : -1;
        if (item && slot < 0) return fail(sponsor, "You no longer carry the selected reward stack.");
        // EP is charged only for EP and MP rewards above zero, and only after every other check
        // has passed; a failed deduction stops here with nothing taken.
        if (!item && d.reward > 0 && !RegressorCommand.deductSponsorEp(sponsor, d.reward)) return fail(sponsor, "You need " + (long) d.reward + " EP to fund that reward.");
        // Removes exactly the reward count from the slot that was found; the scenario keeps its
        // own copy in rewardStack, so this is the point where the items leave the sponsor.
        if (item) sponsor.getInventory().getItem(slot).shrink(d.rewardStack.getCount());

        Scenario s = new Scenario();
        s.id = UUID.randomUUID();
        s.sponsor = sponsor.getUUID();
        s.sponsorSnapshot = sponsor.getName().getString();
        s.type = d.type;
        s.target = d.targetId;
        s.trackedEntity = d.trackedEntity;
        s.amount = tracked ? 1 : d.amount;
        // Seconds become ticks at 20 per second, so 300 seconds gives 6000 ticks; the deadline
        // itself is set only on acceptance.
        s.timeLimitTicks = d.seconds * 20;
        s.difficulty = d.difficulty;
        s.rewardType = d.rewardType;
        s.rewardAmount = d.reward;
        s.rewardStack = item ? d.rewardStack.copy() : ItemStack.EMPTY;
        s.penaltyType = d.penaltyType;
        s.penaltyAmount = d.penalty;
        s.lives = d.lives;
        // Status stays at its default OFFERED; the title reads like "Name's Hunt Scenario".
        s.customTitle = sponsor.getName().getString() + "'s " + Scenario.pretty(d.type.name()) + " Scenario";
        // scenarios returns freshly loaded copies, so the new entry persists only through the save
        // call that follows.
        List<Scenario> list = ScenarioManager.scenarios(target);
        list.add(s);
        ScenarioManager.save(target, list);
        // The draft is dropped only after a successful issue; a failed issue leaves it for more
        // editing.
        clear(sponsor);
        sponsor.sendSystemMessage(Component.literal("Offered " + s.title() + " to " + target.getName().getString() + ".").withStyle(ChatFormatting.GOLD));
        target.sendSystemMessage(Component.literal("[Sponsor Scenario] " + sponsor.getName().getString() + " offers you " + s.title() + " (" + s.difficulty.display() + "): "
                + ScenarioManager.objectiveText(s) + " Use /jeremistensura scenario accept " + s.shortId() + " or decline " + s.shortId() + ".").withStyle(ChatFormatting.GOLD));
        return true;
    }

    /**
     * Returns the first slot holding the same item and components with at least the wanted count,
     * or -1.
     */
    private static int slotOf(ServerPlayer player, ItemStack wanted) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (ItemStack.isSameItemSameComponents(stack, wanted) && stack.getCount() >= wanted.getCount()) return i;
        }
        return -1;
    }

    /**
     * Sends the message in red and returns false, so each check can return it directly.
     */
    private static boolean fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return false;
    }
}
