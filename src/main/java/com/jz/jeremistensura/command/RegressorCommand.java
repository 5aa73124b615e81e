/*
 * Manages player Constellations: a grade derived from EP and completed Stories, an optional
 * permanent alias, and permanent contracts that bestow owned abilities on another player for EP.
 * The grade is a stored high-water mark in the player's ConstellationData compound. A contract
 * writes the sponsor UUID and the list of granted ability ids onto the target, and the target's
 * UUID onto the sponsor's Incarnation roster. endContract undoes the target's side of that record.
 * The Oldest Dream's Regressor offer is a boolean flag on the target, set by
 * forceNpcRegressorOffer and cleared by answerDreamOffer. Public helpers expose grade checks, EP
 * deduction and refund, ability eligibility and costs to other classes.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.skill.TheOldestDreamSkill;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.jz.jeremistensura.story.GiantStoryRegistry;
import com.jz.jeremistensura.story.PlayerStoryData;
import com.jz.jeremistensura.story.StoryEventContext;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;
import com.jz.jeremistensura.story.StoryGrade;
import com.jz.jeremistensura.story.StoryRegistry;
import com.jz.jeremistensura.util.SponsorAbilityGrantHelper;
import com.mojang.brigadier.arguments.StringArgumentType;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Player-Constellation contracts: grades, EP ledger, bestowable abilities, contract paths and the Oldest Dream's Regressor offer. */
public final class RegressorCommand {
    /**
     * Keys inside the compound returned by ConstellationData.data. The contract sponsor key itself
     * lives on ConstellationData.
     */
    private static final String GRADE = "JeremisConstellationGrade", ALIAS = "JeremisConstellationAlias",
            GRANTED = "JeremisContractAbilities", DREAM_OFFER = "JeremisOldestDreamOffer";
    private static final ResourceLocation REGRESSOR = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "regressor");
    private static final ResourceLocation OLDEST_DREAM = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "the_oldest_dream");
    /**
     * Indexed by grade number 0 to 3. Every lookup relies on grades staying in that range.
     */
    private static final String[] GRADE_NAMES = {"None", "Historical-grade", "Narrative-grade", "Mythical-grade"};
    /**
     * Minimum EP the sponsor must hold to form a Regressor contract. The failure text repeats this
     * figure, so both must change together.
     */
    private static final double REGRESSOR_EP = 20_000_000D;

    private RegressorCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(Commands.literal("contract")
                        .then(Commands.literal("self").then(Commands.argument("ability", StringArgumentType.greedyString())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(List.of(REGRESSOR.toString()), b))
                                .executes(ctx -> contract(ctx.getSource().getPlayerOrException(), ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "ability")))))
                        .then(Commands.argument("player", EntityArgument.player()).then(Commands.argument("ability", StringArgumentType.greedyString())
                                .suggests((ctx, b) -> {
                                    // Suggestions run per keystroke, and this throws for
                                    // non-player sources, so console tab completion yields nothing
                                    // here.
                                    ServerPlayer sponsor = ctx.getSource().getPlayerOrException();
                                    // Calling the grade helpers here can raise and persist the
                                    // sponsor's grade, and send its message, during tab
                                    // completion. REGRESSOR is always appended, even for sponsors
                                    // who lack The Oldest Dream.
                                    List<ResourceLocation> ids = new ArrayList<>(ownedSponsorAbilities(sponsor, isNarrativeOrHigher(sponsor), isMythical(sponsor)));
                                    ids.add(REGRESSOR);
                                    return SharedSuggestionProvider.suggestResource(ids, b);
                                })
                                .executes(ctx -> contract(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"), StringArgumentType.getString(ctx, "ability"))))))
                .then(Commands.literal("nick").then(Commands.argument("alias", StringArgumentType.greedyString())
                        .executes(ctx -> nick(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "alias")))))
                .then(Commands.literal("regression")
                        .then(Commands.literal("accept").executes(ctx -> answerDreamOffer(ctx.getSource().getPlayerOrException(), true)))
                        .then(Commands.literal("decline").executes(ctx -> answerDreamOffer(ctx.getSource().getPlayerOrException(), false)))));
    }

    // ---- grades

    /** The held grade (0 none, 1 Historical, 2 Narrative, 3 Mythical); it rises when the requirements are met and is kept after EP is spent. */
    public static int constellationGrade(ServerPlayer player) {
        // With the feature off this returns 0 without touching the stored grade, so turning it
        // back on restores the earlier grade.
        if (!FeatureConfig.playerConstellationsEnabled()) return 0;
        CompoundTag data = ConstellationData.data(player);
        int held = data.getInt(GRADE), now = requirementGrade(player);
        // The grade never drops. A player who reached 2 and then spent EP down to grade 1
        // requirements still gets 2.
        if (now <= held) return held;
        // Only a rise is written and announced, so the message appears once per promotion. For
        // example, held 1 and now 2 stores 2 and announces a Narrative-grade Constellation.
        data.putInt(GRADE, now);
        ConstellationData.save(player, data);
        player.sendSystemMessage(Component.literal("You have ascended as a " + GRADE_NAMES[now] + " Constellation.").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        return now;
    }

    // The grade the player's current EP and Stories meet.
    private static int requirementGrade(ServerPlayer player) {
        double ep = ep(player);
        // Thresholds are checked from the top down: at least 25,000,000 EP gives 3 and at least
        // 10,000,000 gives 2. The grade-1 floor rises from 5,000,000 to 7,500,000 while an NPC
        // sponsor is present, so 6,000,000 EP gives 1 without one and 0 with one.
        int grade = ep >= 25_000_000D ? 3 : ep >= 10_000_000D ? 2 : ep >= (NpcSponsorManager.sponsor(player).isPresent() ? 7_500_000D : 5_000_000D) ? 1 : 0;
        // The Story check is skipped when EP alone already fails.
        if (grade == 0) return 0;
        PlayerStoryData stories = PlayerStoryData.get(player);
        // Any awakened Giant Story satisfies the Story requirement outright.
        if (GiantStoryRegistry.ids().stream().anyMatch(stories::isGiantAwakened)) return grade;
        Collection<ResourceLocation> done = stories.completedStories();
        // Completed ids missing from StoryRegistry count toward the total of ten but never toward
        // the two high-grade stories.
        long high = done.stream().filter(id -> StoryRegistry.get(id).map(s -> s.grade().power() >= StoryGrade.QUASI_MYTHICAL.power()).orElse(false)).count();
        // The Story gate is all or nothing. Eleven completions with only one at Quasi-Mythical or
        // above drops even a 30,000,000 EP player to grade 0.
        return done.size() >= 10 && high >= 2 ? grade : 0;
    }

    public static String constellationGradeName(ServerPlayer player) { return GRADE_NAMES[constellationGrade(player)]; }

    /**
     * Reports the grade currently met, ignoring the stored maximum, and writes nothing.
     */
    public static String unlockedConstellationGradeName(ServerPlayer player) {
        return GRADE_NAMES[FeatureConfig.playerConstellationsEnabled() ? requirementGrade(player) : 0];
    }

    public static boolean isNarrativeOrHigher(ServerPlayer player) { return constellationGrade(player) >= 2; }

    public static boolean isMythical(ServerPlayer player) { return constellationGrade(player) >= 3; }

    /**
     * Incarnation cap by grade: none at 0, then 3, 5 and 10. This also goes through
     * constellationGrade, so it may persist a promotion.
     */
    public static int maximumIncarnations(ServerPlayer player) { return new int[]{0, 3, 5, 10}[constellationGrade(player)]; }

    public static String sponsorDisplay(ServerPlayer player) {
        String alias = ConstellationData.data(player).getString(ALIAS);
        // A blank or missing alias falls back to the account name.
        return alias.isBlank() ? player.getGameProfile().getName() : alias;
    }

    // ---- EP ledger

    private static IExistence existence(ServerPlayer player) { return TensuraStorages.getExistenceFrom(player); }

    private static double ep(ServerPlayer player) { return existence(player).getEP(); }

    /**
     * An all-or-nothing deduction: with less EP than the amount, nothing changes and false is
     * returned.
     */
    public static boolean deductSponsorEp(ServerPlayer player, double amount) {
        IExistence existence = existence(player);
        if (existence.getEP() < amount) return false;
        existence.setEP(existence.getEP() - amount);
        existence.markDirty();
        return true;
    }

    /**
     * No upper bound or sign check. contract uses this to refund the cost when granting fails.
     */
    public static void addSponsorEp(ServerPlayer player, double amount) {
        IExistence existence = existence(player);
        existence.setEP(existence.getEP() + amount);
        existence.markDirty();
    }

    // ---- contracts

    public static Optional<UUID> permanentSponsorOf(ServerPlayer player) {
        CompoundTag data = ConstellationData.data(player);
        // Presence of the UUID key alone defines a permanent contract; the granted list is not
        // consulted.
        return data.hasUUID(ConstellationData.CONTRACT_SPONSOR) ? Optional.of(data.getUUID(ConstellationData.CONTRACT_SPONSOR)) : Optional.empty();
    }

    public static boolean isSponsorOf(ServerPlayer sponsor, ServerPlayer target) {
        return permanentSponsorOf(target).filter(sponsor.getUUID()::equals).isPresent();
    }

    /**
     * Checks run in this order so that EP is deducted only after every other condition passes. A
     * failed grant then refunds it.
     */
    private static int contract(ServerPlayer sponsor, ServerPlayer target, String raw) {
        if (!PaidServiceManager.requireActive(sponsor, "Sponsor contracts")) return 0;
        // An id without a colon is rejected outright. The command-style namespace is rewritten to
        // the registry one, so "jeremistensura:reader" is resolved as "jeremis_tensura:reader".
        ResourceLocation id = raw.contains(":") ? SponsorAbilityGrantHelper.resolve(raw.replace("jeremistensura:", "jeremis_tensura:")).orElse(null) : null;
        if (id == null)
            return fail(sponsor, "All player contracts require an exact namespaced ability ID, such as tensura:pride or jeremistensura:reader.");
        boolean self = sponsor.getUUID().equals(target.getUUID()), regressor = id.equals(REGRESSOR);
        Optional<UUID> current = permanentSponsorOf(target);
        // The target's existing sponsor may form further contracts with it; any other player is
        // refused.
        if (current.isPresent() && !current.get().equals(sponsor.getUUID()))
            return fail(sponsor, target.getGameProfile().getName() + " already has another permanent Sponsor.");
        // Regressor is free in EP up front and instead halves the sponsor's EP after a successful
        // grant.
        double cost = regressor ? 0D : abilityCost(id);
        if (regressor) {
            if (SkillAPI.getSkillsFrom(sponsor).getSkill(OLDEST_DREAM).isEmpty()) return fail(sponsor, "The Regressor contract requires The Oldest Dream.");
            // Self-sponsoring needs no permanent sponsor and no NPC sponsor on the player.
            if (self && (current.isPresent() || NpcSponsorManager.sponsor(sponsor).isPresent())) return fail(sponsor, "Only a sponsorless holder of The Oldest Dream can sponsor themselves.");
            if (ep(sponsor) < REGRESSOR_EP) return fail(sponsor, "The Regressor contract requires 20,000,000 EP.");
        } else {
            if (self) return fail(sponsor, "Only the Regressor contract can be formed with yourself.");
            if (constellationGrade(sponsor) <= 0) return fail(sponsor, "You must be a Constellation Sponsor before forming contracts.");
            // The Incarnation cap applies only when the target is new to the roster. Adding a
            // further ability to an existing Incarnation is allowed at the cap.
            if (current.isEmpty() && ConstellationData.incarnations(sponsor).size() >= maximumIncarnations(sponsor))
                return fail(sponsor, "Your grade allows at most " + maximumIncarnations(sponsor) + " Incarnations.");
            // Eligibility follows the sponsor's grade: Unique needs Narrative or higher and
            // Ultimate needs Mythical.
            if (!ownedSponsorAbilities(sponsor, isNarrativeOrHigher(sponsor), isMythical(sponsor)).contains(id))
                return fail(sponsor, "You can only bestow an eligible ability you own and your grade allows.");
            if (!deductSponsorEp(sponsor, cost)) return fail(sponsor, "Bestowing " + id + " costs " + Math.round(cost) + " EP.");
        }
        if (!SponsorAbilityGrantHelper.grantPermanent(target, id)) {
            // For Regressor the cost is 0, so this refund changes nothing.
            addSponsorEp(sponsor, cost);
            return fail(sponsor, target.getGameProfile().getName() + " could not receive " + id + ".");
        }
        if (regressor) {
            IExistence existence = existence(sponsor);
            // Halving happens after the grant. A sponsor with 24,000,000 EP keeps 12,000,000.
            existence.setEP(existence.getEP() / 2D);
            existence.markDirty();
            // A self Regressor contract consumes The Oldest Dream.
            if (self) SkillAPI.getSkillsFrom(sponsor).forgetSkill(OLDEST_DREAM);
        }
        CompoundTag data = ConstellationData.data(target);
        data.putUUID(ConstellationData.CONTRACT_SPONSOR, sponsor.getUUID());
        // getList returns a detached empty list when the key is absent, so it is put back
        // explicitly. Re-bestowing the same id appends it again.
        ListTag granted = data.getList(GRANTED, Tag.TAG_STRING);
        granted.add(StringTag.valueOf(id.toString()));
        data.put(GRANTED, granted);
        ConstellationData.save(target, data);
        // Only the first contract with a target adds it to the roster and fires CONTRACT_ACCEPTED.
        // Later abilities from the same sponsor do neither.
        if (current.isEmpty()) {
            List<UUID> roster = new ArrayList<>(ConstellationData.incarnations(sponsor));
            roster.add(target.getUUID());
            ConstellationData.setIncarnations(sponsor, roster);
            StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.CONTRACT_ACCEPTED, target).contributor(sponsor.getUUID()).build());
        }
        sponsor.sendSystemMessage(Component.literal((self ? "You sponsored yourself" : "Contract bound with " + target.getGameProfile().getName())
                + ": bestowed " + id + (regressor ? ". Half of your EP was sacrificed" + (self ? " and The Oldest Dream relinquished." : ".") : ".")).withStyle(ChatFormatting.GOLD));
        if (!self) target.sendSystemMessage(Component.literal(sponsorDisplay(sponsor) + " has become your permanent Sponsor and bestowed " + id + ".").withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    // Revokes every ability bestowed through the contract and removes the Incarnation from its Sponsor's roster (now or when the Sponsor is next seen).
    private static void endContract(ServerPlayer target) {
        CompoundTag data = ConstellationData.data(target);
        // Callers must confirm a contract exists first; both public callers check
        // permanentSponsorOf before calling.
        UUID sponsorId = data.getUUID(ConstellationData.CONTRACT_SPONSOR);
        ListTag granted = data.getList(GRANTED, Tag.TAG_STRING);
        // Every recorded id is forgotten, including Regressor. This makes no check that the skill
        // came from this contract rather than from elsewhere.
        for (int i = 0; i < granted.size(); i++) SkillAPI.getSkillsFrom(target).forgetSkill(ResourceLocation.parse(granted.getString(i)));
        data.remove(ConstellationData.CONTRACT_SPONSOR);
        data.remove(GRANTED);
        ConstellationData.save(target, data);
        // The player lookup returns null for an offline sponsor, and the roster step is then
        // skipped.
        ServerPlayer sponsor = target.getServer().getPlayerList().getPlayer(sponsorId);
        if (sponsor != null) ConstellationData.incarnations(sponsor);
        // The event fires with the sponsor's UUID as contributor whether or not the sponsor is
        // online.
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.CONTRACT_BROKEN, target).contributor(sponsorId).build());
    }

    /** Ends the target's permanent player-Sponsor contract from the Incarnation's side (admin command, Severance Seal); the Sponsor may be offline. */
    public static boolean removePermanentContractAdmin(ServerPlayer target) {
        if (permanentSponsorOf(target).isEmpty()) return false;
        endContract(target);
        return true;
    }

    /**
     * Only the sponsor recorded on the target can end the contract here.
     */
    public static boolean endPermanentContractAsSponsor(ServerPlayer sponsor, ServerPlayer target) {
        if (!isSponsorOf(sponsor, target)) return false;
        endContract(target);
        sponsor.sendSystemMessage(Component.literal("You ended your contract with " + target.getGameProfile().getName() + "; every ability bestowed through it was revoked.").withStyle(ChatFormatting.YELLOW));
        target.sendSystemMessage(Component.literal(sponsorDisplay(sponsor) + " ended your contract and revoked its bestowed abilities.").withStyle(ChatFormatting.YELLOW));
        return true;
    }

    // ---- abilities

    /** The sponsor's own permanent abilities that can be bestowed: never protected powers (Stigmas, Returner and the like). */
    public static Collection<ResourceLocation> ownedSponsorAbilities(ServerPlayer sponsor, boolean allowUnique, boolean allowUltimate) {
        List<ResourceLocation> out = new ArrayList<>();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(sponsor).getLearnedSkills()) {
            ResourceLocation id = instance.getSkillId();
            // Temporary instances and protected skills are never offered, whatever the grade
            // flags.
            if (id == null || instance.isTemporarySkill() || TheOldestDreamSkill.isProtectedSkill(id)) continue;
            // Non-Tensura skills have a null type, so neither grade flag filters them.
            Skill.SkillType type = instance.getSkill() instanceof Skill skill ? skill.getType() : null;
            if (type == Skill.SkillType.UNIQUE && !allowUnique || type == Skill.SkillType.ULTIMATE && !allowUltimate) continue;
            out.add(id);
        }
        // Sorting by string form gives a stable order for suggestions and messages.
        out.sort(Comparator.comparing(ResourceLocation::toString));
        return out;
    }

    /**
     * A registered ResistSkill is judged by its declared type. Any other registered skill falls
     * back to its path text, so a plain skill at tensura:fire_resistance counts as a resistance.
     * Null or unregistered ids are always false.
     */
    private static boolean resistType(ResourceLocation id, ResistSkill.ResistType type) {
        ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        return skill instanceof ResistSkill resist ? resist.getResistType() == type
                : skill != null && id.getPath().contains(type == ResistSkill.ResistType.RESISTANCE ? "resistance" : "nullification");
    }

    public static boolean isResistanceAbility(ResourceLocation id) { return resistType(id, ResistSkill.ResistType.RESISTANCE); }

    public static boolean isNullificationAbility(ResourceLocation id) { return resistType(id, ResistSkill.ResistType.NULLIFICATION); }

    public static boolean isUltimateAbility(ResourceLocation id) {
        return id != null && SkillAPI.getSkillRegistry().get(id) instanceof Skill skill && skill.getType() == Skill.SkillType.ULTIMATE;
    }

    // EP to bestow an ability permanently, by its type.
    private static double abilityCost(ResourceLocation id) {
        // Ids that are not Tensura Skills are priced as COMMON, at 250,000 EP.
        Skill.SkillType type = SkillAPI.getSkillRegistry().get(id) instanceof Skill skill ? skill.getType() : Skill.SkillType.COMMON;
        return switch (type) {
            case ULTIMATE -> 5_000_000D;
            case UNIQUE -> 1_000_000D;
            case EXTRA -> 500_000D;
            default -> 250_000D;
        };
    }

    // Any eligible owned ability; its caller enforces the grade each kind needs (Ultimates: Mythical and the Chosen Incarnation).
    public static boolean canGrantTemporary(ServerPlayer sponsor, ResourceLocation id) {
        // Both grade flags are passed as true, so grade limits must be applied by the caller.
        return ownedSponsorAbilities(sponsor, true, true).contains(id);
    }

    /**
     * One fifth of the permanent price; a Unique costs 1,000,000 / 5 = 200,000 EP.
     */
    public static double temporaryRewardCost(ServerPlayer sponsor, ResourceLocation id) { return abilityCost(id) / 5D; }

    /**
     * Only grants the skill; ownership checks and EP charges are left to the caller.
     */
    public static boolean grantTemporaryReward(ServerPlayer sponsor, ServerPlayer target, ResourceLocation id, int ticks) {
        return SponsorAbilityGrantHelper.grantTemporary(target, id, ticks);
    }

    // ---- alias and the Oldest Dream offer

    private static int nick(ServerPlayer player, String raw) {
        if (constellationGrade(player) <= 0) return fail(player, "Only Constellations can choose an alias.");
        CompoundTag data = ConstellationData.data(player);
        // An alias can be set only once; later attempts report the existing one.
        if (!data.getString(ALIAS).isBlank()) return fail(player, "Your Constellation alias is permanent: " + data.getString(ALIAS));
        String alias = raw.trim();
        // The length is checked after trimming, so "  Star Eater  " is stored as "Star Eater", 10
        // characters.
        if (!alias.matches("[A-Za-z0-9 _'-]{3,32}")) return fail(player, "Aliases use 3-32 letters, digits, spaces, ' _ or -.");
        data.putString(ALIAS, alias);
        ConstellationData.save(player, data);
        player.sendSystemMessage(Component.literal("You are now known as the Constellation '" + alias + "'.").withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Sets the flag without checking the target's grade, skills or existing contracts. A repeated
     * call simply re-sends the message.
     */
    public static int forceNpcRegressorOffer(ServerPlayer target) {
        CompoundTag data = ConstellationData.data(target);
        data.putBoolean(DREAM_OFFER, true);
        ConstellationData.save(target, data);
        target.sendSystemMessage(Component.literal("[The Oldest Dream] offers you the Regressor contract. Use /jeremistensura regression accept or regression decline.").withStyle(ChatFormatting.DARK_AQUA));
        return 1;
    }

    private static int answerDreamOffer(ServerPlayer player, boolean accept) {
        CompoundTag data = ConstellationData.data(player);
        if (!data.getBoolean(DREAM_OFFER)) return fail(player, "The Oldest Dream has offered you nothing.");
        // The paid check runs before the flag is cleared, so a refusal here keeps the offer open.
        // Declining needs no check.
        if (accept && !PaidServiceManager.requireActive(player, "The Regressor contract")) return 0;
        // The flag is cleared before granting, so a failed grant still consumes the offer.
        data.remove(DREAM_OFFER);
        ConstellationData.save(player, data);
        if (!accept) {
            player.sendSystemMessage(Component.literal("You refused the Oldest Dream's contract.").withStyle(ChatFormatting.GRAY));
            return 1;
        }
        // Unlike contract(), this grant writes no sponsor UUID or granted list, so endContract
        // would not revoke it.
        if (!SponsorAbilityGrantHelper.grantPermanent(player, REGRESSOR)) return fail(player, "Regressor could not be bestowed.");
        player.sendSystemMessage(Component.literal("The Oldest Dream bestowed Regressor upon you.").withStyle(ChatFormatting.DARK_AQUA));
        return 1;
    }

    /**
     * Failures here go to the player as a red system message rather than through the command
     * source, and return 0.
     */
    private static int fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }
}
