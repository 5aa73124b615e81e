/*
 * Builds a Brigadier command tree under "jeremistensura" that lets a player act as a Sponsor for
 * incarnation players, with an extra admin branch for removing contracts. Through it the Sponsor
 * manages scenarios and titles, spends EP or Probability on interventions, bestows Unique Skills
 * on NPC incarnations and sends messages. Each intervention runs in a fixed order:
 * validateIntervention checks sponsorship and grade, then any action-specific checks run, then
 * payIntervention takes a free Chosen use, Probability or EP, then the effect is applied and
 * announceIntervention tells both players. Persistent per-player state lives in the CompoundTag
 * from ConstellationData.data, which handlers read, change and write back with
 * ConstellationData.save. tick and consumeDeathGuard are public hooks for other code: one expires
 * the domain timer and the other spends a stored death guard.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.constellation.ConstellationRules;
import com.jz.jeremistensura.constellation.ObservationManager;
import com.jz.jeremistensura.constellation.ProjectionManager;
import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.scenario.Scenario;
import com.jz.jeremistensura.scenario.ScenarioDrafts;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

/**
 * Static-only holder; every command handler returns 1 on success or 0 after fail has sent a red
 * message, which Brigadier uses as the command result.
 */
public final class ConstellationCommand {
    /**
     * Boolean key in the target's constellation data; deathGuard sets it and consumeDeathGuard
     * removes it, so at most one unused guard exists per player.
     */
    private static final String PD_DEATH_GUARD = "JeremisConstellationDeathGuard";
    /**
     * Key holding the game-time tick at which the Sponsor's domain ends; CompoundTag.getLong
     * returns 0 for a missing key, so 0 means no domain.
     */
    private static final String PD_DOMAIN_END = "JeremisConstellationDomainEnd";

    /**
     * Private so the class is never instantiated; all members are static.
     */
    private ConstellationCommand() {}

    /**
     * Static event handler; it must be registered on the event bus that fires
     * RegisterCommandsEvent for the tree to exist, and the tree is rebuilt each time that event
     * fires.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Every executes lambda calls getPlayerOrException, so console or command-block sources
        // fail instead of running a handler. The requires predicates on constellation, projection,
        // observation and incarnation check FeatureConfig per source when the tree is used, not
        // once here; scenario and title have no such check, and admin needs permission level 2.
        // Argument ranges are enforced before any handler runs: senditem count is 1 to 64, reward
        // amount is at least 1, and ability minutes are 1 to 60, converted to ticks as minutes *
        // 20 * 60, so 5 minutes becomes 6000 ticks.
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(Commands.literal("constellation")
                        .requires(source -> FeatureConfig.playerConstellationsEnabled())
                        .then(Commands.literal("status").executes(ctx -> constellationStatus(ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("rule")
                                .then(Commands.literal("same_constellation_pvp")
                                        .executes(ctx -> ConstellationRules.showSameConstellationPvpCommand(ctx.getSource().getPlayerOrException()))
                                        .then(Commands.argument("value", BoolArgumentType.bool())
                                                .executes(ctx -> ConstellationRules.setSameConstellationPvpCommand(ctx.getSource().getPlayerOrException(), BoolArgumentType.getBool(ctx, "value")))))))
                .then(Commands.literal("scenario")
                        .then(Commands.literal("list").executes(ctx -> ScenarioManager.listForIncarnation(ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("view")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .suggests((ctx, builder) -> suggestScenarioIds(ctx.getSource().getPlayerOrException(), builder, null))
                                        .executes(ctx -> ScenarioManager.view(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "id")))))
                        .then(Commands.literal("accept")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .suggests((ctx, builder) -> suggestScenarioIds(ctx.getSource().getPlayerOrException(), builder, Scenario.Status.OFFERED))
                                        .executes(ctx -> ScenarioManager.accept(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "id")))))
                        .then(Commands.literal("decline")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .suggests((ctx, builder) -> suggestScenarioIds(ctx.getSource().getPlayerOrException(), builder, Scenario.Status.OFFERED))
                                        .executes(ctx -> ScenarioManager.decline(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "id"))))))
                .then(Commands.literal("projection").requires(source -> FeatureConfig.playerConstellationsEnabled())
                        .then(Commands.literal("return").executes(ctx -> ProjectionManager.returnSafely(ctx.getSource().getPlayerOrException()))))
                .then(Commands.literal("observation").requires(source -> FeatureConfig.playerConstellationsEnabled())
                        .then(Commands.literal("return").executes(ctx -> ObservationManager.returnNow(ctx.getSource().getPlayerOrException()))))
                .then(Commands.literal("title")
                        .then(Commands.literal("list").executes(ctx -> listTitles(ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("none").executes(ctx -> setTitle(ctx.getSource().getPlayerOrException(), "none")))
                        .then(Commands.literal("set")
                                .then(Commands.argument("title", StringArgumentType.greedyString())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(ConstellationData.titles(ctx.getSource().getPlayerOrException()), builder))
                                        .executes(ctx -> setTitle(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "title")))))
                )
                .then(Commands.literal("incarnation").requires(source -> FeatureConfig.playerConstellationsEnabled())
                        .then(Commands.literal("npc")
                                .then(Commands.literal("bestow_unique")
                                        .then(Commands.argument("target", EntityArgument.entity())
                                                .then(Commands.argument("ability", StringArgumentType.string())
                                                        .suggests((ctx, builder) -> suggestOwnedUniqueSkills(ctx.getSource().getPlayerOrException(), builder))
                                                        .executes(ctx -> bestowUniqueToNpc(
                                                                ctx.getSource().getPlayerOrException(),
                                                                EntityArgument.getEntity(ctx, "target"),
                                                                StringArgumentType.getString(ctx, "ability")))))))
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.literal("quest")
                                        .then(Commands.literal("create")
                                                .executes(ctx -> openScenarioMenu(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"))))
                                        .then(Commands.literal("list")
                                                .executes(ctx -> ScenarioManager.listForSponsor(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"))))
                                        .then(Commands.literal("cancel")
                                                .then(Commands.argument("id", StringArgumentType.word())
                                                        .suggests((ctx, builder) -> suggestScenarioIds(EntityArgument.getPlayer(ctx, "player"), builder, null))
                                                        .executes(ctx -> ScenarioManager.cancel(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"), StringArgumentType.getString(ctx, "id"))))))
                                .then(Commands.literal("chosen")
                                        .executes(ctx -> chooseIncarnation(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"))))
                                .then(Commands.literal("contract")
                                        .then(Commands.literal("end")
                                                .executes(ctx -> endContract(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player")))))
                                .then(Commands.literal("project")
                                        .executes(ctx -> ProjectionManager.start(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"))))
                                .then(Commands.literal("manifest")
                                        .executes(ctx -> ProjectionManager.manifest(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"))))
                                .then(Commands.literal("spectate")
                                        .executes(ctx -> ObservationManager.start(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"))))
                                .then(Commands.literal("recall")
                                        .executes(ctx -> recall(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"), false))
                                        .then(Commands.literal("probability")
                                                .executes(ctx -> recall(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"), true))))
                                .then(Commands.literal("domain")
                                        .executes(ctx -> domain(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"))))
                                .then(Commands.literal("message")
                                        .then(Commands.argument("message", StringArgumentType.greedyString())
                                                .executes(ctx -> customMessage(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"), StringArgumentType.getString(ctx, "message")))))
                                .then(Commands.literal("react")
                                        .then(Commands.literal("impressed").executes(ctx -> react(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"), "is impressed by your story.")))
                                        .then(Commands.literal("amused").executes(ctx -> react(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"), "is amused by your suffering.")))
                                        .then(Commands.literal("disappointed").executes(ctx -> react(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"), "is disappointed by your retreat.")))
                                        .then(Commands.literal("furious").executes(ctx -> react(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"), "is furious.")))
                                        .then(Commands.literal("reward").then(Commands.argument("amount", DoubleArgumentType.doubleArg(1)).executes(ctx -> reactionReward(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"), DoubleArgumentType.getDouble(ctx, "amount"))))))
                                .then(Commands.literal("intervene")
                                        .then(Commands.literal("heal").executes(ctx -> heal(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"), false))
                                                .then(Commands.literal("probability").executes(ctx -> heal(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"), true))))
                                        .then(Commands.literal("mp").executes(ctx -> restoreMp(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"), false))
                                                .then(Commands.literal("probability").executes(ctx -> restoreMp(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"), true))))
                                        .then(Commands.literal("barrier").executes(ctx -> barrier(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"), false))
                                                .then(Commands.literal("probability").executes(ctx -> barrier(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"), true))))
                                        .then(Commands.literal("buff").executes(ctx -> buff(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"), false))
                                                .then(Commands.literal("probability").executes(ctx -> buff(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"), true))))
                                        .then(Commands.literal("teleport").executes(ctx -> teleportTwenty(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"), false))
                                                .then(Commands.literal("probability").executes(ctx -> teleportTwenty(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"), true))))
                                        .then(Commands.literal("cooldown").executes(ctx -> resetCooldown(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"), null, false))
                                                .then(Commands.literal("probability").executes(ctx -> resetCooldown(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"), null, true)))
                                                .then(Commands.argument("ability", StringArgumentType.string())
                                                        .suggests((ctx, builder) -> suggestTargetAbilities(EntityArgument.getPlayer(ctx, "player"), builder))
                                                        .executes(ctx -> resetCooldown(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"), StringArgumentType.getString(ctx, "ability"), false))
                                                        .then(Commands.literal("probability")
                                                                .executes(ctx -> resetCooldown(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"), StringArgumentType.getString(ctx, "ability"), true)))))
                                        .then(Commands.literal("senditem")
                                                .then(Commands.argument("count", IntegerArgumentType.integer(1, 64))
                                                        .executes(ctx -> sendItem(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"), IntegerArgumentType.getInteger(ctx, "count"), false))
                                                        .then(Commands.literal("probability")
                                                                .executes(ctx -> sendItem(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"), IntegerArgumentType.getInteger(ctx, "count"), true)))))
                                        .then(Commands.literal("resistance")
                                                .then(Commands.argument("ability", StringArgumentType.string())
                                                        .suggests((ctx, builder) -> suggestOwnedResistances(ctx.getSource().getPlayerOrException(), builder))
                                                        .executes(ctx -> temporaryResistance(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"), StringArgumentType.getString(ctx, "ability"), false))
                                                        .then(Commands.literal("probability")
                                                                .executes(ctx -> temporaryResistance(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"), StringArgumentType.getString(ctx, "ability"), true)))))
                                        .then(Commands.literal("nullification")
                                                .then(Commands.argument("ability", StringArgumentType.string())
                                                        .suggests((ctx, builder) -> suggestOwnedNullifications(ctx.getSource().getPlayerOrException(), builder))
                                                        .executes(ctx -> temporaryNullification(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"), StringArgumentType.getString(ctx, "ability"), false))
                                                        .then(Commands.literal("probability")
                                                                .executes(ctx -> temporaryNullification(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"), StringArgumentType.getString(ctx, "ability"), true)))))
                                        .then(Commands.literal("ability")
                                                .then(Commands.argument("ability", StringArgumentType.string())
                                                        .suggests((ctx, builder) -> suggestOwnedAbilities(ctx.getSource().getPlayerOrException(), builder))
                                                        .then(Commands.argument("minutes", IntegerArgumentType.integer(1, 60))
                                                                .executes(ctx -> temporaryAbility(
                                                                        ctx.getSource().getPlayerOrException(),
                                                                        EntityArgument.getPlayer(ctx, "player"),
                                                                        StringArgumentType.getString(ctx, "ability"),
                                                                        IntegerArgumentType.getInteger(ctx, "minutes") * 20 * 60,
                                                                        false))
                                                                .then(Commands.literal("probability")
                                                                        .executes(ctx -> temporaryAbility(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"), StringArgumentType.getString(ctx, "ability"), IntegerArgumentType.getInteger(ctx, "minutes") * 20 * 60, true)))))
                                        )
                                        .then(Commands.literal("death")
                                                .executes(ctx -> deathGuard(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"), false))
                                                .then(Commands.literal("probability").executes(ctx -> deathGuard(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"), true)))))))
                .then(Commands.literal("admin").requires(source -> source.hasPermission(2))
                        .then(Commands.literal("contract")
                                .then(Commands.literal("remove")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(ctx -> removeContract(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"))))))));
    }

    /**
     * Opens the scenario editor for a Sponsor's own incarnation, but only while the target is
     * below its scenario limit.
     */
    public static int openScenarioMenu(ServerPlayer sponsor, ServerPlayer target) {
        if (!RegressorCommand.isSponsorOf(sponsor, target)) return fail(sponsor, "That player is not your incarnation.");
        // Offered scenarios count toward the limit too; for example, with a limit of 3 and 3
        // active or offered, the menu is refused.
        if (ScenarioManager.activeCount(target) >= ScenarioManager.activeLimit(target))
            return fail(sponsor, "That incarnation already has " + ScenarioManager.activeLimit(target) + " active or offered scenarios.");
        // The draft is started before the menu opens so the menu has a draft for this sponsor and
        // target pair to edit.
        ScenarioDrafts.start(sponsor, target);
        ScenarioTensuraMenus.open(sponsor, target);
        return 1;
    }

    /**
     * Marks one incarnation as the Chosen one; only Mythical-grade Sponsors may do this, and only
     * for a player they sponsor.
     */
    public static int chooseIncarnation(ServerPlayer sponsor, ServerPlayer target) {
        if (!RegressorCommand.isMythical(sponsor))
            return fail(sponsor, "Chosen Incarnations require Mythical-grade.");
        if (!RegressorCommand.isSponsorOf(sponsor, target))
            return fail(sponsor, "That player is not your incarnation.");
        // A stored choice blocks choosing anyone else, but choosing the same player again passes
        // and simply resends both messages.
        java.util.UUID current = ConstellationData.chosen(sponsor);
        if (current != null && !current.equals(target.getUUID()))
            return fail(sponsor, "Your Chosen Incarnation is permanent while that contract exists.");
        ConstellationData.choose(sponsor, target.getUUID());
        sponsor.sendSystemMessage(Component.literal(target.getGameProfile().getName() + " is now your permanent Chosen Incarnation.").withStyle(ChatFormatting.GOLD));
        target.sendSystemMessage(Component.literal(RegressorCommand.sponsorDisplay(sponsor) + " has marked you as their Chosen Incarnation.").withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Heals a share of the target's maximum health that depends on grade; the cost is paid before
     * the heal, so a target already at full health still costs the Sponsor.
     */
    private static int heal(ServerPlayer sponsor, ServerPlayer target, boolean probability) {
        if (!validateIntervention(sponsor, target, 1)) return 0;
        if (!payIntervention(sponsor, target, 50000D, probability)) return 0;
        // Grade 3 or above gives 100%, grade 2 gives 50%, and any lower grade gives 25%.
        float percentage = RegressorCommand.constellationGrade(sponsor) >= 3 ? 1F
                : RegressorCommand.constellationGrade(sponsor) >= 2 ? 0.5F : 0.25F;
        // The raw amount goes through StoryEffectManager.modifyHealingDone before it is applied;
        // for example, a max health of 40 at grade 2 passes 20 in.
        target.heal(com.jz.jeremistensura.story.StoryEffectManager.modifyHealingDone(sponsor, target.getMaxHealth() * percentage));
        announceIntervention(sponsor, target, "restored " + Math.round(percentage * 100F) + "% of your maximum health");
        return 1;
    }

    /**
     * Restores a grade-based share of the target's maximum magicule (MP), using the same
     * 100/50/25% tiers as heal.
     */
    private static int restoreMp(ServerPlayer sponsor, ServerPlayer target, boolean probability) {
        if (!validateIntervention(sponsor, target, 1)) return 0;
        if (!payIntervention(sponsor, target, 50000D, probability)) return 0;
        double percentage = RegressorCommand.constellationGrade(sponsor) >= 3 ? 1D
                : RegressorCommand.constellationGrade(sponsor) >= 2 ? 0.5D : 0.25D;
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        // The sum is capped at the maximum; for example, a max of 10000, a current 8000 and grade
        // 1 give 8000 + 2500 = 10500, capped to 10000.
        existence.setMagicule(Math.min(EnergyHelper.getMaxMagicule(target), existence.getMagicule()
                + EnergyHelper.getMaxMagicule(target) * percentage));
        // Flags the existence storage as changed after the direct setMagicule write.
        existence.markDirty();
        announceIntervention(sponsor, target, "restored " + Math.round(percentage * 100D) + "% of your MP");
        return 1;
    }

    /**
     * Grants Absorption for 6000 ticks (five minutes at 20 ticks per second).
     */
    private static int barrier(ServerPlayer sponsor, ServerPlayer target, boolean probability) {
        if (!validateIntervention(sponsor, target, 1)) return 0;
        if (!payIntervention(sponsor, target, 75000D, probability)) return 0;
        // The amplifier is the grade, with a floor of 1, so the effect is at least level II; for
        // example, grade 3 gives amplifier 3, which is level IV.
        int amplifier = Math.max(1, RegressorCommand.constellationGrade(sponsor));
        target.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 6000, amplifier));
        announceIntervention(sponsor, target, "placed a temporary barrier around you");
        return 1;
    }

    /**
     * Grants Strength and Speed together for five minutes at one shared amplifier.
     */
    private static int buff(ServerPlayer sponsor, ServerPlayer target, boolean probability) {
        if (!validateIntervention(sponsor, target, 1)) return 0;
        if (!payIntervention(sponsor, target, 75000D, probability)) return 0;
        // Grade 3 or above gives amplifier 2 (level III); every lower grade gives amplifier 1
        // (level II).
        int amplifier = RegressorCommand.constellationGrade(sponsor) >= 3 ? 2 : 1;
        target.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 6000, amplifier));
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 6000, amplifier));
        announceIntervention(sponsor, target, "temporarily empowered you");
        return 1;
    }

    /**
     * Moves the target 20 blocks along its view direction; this needs Narrative grade (2).
     */
    private static int teleportTwenty(ServerPlayer sponsor, ServerPlayer target, boolean probability) {
        if (!validateIntervention(sponsor, target, 2)) return 0;
        // Normalising before scaling gives exactly 20 blocks of displacement before the vertical
        // clamp below.
        var look = target.getLookAngle().normalize().scale(20D);
        // The teleport event is posted before payment, so a refused teleport costs nothing. The
        // vertical part is clamped to be at least 0, so the target never moves down: looking
        // straight up moves 20 blocks up, and looking straight down leaves a zero offset.
        if (NeoForge.EVENT_BUS.post(new EntityTeleportEvent(target, target.getX() + look.x, target.getY() + Math.max(0D, look.y), target.getZ() + look.z)).isCanceled()) return fail(sponsor, "The incarnation's teleport was refused.");
        if (!payIntervention(sponsor, target, 100000D, probability)) return 0;
        // Uses the same coordinates that were posted in the event; the position is computed from
        // the target before payment and is not moved by it.
        target.teleportTo(target.getX() + look.x, target.getY() + Math.max(0D, look.y), target.getZ() + look.z);
        announceIntervention(sponsor, target, "shifted your position by twenty blocks");
        return 1;
    }

    /**
     * Clears skill cooldowns on the target, either for one chosen skill or, for Mythical Sponsors
     * who give no ability, for all of them.
     */
    private static int resetCooldown(ServerPlayer sponsor, ServerPlayer target, String abilityText, boolean probability) {
        if (!validateIntervention(sponsor, target, 2)) return 0;
        ResourceLocation selected = null;
        // Reset-all needs both Mythical grade and a null or blank ability; a Mythical Sponsor who
        // names a skill resets only that skill.
        boolean resetAll = RegressorCommand.isMythical(sponsor) && (abilityText == null || abilityText.isBlank());
        if (!resetAll) {
            // Validation happens before payment, so an unparsable ID or a skill the target lacks
            // never charges the Sponsor.
            selected = ResourceLocation.tryParse(abilityText);
            if (selected == null || SkillAPI.getSkillsFrom(target).getSkill(selected).isEmpty())
                return fail(sponsor, "That incarnation does not possess the selected ability.");
        }
        if (!payIntervention(sponsor, target, 150000D, probability)) return 0;
        if (resetAll) {
            // Sets cooldowns to 0 on every learned skill of the target.
            for (var instance : SkillAPI.getSkillsFrom(target).getLearnedSkills()) instance.setCoolDowns(0);
        } else {
            SkillAPI.getSkillsFrom(target).getSkill(selected).ifPresent(instance -> instance.setCoolDowns(0));
        }
        announceIntervention(sponsor, target, "reset an ability cooldown");
        return 1;
    }

    /**
     * Moves count items of the Sponsor's main-hand stack to the target, for items allowed by the
     * whitelist config.
     */
    private static int sendItem(ServerPlayer sponsor, ServerPlayer target, int count, boolean probability) {
        if (!validateIntervention(sponsor, target, 1)) return 0;
        ItemStack held = sponsor.getMainHandItem();
        // An empty hand or a stack smaller than count is refused before the whitelist check and
        // before payment.
        if (held.isEmpty() || held.getCount() < count)
            return fail(sponsor, "Hold enough of the item you want to send.");
        var itemId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(held.getItem());
        if (!com.jz.jeremistensura.config.ConstellationItemWhitelist.isAllowed(itemId))
            return fail(sponsor, itemId + " is not allowed by config/constellation_item_whitelist.toml.");
        // Items are taken only after payment succeeds, so a failed payment leaves the held stack
        // alone.
        if (!payIntervention(sponsor, target, 25000D, probability)) return 0;
        // A copy of the requested count is made before shrinking, so the held stack keeps only the
        // rest.
        ItemStack sent = held.copyWithCount(count);
        held.shrink(count);
        sponsor.getInventory().setChanged();
        // The name is read before Inventory.add, because add can use up the stack it is given.
        String name = sent.getHoverName().getString();
        // When the inventory cannot take everything, whatever is left in sent is dropped at the
        // target's position instead of being lost.
        if (!target.getInventory().add(sent)) target.drop(sent, false);
        announceIntervention(sponsor, target, "sent you " + count + "× " + name);
        return 1;
    }

    /**
     * Temporary Resistance grant: checks only that the ID is a resistance type, then calls the
     * shared grant path with 12000 ticks (ten minutes) and a minimum grade of 2.
     */
    private static int temporaryResistance(ServerPlayer sponsor, ServerPlayer target, String abilityText, boolean probability) {
        ResourceLocation id = ResourceLocation.tryParse(abilityText);
        if (id == null || !RegressorCommand.isResistanceAbility(id)) return fail(sponsor, "Select a Resistance owned by you.");
        return temporaryAbility(sponsor, target, id, 200 * 60, probability, 2);
    }

    /**
     * Temporary Nullification grant: 6000 ticks (five minutes) with a minimum grade of 3;
     * otherwise the same as temporaryResistance.
     */
    private static int temporaryNullification(ServerPlayer sponsor, ServerPlayer target, String abilityText, boolean probability) {
        ResourceLocation id = ResourceLocation.tryParse(abilityText);
        if (id == null || !RegressorCommand.isNullificationAbility(id)) return fail(sponsor, "Select a Nullification owned by you.");
        return temporaryAbility(sponsor, target, id, 100 * 60, probability, 3);
    }

    /**
     * Entry point for the generic ability command: parses the ID and forwards the tick count
     * already converted from minutes, with a minimum grade of 2.
     */
    private static int temporaryAbility(ServerPlayer sponsor, ServerPlayer target, String abilityText, int ticks, boolean probability) {
        ResourceLocation id = ResourceLocation.tryParse(abilityText);
        if (id == null) return fail(sponsor, "That ability ID is invalid.");
        return temporaryAbility(sponsor, target, id, ticks, probability, 2);
    }

    /**
     * Shared temporary-grant path: after validation it applies ID-specific limits, caps the
     * duration, takes payment and grants, and undoes the payment if the grant fails.
     */
    private static int temporaryAbility(ServerPlayer sponsor, ServerPlayer target, ResourceLocation id, int ticks, boolean probability, int minimumGrade) {
        // The grade is read once here and reused for both the Ultimate checks and the duration
        // cap.
        int grade = RegressorCommand.constellationGrade(sponsor);
        if (!validateIntervention(sponsor, target, minimumGrade)) return 0;
        if (!RegressorCommand.canGrantTemporary(sponsor, id)) return fail(sponsor, "You cannot temporarily grant that ability.");
        // Ultimate abilities need grade 3 and a Chosen target, and are capped at 6000 ticks (five
        // minutes) even at Mythical grade.
        if (RegressorCommand.isUltimateAbility(id)) {
            if (grade < 3) return fail(sponsor, "Temporary Ultimate Skills require Mythical-grade.");
            if (!ConstellationData.isChosen(sponsor, target.getUUID())) return fail(sponsor, "Temporary Ultimate Skills may only be granted to your Chosen Incarnation.");
            ticks = Math.min(ticks, 100 * 60);
        } else if (grade < 3) ticks = Math.min(ticks, 60 * 60 * 20);
        // A copy of the Sponsor's data is taken before payment so the snapshot is not affected by
        // changes payIntervention makes to the stored tag.
        CompoundTag unpaid = ConstellationData.data(sponsor).copy();
        // EP is recorded before payment so the refund can be the measured difference and not the
        // nominal cost.
        double epBefore = TensuraStorages.getExistenceFrom(sponsor).getEP();
        // The base cost is never below 200000; payIntervention then scales it, so a target with
        // 5,000,000 max EP doubles it to 400000 EP.
        if (!payIntervention(sponsor, target, Math.max(200000D, RegressorCommand.temporaryRewardCost(sponsor, id)), probability)) return 0;
        if (!RegressorCommand.grantTemporaryReward(sponsor, target, id, ticks)) {
            // Nothing was granted: the free Chosen intervention, Probability and EP it took go back.
            ConstellationData.save(sponsor, unpaid);
            // If payment used the free Chosen use or Probability, the EP difference is zero, so
            // this adds nothing.
            RegressorCommand.addSponsorEp(sponsor, epBefore - TensuraStorages.getExistenceFrom(sponsor).getEP());
            return fail(sponsor, "The temporary ability could not be granted.");
        }
        announceIntervention(sponsor, target, "temporarily granted " + id);
        return 1;
    }

    /**
     * Stores a one-use death negation on the target; this needs Mythical grade (3).
     */
    private static int deathGuard(ServerPlayer sponsor, ServerPlayer target, boolean probability) {
        if (!validateIntervention(sponsor, target, 3)) return 0;
        // The target's data tag is read, not the Sponsor's, because the guard belongs to the
        // incarnation and is spent by consumeDeathGuard.
        CompoundTag data = ConstellationData.data(target);
        if (data.getBoolean(PD_DEATH_GUARD))
            return fail(sponsor, "That incarnation already has an unused death-negation intervention.");
        // The duplicate check above runs before payment, so a second purchase while a guard is
        // unused costs nothing.
        if (!payIntervention(sponsor, target, 1_000_000D, probability)) return 0;
        data.putBoolean(PD_DEATH_GUARD, true);
        ConstellationData.save(target, data);
        announceIntervention(sponsor, target, "placed a one-use death-negation authority upon you");
        return 1;
    }

    /**
     * Public hook that returns true only when a stored guard was found and spent; while the
     * feature is off it returns false and leaves any stored guard in place.
     */
    public static boolean consumeDeathGuard(ServerPlayer target) {
        if (!FeatureConfig.playerConstellationsEnabled()) return false;
        CompoundTag data = ConstellationData.data(target);
        if (!data.getBoolean(PD_DEATH_GUARD)) return false;
        // The flag is removed and saved before healing, so a second call for the same death finds
        // nothing to spend.
        data.remove(PD_DEATH_GUARD);
        ConstellationData.save(target, data);
        // Sets health to half of max, never below 1; for example, a max of 20 gives 10.
        target.setHealth(Math.max(1F, target.getMaxHealth() * 0.5F));
        // Regeneration III for 200 ticks (ten seconds).
        target.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 2));
        target.sendSystemMessage(Component.literal("Your Sponsor's intervention negated death.").withStyle(ChatFormatting.GOLD));
        com.jz.jeremistensura.scenario.ScenarioManager.recordFatalSurvival(target);
        // The story event is sent only when the permanent Sponsor is online on this server and is
        // not the target.
        RegressorCommand.permanentSponsorOf(target).ifPresent(sponsorId -> {
            if (target.getServer() == null) return;
            ServerPlayer sponsor = target.getServer().getPlayerList().getPlayer(sponsorId);
            if (sponsor == null || sponsor == target) return;
            com.jz.jeremistensura.story.StoryEventDispatcher.dispatch(com.jz.jeremistensura.story.StoryEventContext
                    .builder(com.jz.jeremistensura.story.StoryEventType.PLAYER_REVIVED, sponsor)
                    .target(target).unique(target.getUUID().toString()).contributor(target.getUUID()).build());
        });
        return true;
    }

    /**
     * Teleports the target to the Sponsor's exact position and rotation, even across dimensions,
     * because the Sponsor's own level is passed.
     */
    private static int recall(ServerPlayer sponsor, ServerPlayer target, boolean probability) {
        if (!validateIntervention(sponsor, target, 3)) return 0;
        if (!payIntervention(sponsor, target, 250000D, probability)) return 0;
        target.teleportTo(sponsor.serverLevel(), sponsor.getX(), sponsor.getY(), sponsor.getZ(), sponsor.getYRot(), sponsor.getXRot());
        announceIntervention(sponsor, target, "recalled you to their location");
        return 1;
    }

    /**
     * Starts a five-minute domain that buffs the Sponsor and nearby incarnations; it needs grade 3
     * and cannot stack while one is running.
     */
    private static int domain(ServerPlayer sponsor, ServerPlayer target) {
        if (!validateIntervention(sponsor, target, 3)) return 0;
        CompoundTag data = ConstellationData.data(sponsor);
        // The domain counts as running while the stored end tick is still in the future; a missing
        // key reads 0, which is always in the past.
        if (data.getLong(PD_DOMAIN_END) > sponsor.level().getGameTime())
            return fail(sponsor, "Your private Sponsor Domain is already active.");
        // Always passes false for Probability, so payment is EP only, but a free Chosen use can
        // still cover it when the target is Chosen.
        if (!payIntervention(sponsor, target, 1_000_000D, false)) return 0;
        // The end tick is now plus 6000, which is the same as the effect durations below, so the
        // buffs and the timer end together.
        data.putLong(PD_DOMAIN_END, sponsor.level().getGameTime() + 6000L);
        ConstellationData.save(sponsor, data);
        // Only players in the Sponsor's level within 32 blocks (squared distance at most 1024) are
        // buffed, and only the Sponsor or players in the Sponsor's incarnation set.
        for (ServerPlayer player : sponsor.serverLevel().getPlayers(candidate ->
                candidate.distanceToSqr(sponsor) <= 32D * 32D
                        && (candidate.getUUID().equals(sponsor.getUUID())
                        || ConstellationData.incarnations(sponsor).contains(candidate.getUUID())))) {
            // Resistance III, Strength III and Regeneration II are applied once here; tick never
            // refreshes or removes them.
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 6000, 2));
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 6000, 2));
            player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 6000, 1));
        }
        // The announcement goes to every player on the server, not only those in the domain.
        sponsor.getServer().getPlayerList().broadcastSystemMessage(Component.literal(
                RegressorCommand.sponsorDisplay(sponsor) + " has manifested a private Sponsor Domain.")
                .withStyle(ChatFormatting.DARK_PURPLE), false);
        return 1;
    }

    /**
     * Per-Sponsor hook that clears an expired domain timer and tells the Sponsor once; it has no
     * effect while the feature is off.
     */
    public static void tick(ServerPlayer sponsor) {
        if (!FeatureConfig.playerConstellationsEnabled()) return;
        CompoundTag data = ConstellationData.data(sponsor);
        long end = data.getLong(PD_DOMAIN_END);
        // The end > 0 guard means a player who never opened a domain is never told it faded.
        if (end > 0L && sponsor.level().getGameTime() >= end) {
            data.remove(PD_DOMAIN_END);
            ConstellationData.save(sponsor, data);
            sponsor.sendSystemMessage(Component.literal("Your private Sponsor Domain has faded.").withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * Sends a preset reaction with no cost and no grade requirement beyond sponsorship; it is
     * rate-limited only.
     */
    private static int react(ServerPlayer sponsor, ServerPlayer target, String reaction) {
        if (!RegressorCommand.isSponsorOf(sponsor, target)) return fail(sponsor, "That player is not your incarnation.");
        // Grade 2 or above waits 1200 ticks (one minute) and lower grades wait 6000 ticks (five
        // minutes); the timer is shared with customMessage.
        if (!messageCooldown(sponsor, RegressorCommand.constellationGrade(sponsor) >= 2 ? 1200L : 6000L)) return 0;
        target.sendSystemMessage(formattedSponsorMessage(sponsor, target, RegressorCommand.sponsorDisplay(sponsor) + " " + reaction));
        return 1;
    }

    /**
     * Moves EP one for one from the Sponsor to the target, with no cooldown and no grade
     * requirement.
     */
    private static int reactionReward(ServerPlayer sponsor, ServerPlayer target, double amount) {
        if (!RegressorCommand.isSponsorOf(sponsor, target)) return fail(sponsor, "That player is not your incarnation.");
        // The Sponsor's EP is deducted before the target is credited, so a failed deduction gives
        // the target nothing.
        if (!RegressorCommand.deductSponsorEp(sponsor, amount)) return fail(sponsor, "You cannot afford that EP reaction reward.");
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        existence.setEP(existence.getEP() + amount);
        existence.markDirty();
        ConstellationData.recordRewardedEp(sponsor, amount);
        // The amount is rounded for display only; for example, 1.6 EP shows as 2.
        target.sendSystemMessage(formattedSponsorMessage(sponsor, target, RegressorCommand.sponsorDisplay(sponsor) + " rewarded you with " + Math.round(amount) + " EP."));
        return 1;
    }

    /**
     * Free-text message to an incarnation; it needs Narrative grade and uses a fixed one-minute
     * cooldown.
     */
    private static int customMessage(ServerPlayer sponsor, ServerPlayer target, String message) {
        if (!RegressorCommand.isNarrativeOrHigher(sponsor)) return fail(sponsor, "Custom constellation messages require Narrative-grade.");
        if (!RegressorCommand.isSponsorOf(sponsor, target)) return fail(sponsor, "That player is not your incarnation.");
        // Carriage returns, line feeds and the section sign used for chat formatting codes are
        // each replaced by a space, then the text is trimmed; for example, "Hi\nthere" becomes "Hi
        // there". Null becomes empty and is refused below.
        String clean = message == null ? "" : message.replaceAll("[\\r\\n§]", " ").trim();
        // Length is checked after cleaning, so surrounding whitespace does not count toward the
        // 160 limit.
        if (clean.isBlank() || clean.length() > 160) return fail(sponsor, "Messages must contain 1-160 safe characters.");
        if (!messageCooldown(sponsor, 1200L)) return 0;
        target.sendSystemMessage(formattedSponsorMessage(sponsor, target, "[" + RegressorCommand.sponsorDisplay(sponsor) + "] " + clean));
        return 1;
    }

    /**
     * Rate limiter shared by react and customMessage through one stored tick key; it returns false
     * after sending the remaining time, and records the current tick only when it allows a send.
     */
    private static boolean messageCooldown(ServerPlayer sponsor, long cooldown) {
        CompoundTag data = ConstellationData.data(sponsor);
        long now = sponsor.level().getGameTime();
        long last = data.getLong("JeremisConstellationLastMessageTick");
        // A stored 0, or a missing key, always passes, so a first message is never blocked.
        if (last > 0L && now - last < cooldown) {
            // Remaining seconds use integer division with a floor of 1; for example, a 1200
            // cooldown with 1190 elapsed gives 10 / 20 = 0, shown as 1s.
            fail(sponsor, "Constellation message cooldown: " + Math.max(1L, (cooldown - (now - last)) / 20L) + "s remaining.");
            return false;
        }
        data.putLong("JeremisConstellationLastMessageTick", now);
        ConstellationData.save(sponsor, data);
        return true;
    }

    /**
     * Prints the Sponsor's grade, incarnation count against its limit, Chosen player, Probability,
     * Faith, scenario totals and title.
     */
    public static int constellationStatus(ServerPlayer sponsor) {
        java.util.UUID chosen = ConstellationData.chosen(sponsor);
        String chosenName = "none";
        // The Chosen player's name is shown only when that player is online; otherwise the raw
        // UUID string is shown.
        if (chosen != null && sponsor.getServer() != null) {
            ServerPlayer player = sponsor.getServer().getPlayerList().getPlayer(chosen);
            chosenName = player == null ? chosen.toString() : player.getGameProfile().getName();
        }
        String title = ConstellationData.displayedTitle(sponsor);
        sponsor.sendSystemMessage(Component.literal("Constellation Status").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        sponsor.sendSystemMessage(Component.literal("Unlocked grade: " + RegressorCommand.unlockedConstellationGradeName(sponsor)
                + " | Displayed grade: " + RegressorCommand.constellationGradeName(sponsor)).withStyle(ChatFormatting.AQUA));
        sponsor.sendSystemMessage(Component.literal("Incarnations: " + ConstellationData.incarnations(sponsor).size()
                + "/" + RegressorCommand.maximumIncarnations(sponsor) + " | Chosen: " + chosenName).withStyle(ChatFormatting.AQUA));
        sponsor.sendSystemMessage(Component.literal("Probability: " + Math.round(ConstellationData.probability(sponsor))
                + " | Faith: " + Math.round(ConstellationData.faith(sponsor))).withStyle(ChatFormatting.LIGHT_PURPLE));
        sponsor.sendSystemMessage(Component.literal("Completed scenarios: " + ConstellationData.completedQuests(sponsor)
                + " | Failed scenarios: " + ConstellationData.failedQuests(sponsor)
                + " | Displayed title: " + (title.isBlank() ? "none" : title)).withStyle(ChatFormatting.GRAY));
        return 1;
    }

    /**
     * Attaches a Unique Skill the Sponsor owns to a living NPC incarnation. Checks run in order:
     * grade, target entity, ID, skill type, ownership, per-Sponsor single use, NPC capacity.
     * Payment comes next and is refunded if the grant fails.
     */
    private static int bestowUniqueToNpc(ServerPlayer sponsor, Entity targetEntity, String abilityText) {
        if (!RegressorCommand.isNarrativeOrHigher(sponsor))
            return fail(sponsor, "Bestowing Unique Skills onto NPC Incarnations requires Narrative-grade or Myth-grade.");
        if (!(targetEntity instanceof NpcIncarnationEntity npc) || !npc.isAlive())
            return fail(sponsor, "Target a living NPC Incarnation.");
        ResourceLocation id = ResourceLocation.tryParse(abilityText);
        if (id == null)
            return fail(sponsor, "Use an exact namespaced Unique Skill ID, like tensura:pride or jeremistensura:reader.");
        ManasSkill ability = SkillAPI.getSkillRegistry().get(id);
        if (!isUniqueSkill(ability))
            return fail(sponsor, "That ability is not a Unique Skill.");
        if (SkillAPI.getSkillsFrom(sponsor).getSkill(id).isEmpty())
            return fail(sponsor, "You can only bestow Unique Skills that you personally own.");
        // Each Sponsor may bestow a given Unique Skill on only one NPC overall, as tracked by
        // markUniqueBestowedBySponsor.
        if (uniqueAlreadyBestowedBySponsor(sponsor, id))
            return fail(sponsor, "You have already bestowed " + id + " onto one NPC Incarnation.");
        // An NPC already holding 2 bestowed uniques refuses new IDs but allows one it already
        // carries to pass this check.
        if (npc.bestowedUniqueCount() >= 2 && !npc.hasBestowedUnique(id))
            return fail(sponsor, "That NPC Incarnation already carries the maximum of 2 bestowed Unique Skills.");
        NpcUniquePayment payment = payNpcUniqueBestowalCost(sponsor);
        // A null payment means a message was already sent and nothing is left deducted, so only 0
        // is returned.
        if (payment == null) return 0;
        if (!npc.grantBestowedUnique(sponsor, id)) {
            refundNpcUniqueBestowalCost(sponsor, payment);
            return fail(sponsor, "The Unique Skill could not be attached to that NPC Incarnation.");
        }
        // Recorded only after a successful grant, so a failed attempt does not use up the
        // Sponsor's one bestowal of this skill.
        markUniqueBestowedBySponsor(sponsor, id, npc.getUUID());
        sponsor.sendSystemMessage(Component.literal("Bestowed " + id + " onto NPC Incarnation "
                + npc.incarnationName() + ".").withStyle(ChatFormatting.LIGHT_PURPLE));
        // The custom name is rebuilt as the incarnation name plus its class in lower case, for
        // example "Name [warrior]".
        npc.setCustomName(Component.literal(npc.incarnationName() + " [" + npc.classType().name().toLowerCase(Locale.ROOT) + "]")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    /**
     * A null registry lookup fails the instanceof test, so unknown IDs count as not unique.
     */
    private static boolean isUniqueSkill(ManasSkill ability) {
        return ability instanceof Skill skill && skill.getType() == Skill.SkillType.UNIQUE;
    }

    /**
     * Takes the fixed NPC bestowal cost and returns the amounts actually taken. It does not use
     * payIntervention, so there is no free Chosen use and no EP scaling.
     */
    private static NpcUniquePayment payNpcUniqueBestowalCost(ServerPlayer sponsor) {
        final double epCost = 1_000_000D;
        final double probabilityCost = 100_000D;
        final double mpCost = 2_000_000D;
        double probabilityBefore = ConstellationData.probability(sponsor);
        // Probability and current MP are both checked before anything is deducted, so these
        // failures leave the Sponsor untouched.
        if (probabilityBefore < probabilityCost) {
            fail(sponsor, "Bestowing a Unique Skill onto an NPC Incarnation costs 100,000 Probability.");
            return null;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(sponsor);
        if (existence.getMagicule() < mpCost) {
            fail(sponsor, "Bestowing a Unique Skill onto an NPC Incarnation costs 2,000,000 current MP.");
            return null;
        }
        // EP is the first resource actually taken; a failed deduction returns before Probability
        // or MP are touched.
        if (!RegressorCommand.deductSponsorEp(sponsor, epCost)) {
            fail(sponsor, "Bestowing a Unique Skill onto an NPC Incarnation costs 1,000,000 EP.");
            return null;
        }
        ConstellationData.addProbability(sponsor, -probabilityCost);
        double probabilityAfter = ConstellationData.probability(sponsor);
        // If the Probability after deduction is not finite or rose, Probability is reset to its
        // old value and the EP already taken is refunded.
        if (!Double.isFinite(probabilityAfter) || probabilityAfter > probabilityBefore) {
            ConstellationData.setProbability(sponsor, probabilityBefore);
            RegressorCommand.addSponsorEp(sponsor, epCost);
            fail(sponsor, "The Probability payment could not be verified; EP was refunded.");
            return null;
        }
        // The measured drop is stored, not the nominal 100,000, so a refund returns exactly what
        // was removed.
        double probabilityPaid = probabilityBefore - probabilityAfter;
        // MP is taken last and directly, after EP and Probability have both succeeded.
        existence.setMagicule(existence.getMagicule() - mpCost);
        existence.markDirty();
        return new NpcUniquePayment(epCost, probabilityPaid, mpCost);
    }

    /**
     * Returns each part of a recorded payment: EP through addSponsorEp, Probability through the
     * Raw variant of addProbability, and MP capped at the maximum.
     */
    private static void refundNpcUniqueBestowalCost(ServerPlayer sponsor, NpcUniquePayment payment) {
        if (payment == null) return;
        RegressorCommand.addSponsorEp(sponsor, payment.ep());
        ConstellationData.addProbabilityRaw(sponsor, payment.probability());
        IExistence existence = TensuraStorages.getExistenceFrom(sponsor);
        // For example, with a max of 3,000,000 and a current 1,500,000, adding back 2,000,000
        // gives 3,500,000, capped to 3,000,000.
        existence.setMagicule(Math.min(EnergyHelper.getMaxMagicule(sponsor), existence.getMagicule() + payment.magicule()));
        existence.markDirty();
    }

    /**
     * Amounts actually removed by payNpcUniqueBestowalCost, kept so the refund can reverse them
     * exactly.
     */
    private record NpcUniquePayment(double ep, double probability, double magicule) {}

    /**
     * The compound maps skill-ID strings to NPC UUID strings; getCompound on a missing key gives
     * an empty tag, so nothing is treated as bestowed.
     */
    private static boolean uniqueAlreadyBestowedBySponsor(ServerPlayer sponsor, ResourceLocation id) {
        return ConstellationData.data(sponsor).getCompound("NpcIncarnationBestowedUniques").contains(id.toString());
    }

    /**
     * The compound is put back into data after editing, because a missing key gives a new tag that
     * is not yet stored in data.
     */
    private static void markUniqueBestowedBySponsor(ServerPlayer sponsor, ResourceLocation id, java.util.UUID npcId) {
        CompoundTag data = ConstellationData.data(sponsor);
        CompoundTag bestowed = data.getCompound("NpcIncarnationBestowedUniques");
        bestowed.putString(id.toString(), npcId.toString());
        data.put("NpcIncarnationBestowedUniques", bestowed);
        ConstellationData.save(sponsor, data);
    }

    /**
     * Titles are evaluated first so any newly earned title shows up in the list right away.
     */
    private static int listTitles(ServerPlayer sponsor) {
        ConstellationData.evaluateTitles(sponsor);
        sponsor.sendSystemMessage(Component.literal("Unlocked Sponsor titles:").withStyle(ChatFormatting.GOLD));
        if (ConstellationData.titles(sponsor).isEmpty()) sponsor.sendSystemMessage(Component.literal("None yet.").withStyle(ChatFormatting.GRAY));
        else for (String title : ConstellationData.titles(sponsor)) sponsor.sendSystemMessage(Component.literal("- " + title).withStyle(ChatFormatting.AQUA));
        return 1;
    }

    /**
     * The greedy argument allows titles with spaces; "none" is sent by the title none literal, and
     * the confirmation text checks for it case-insensitively.
     */
    private static int setTitle(ServerPlayer sponsor, String title) {
        if (!ConstellationData.displayTitle(sponsor, title)) return fail(sponsor, "You have not unlocked that Sponsor title.");
        sponsor.sendSystemMessage(Component.literal(title.equalsIgnoreCase("none") ? "Sponsor title display disabled." : "Displayed Sponsor title: " + title).withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Admin-only removal; the admin must be a player, and only the target's permanent contract is
     * affected.
     */
    private static int removeContract(ServerPlayer admin, ServerPlayer target) {
        if (!RegressorCommand.removePermanentContractAdmin(target))
            return fail(admin, target.getGameProfile().getName() + " has no permanent player-Sponsor contract.");
        admin.sendSystemMessage(Component.literal("Removed " + target.getGameProfile().getName() + "'s permanent Sponsor contract.").withStyle(ChatFormatting.YELLOW));
        target.sendSystemMessage(Component.literal("An administrator removed your permanent Sponsor contract and revoked its bestowed abilities.").withStyle(ChatFormatting.YELLOW));
        return 1;
    }

    /**
     * Only failure is reported here; endPermanentContractAsSponsor decides what happens on
     * success.
     */
    public static int endContract(ServerPlayer sponsor, ServerPlayer target) {
        if (!RegressorCommand.endPermanentContractAsSponsor(sponsor, target)) return fail(sponsor, "That player is not your permanent incarnation.");
        return 1;
    }

    /**
     * Checks sponsorship first, then grade. The grade label maps 3 to Mythical, 2 to Narrative and
     * any other value to Historical.
     */
    private static boolean validateIntervention(ServerPlayer sponsor, ServerPlayer target, int requiredGrade) {
        if (!RegressorCommand.isSponsorOf(sponsor, target)) { fail(sponsor, "That player is not your incarnation."); return false; }
        if (RegressorCommand.constellationGrade(sponsor) < requiredGrade) {
            fail(sponsor, "That intervention requires " + (requiredGrade == 3 ? "Mythical" : requiredGrade == 2 ? "Narrative" : "Historical") + "-grade.");
            return false;
        }
        return true;
    }

    /**
     * Charges for an intervention and returns whether it was paid. A free daily Chosen use comes
     * first, then Probability when requested, otherwise scaled EP.
     */
    private static boolean payIntervention(ServerPlayer sponsor, ServerPlayer target, double baseCost, boolean probability) {
        // Because of short-circuiting, the free use is consumed only when the target is the Chosen
        // one; when it applies, nothing else is charged even if Probability was asked for.
        if (ConstellationData.isChosen(sponsor, target.getUUID()) && ConstellationData.consumeFreeChosenIntervention(sponsor)) {
            sponsor.sendSystemMessage(Component.literal("Your free daily Chosen-Incarnation intervention was used.").withStyle(ChatFormatting.GOLD));
            return true;
        }
        // Cost grows by 1 for every 5,000,000 of the target's max EP, and negative values are
        // clamped; for example, 1,000,000 max EP gives a scale of 1.2.
        double scale = 1D + Math.max(0D, EnergyHelper.getMaxEP(target)) / 5_000_000D;
        // For example, base 50000 at scale 1.2 gives 60000 EP.
        double epCost = Math.ceil(baseCost * scale);
        if (probability) {
            // Probability cost is one per 1000 EP, rounded up, with a minimum of 10; 60000 EP
            // gives 60 Probability, and 5000 EP would give 10.
            double probabilityCost = Math.max(10D, Math.ceil(epCost / 1000D));
            if (ConstellationData.probability(sponsor) < probabilityCost) {
                fail(sponsor, "This intervention costs " + Math.round(probabilityCost) + " Probability.");
                return false;
            }
            // The Probability path never touches EP, so one command uses only one resource.
            ConstellationData.addProbability(sponsor, -probabilityCost);
            return true;
        }
        if (!RegressorCommand.deductSponsorEp(sponsor, epCost)) {
            fail(sponsor, "This intervention costs " + Math.round(epCost) + " EP after scaling to the incarnation's strength.");
            return false;
        }
        return true;
    }

    /**
     * The target gets the grade-styled Sponsor message, and the Sponsor gets a plain confirmation
     * naming the target.
     */
    private static void announceIntervention(ServerPlayer sponsor, ServerPlayer target, String action) {
        target.sendSystemMessage(formattedSponsorMessage(sponsor, target,
                RegressorCommand.sponsorDisplay(sponsor) + " intervened and " + action + "."));
        sponsor.sendSystemMessage(Component.literal("Intervention completed for " + target.getGameProfile().getName() + ".").withStyle(ChatFormatting.AQUA));
    }

    /**
     * A Chosen target gets a gold, bold, prefixed line; every other target gets plain light-purple
     * text.
     */
    private static Component formattedSponsorMessage(ServerPlayer sponsor, ServerPlayer target, String text) {
        if (ConstellationData.isChosen(sponsor, target.getUUID())) {
            return Component.literal("✦ [CHOSEN INCARNATION] " + text).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
        }
        return Component.literal(text).withStyle(ChatFormatting.LIGHT_PURPLE);
    }

    /**
     * With a null status, every non-terminal scenario is suggested; otherwise only scenarios in
     * exactly that status. Cancel passes the target player, so its IDs come from the incarnation's
     * list.
     */
    private static CompletableFuture<Suggestions> suggestScenarioIds(ServerPlayer player, SuggestionsBuilder builder, Scenario.Status status) {
        List<String> ids = new ArrayList<>();
        for (Scenario scenario : ScenarioManager.scenarios(player)) {
            if (status == null ? !scenario.terminal() : scenario.status == status) ids.add(scenario.shortId());
        }
        return SharedSuggestionProvider.suggest(ids, builder);
    }

    /**
     * The grade flags control which of the Sponsor's abilities count as grantable in suggestions;
     * this only suggests IDs, and the handler checks them again.
     */
    private static CompletableFuture<Suggestions> suggestOwnedAbilities(ServerPlayer sponsor, SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggestResource(RegressorCommand.ownedSponsorAbilities(sponsor,
                RegressorCommand.isNarrativeOrHigher(sponsor), RegressorCommand.isMythical(sponsor)), builder);
    }

    /**
     * Lists the Sponsor's learned Unique Skills, skipping entries with null IDs, sorted by their
     * string form so the order is stable.
     */
    private static CompletableFuture<Suggestions> suggestOwnedUniqueSkills(ServerPlayer sponsor, SuggestionsBuilder builder) {
        List<ResourceLocation> ids = new ArrayList<>();
        for (var instance : SkillAPI.getSkillsFrom(sponsor).getLearnedSkills()) {
            ResourceLocation id = instance.getSkillId();
            ManasSkill ability = id == null ? null : SkillAPI.getSkillRegistry().get(id);
            if (id != null && isUniqueSkill(ability)) ids.add(id);
        }
        ids.sort(java.util.Comparator.comparing(ResourceLocation::toString));
        return SharedSuggestionProvider.suggestResource(ids, builder);
    }

    /**
     * Uses the lowest-grade owned list (both flags false) and keeps only resistance IDs.
     */
    private static CompletableFuture<Suggestions> suggestOwnedResistances(ServerPlayer sponsor, SuggestionsBuilder builder) {
        List<ResourceLocation> ids = RegressorCommand.ownedSponsorAbilities(sponsor, false, false).stream()
                .filter(RegressorCommand::isResistanceAbility)
                .toList();
        return SharedSuggestionProvider.suggestResource(ids, builder);
    }

    /**
     * Same source as suggestOwnedResistances, filtered to nullification IDs instead.
     */
    private static CompletableFuture<Suggestions> suggestOwnedNullifications(ServerPlayer sponsor, SuggestionsBuilder builder) {
        List<ResourceLocation> ids = RegressorCommand.ownedSponsorAbilities(sponsor, false, false).stream()
                .filter(RegressorCommand::isNullificationAbility)
                .toList();
        return SharedSuggestionProvider.suggestResource(ids, builder);
    }

    /**
     * Suggests every learned skill of the target in storage order, for choosing which cooldown to
     * reset.
     */
    private static CompletableFuture<Suggestions> suggestTargetAbilities(ServerPlayer target, SuggestionsBuilder builder) {
        List<ResourceLocation> ids = new ArrayList<>();
        for (var instance : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (instance.getSkillId() != null) ids.add(instance.getSkillId());
        }
        return SharedSuggestionProvider.suggestResource(ids, builder);
    }

    /**
     * Returns 0 so handlers can write return fail(...) as the command result; boolean helpers call
     * it and ignore the value.
     */
    private static int fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }
}
