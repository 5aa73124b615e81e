/*
 * Registers the /jeremistensura command tree and implements its obtain report. The root opens the
 * player hub, and worldscenario, shop and the admin subtree hand straight on to their managers, so
 * most handlers here only pick out the player or source and the arguments. obtain finds a row in
 * the static PATHS table, builds an ordered list of conditions and prints it as green and red
 * lines. It swaps the base skill for the evolved one only when every condition holds, the evolved
 * skill is not yet held and it is enabled. autoEvolve uses the same final swap for one fixed pair
 * and prints no report.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.config.ConstellationItemWhitelist;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.gui.HubMenus;
import com.jz.jeremistensura.rule.RuleManager;
import com.jz.jeremistensura.scenario.GreenZoneScenarioManager;
import com.jz.jeremistensura.scenario.RegionalScenarioManager;
import com.jz.jeremistensura.scenario.ScenarioShop;
import com.jz.jeremistensura.scenario.TheatreDungeonManager;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.jz.jeremistensura.skill.CollectorSkill;
import com.jz.jeremistensura.skill.ElectrificationTrainingManager;
import com.jz.jeremistensura.skill.PridefulMirrageSkill;
import com.jz.jeremistensura.skill.RestlessGamblerSkill;
import com.jz.jeremistensura.skill.ReturnByDeathManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.jz.jeremistensura.story.PlayerStoryData;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** The general /jeremistensura paths: the hub, the admin console and tools, World Scenarios, the Shop and the evolution report. */
public final class JeremisCommand {
    /**
     * Grade words offered by the scenario suggesters. They only feed suggestions: a word argument
     * accepts any word, and the typed grade is passed on here without a check against this list.
     */
    private static final String[] GRADES = {"f", "d", "c", "b", "a", "s", "historical", "narrative", "mythical"};
    /** Addon evolution paths: base skill, evolved skill ("" = progression only). */
    private static final String[][] PATHS = {
            {"false_mirage", "prideful_mirrage"}, {"prideful_mirrage", "sovereign_of_the_false_crown"}, {"judgement", "last_judgement"},
            {"collector", ""}, {"adaptor", "sword_divergent_sila_divine_general_of_adaption"}, {"equivalent_exchange", "janus_lord_of_exchange"},
            {"divine_blessing", "od_laguna_lord_of_divine_protection"}, {"restless_gambler", "jackpot_fever_lord_of_fortune"},
            {"rulebook", "the_law_lord_of_commandments"}, {"the_world", "chronos_lord_of_stopped_time"},
            {"chronos_lord_of_stopped_time", "the_world_over_heaven_king_of_temporal_dominion"},
            {"heavenly_acceleration", "made_in_heaven_lord_of_acceleration"},
            {"made_in_heaven_lord_of_acceleration", "new_heaven_king_of_universal_acceleration"}, {"reader", "the_oldest_dream"}, {"regressor", ""}};
    /**
     * Magicule cost of the judgement evolution. requirements() shows it as a condition that is met
     * only when current magicule is at least this much, and obtain() subtracts it just before
     * evolving, so 3,000,000 MP leaves 500,000.
     */
    private static final double LAST_JUDGEMENT_MP = 2_500_000D;

    /**
     * The class has only static members, so it is never instantiated.
     */
    private JeremisCommand() {}

    /**
     * Builds the whole tree each time commands are registered. It fires only once this class is
     * registered on the event bus.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Every executes returns its manager's int as the command result. The obtain suggester
        // flattens PATHS, drops empty entries and removes duplicates, because ids such as
        // prideful_mirrage appear both as an evolved skill and as a base. The oldest alias that
        // obtain() accepts is not suggested, and typed words outside the list still reach
        // obtain().
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .executes(ctx -> HubMenus.openPlayer(ctx.getSource().getPlayerOrException()))
                .then(Commands.literal("worldscenario")
                        .executes(ctx -> WorldScenarioManager.status(ctx.getSource().getPlayerOrException()))
                        .then(Commands.literal("status").executes(ctx -> WorldScenarioManager.status(ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("accept").executes(ctx -> WorldScenarioManager.accept(ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("decline").executes(ctx -> WorldScenarioManager.decline(ctx.getSource().getPlayerOrException()))))
                .then(Commands.literal("shop").executes(ctx -> { ScenarioShop.open(ctx.getSource().getPlayerOrException()); return 1; }))
                .then(Commands.literal("obtain").then(Commands.argument("skill", StringArgumentType.word())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(Arrays.stream(PATHS).flatMap(Arrays::stream).filter(id -> !id.isEmpty()).distinct().toList(), builder))
                        .executes(ctx -> obtain(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "skill")))))
                .then(admin()));
    }

    /**
     * The permission-2 requirement on the admin literal gates every child below it. Brigadier
     * matches literals case-sensitively, so both spellings of the paid-service start are
     * registered to the same call. Global start and cancel take getPlayer(), which is null for a
     * non-player source, so they do not reject the console here. Regional without a selection
     * passes random. Under custom, the list and start literals win over the grade argument when
     * the typed word matches them, so any other word is read as a grade followed by a free-text
     * definition.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> admin() {
        return Commands.literal("admin").requires(source -> source.hasPermission(2))
                .executes(ctx -> HubMenus.openAdmin(ctx.getSource().getPlayerOrException()))
                .then(Commands.literal("StartPaidService").executes(ctx -> PaidServiceManager.startCommand(ctx.getSource())))
                .then(Commands.literal("startpaidservice").executes(ctx -> PaidServiceManager.startCommand(ctx.getSource()))) // the legacy spelling
                .then(Commands.literal("paidservicestatus").executes(ctx -> PaidServiceManager.status(ctx.getSource())))
                .then(Commands.literal("config").then(Commands.literal("reload").executes(ctx -> reload(ctx.getSource()))))
                .then(Commands.literal("returnbydeath").then(Commands.literal("release").executes(ctx -> ReturnByDeathManager.adminRelease(ctx.getSource()))))
                .then(Commands.literal("scenario")
                        .then(Commands.literal("theatre")
                                .executes(ctx -> theatre(List.of(ctx.getSource().getPlayerOrException())))
                                .then(Commands.argument("players", EntityArgument.players()).executes(ctx -> theatre(EntityArgument.getPlayers(ctx, "players")))))
                        .then(Commands.literal("global")
                                .then(Commands.literal("start").then(Commands.argument("grade", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(GRADES, builder))
                                        .executes(ctx -> WorldScenarioManager.start(ctx.getSource().getServer(), StringArgumentType.getString(ctx, "grade"), ctx.getSource().getPlayer()))))
                                .then(Commands.literal("cancel").executes(ctx -> WorldScenarioManager.cancel(ctx.getSource().getServer(), ctx.getSource().getPlayer()))))
                        .then(Commands.literal("regional").then(Commands.argument("grade", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(GRADES, builder))
                                .executes(ctx -> RegionalScenarioManager.adminStart(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "grade"), "random"))
                                .then(Commands.argument("selection", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(HostingConfig.customScenarioNames(), builder))
                                        .executes(ctx -> RegionalScenarioManager.adminStart(ctx.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(ctx, "grade"), StringArgumentType.getString(ctx, "selection")))
                                        .then(Commands.argument("targets", EntityArgument.players()).executes(ctx -> regional(ctx.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(ctx, "grade"), StringArgumentType.getString(ctx, "selection"), EntityArgument.getPlayers(ctx, "targets")))))))
                        .then(Commands.literal("greenzone").then(Commands.literal("start")
                                .executes(ctx -> { GreenZoneScenarioManager.start(ctx.getSource().getPlayerOrException()); return 1; })))
                        .then(Commands.literal("custom").then(Commands.literal("list").executes(ctx -> customList(ctx.getSource())))
                                .then(Commands.literal("start").then(Commands.argument("name", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(HostingConfig.customScenarioNames(), builder))
                                        .executes(ctx -> HostingConfig.startGlobalCustom(ctx.getSource(), StringArgumentType.getString(ctx, "name")))))
                                .then(Commands.argument("grade", StringArgumentType.word()).suggests((ctx, builder) -> SharedSuggestionProvider.suggest(GRADES, builder))
                                        .then(Commands.argument("definition", StringArgumentType.greedyString())
                                                .executes(ctx -> HostingConfig.saveCustom(ctx.getSource(), StringArgumentType.getString(ctx, "grade"), StringArgumentType.getString(ctx, "definition"))))))
                        .then(Commands.literal("training").then(Commands.literal("electrification").then(Commands.literal("start")
                                .executes(ctx -> ElectrificationTrainingManager.startAdmin(ctx.getSource(), ctx.getSource().getPlayerOrException()))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> ElectrificationTrainingManager.startAdmin(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"))))))));
    }

    /** A Regional Scenario at each target's position. */
    private static int regional(ServerPlayer admin, String grade, String selection, Collection<ServerPlayer> targets) {
        // Starts one scenario per target, at that target's level and block position. The command
        // result is the sum of the per-start results: three targets that each return 1 give 3, and
        // a start that returns 0 adds nothing.
        return targets.stream().mapToInt(target -> RegionalScenarioManager.adminStartAt(admin, target.serverLevel(), target.blockPosition(), grade, selection)).sum();
    }

    private static int theatre(Collection<ServerPlayer> players) {
        // Starts the theatre dungeon for each listed player, or only for the caller when no
        // players argument was given.
        players.forEach(TheatreDungeonManager::start);
        // The result is the number of players handed in, not a count of starts that succeeded.
        return players.size();
    }

    /** Reloads every configuration file (the Admin Console's reload plus the item whitelist and the Shop). */
    private static int reload(CommandSourceStack source) {
        // The Admin Console configs load first, then the item whitelist, then the Shop. If one of
        // them throws, the later loads and the message are skipped.
        HubMenus.reload();
        ConstellationItemWhitelist.load();
        ScenarioShop.load();
        // The true flag also reports the reload to other operators.
        source.sendSuccess(() -> Component.literal("Jeremi's Tensura configs reloaded.").withStyle(ChatFormatting.LIGHT_PURPLE), true);
        return 1;
    }

    private static int customList(CommandSourceStack source) {
        // An empty name list joins to an empty string, which selects the message saying none are
        // saved and naming the config file.
        String names = String.join(", ", HostingConfig.customScenarioNames());
        source.sendSuccess(() -> Component.literal(names.isEmpty() ? "No custom scenarios are saved in " + HostingConfig.FILE_NAME + "."
                : "Custom scenarios: " + names).withStyle(ChatFormatting.LIGHT_PURPLE), false);
        // The result is the number of saved custom scenarios, so an empty list gives 0 even though
        // a message was sent.
        return HostingConfig.customScenarioNames().size();
    }

    // ---- obtain: the evolution report (green = complete, red = incomplete); a complete path evolves the skill

    private static int obtain(ServerPlayer player, String id) {
        // The short alias oldest is accepted for the_oldest_dream. Every other id is looked up as
        // typed.
        String key = id.equals("oldest") ? "the_oldest_dream" : id;
        // Rows where the id is the base come before rows where it is the evolved form, and the
        // first match wins. For prideful_mirrage this picks the row prideful_mirrage →
        // sovereign_of_the_false_crown rather than false_mirage → prideful_mirrage, and
        // last_judgement picks the judgement row.
        String[] path = Stream.concat(Arrays.stream(PATHS).filter(p -> p[0].equals(key)), Arrays.stream(PATHS).filter(p -> p[1].equals(key))).findFirst().orElse(null);
        // Both skills stay null when no row matched. An empty second entry, as for collector and
        // regressor, leaves evolved null, which makes the report progression-only so it never
        // evolves.
        ManasSkill base = path == null ? null : skill(path[0]), evolved = path == null || path[1].isEmpty() ? null : skill(path[1]);
        // An unknown id ends here with a red message and result 0.
        if (base == null) return fail(player, "No addon evolution path is known for " + id + ".");
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        // instance is null when the player does not hold the base, and requirements() then reports
        // the hold and mastery rows as unmet.
        ManasSkillInstance instance = storage.getSkill(base).orElse(null);
        Map<String, Boolean> requirements = requirements(player, path[0], base, instance);
        // The gold header reads base → evolved, or the base name plus progression when there is no
        // evolved skill.
        player.sendSystemMessage(Component.literal(base.getName().getString() + (evolved == null ? " progression" : " → " + evolved.getName().getString()))
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        // The LinkedHashMap keeps insertion order, so the lines appear in the order requirements()
        // added them.
        requirements.forEach((text, met) -> player.sendSystemMessage(Component.literal((met ? "✔ " : "✘ ") + text).withStyle(met ? ChatFormatting.GREEN : ChatFormatting.RED)));
        // A progression-only path changes nothing. It returns 1 only when every line was green.
        if (evolved == null) return requirements.containsValue(false) ? 0 : 1;
        // This is checked before the unmet-condition exit, so a player who already evolved gets
        // this message even with red lines above it.
        if (storage.getSkill(evolved).isPresent()) return fail(player, "You already hold " + evolved.getName().getString() + ".");
        // The red lines already show what is missing, so no extra message is sent.
        if (requirements.containsValue(false)) return 0;
        // A disabled evolved skill stops here even when every condition is met.
        if (!FeatureConfig.skillEnabled(evolved)) return fail(player, evolved.getName().getString() + " is disabled on this server.");
        // Only the judgement path costs magicule. The report in this same call has just checked
        // that current magicule is at least the cost, so the subtraction does not go below zero.
        if (path[0].equals("judgement")) {
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            existence.setMagicule(existence.getMagicule() - LAST_JUDGEMENT_MP);
            // Flags the existence storage as changed after the direct setter.
            existence.markDirty();
        }
        // Reached only with every condition green and the evolved skill enabled and not yet held.
        evolve(storage, base, evolved);
        return 1;
    }

    /** Mastered False Mirage develops into Prideful Mirrage by itself (Guide I.3.1); called once a second per player. */
    public static void autoEvolve(ServerPlayer player) {
        // Unlike obtain(), there is no PATHS lookup and no report. Mastery of false_mirage is the
        // only condition, besides prideful_mirrage being absent and enabled.
        ManasSkill base = skill("false_mirage"), evolved = skill("prideful_mirrage");
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        // After one evolution the base is forgotten, so later calls find no mastered base and do
        // nothing.
        if (storage.getSkill(base).filter(instance -> instance.isMastered(player)).isPresent() && storage.getSkill(evolved).isEmpty()
                && FeatureConfig.skillEnabled(evolved)) evolve(storage, base, evolved);
    }

    /** The evolved form is learned while the base is still held, so it can carry what the base built (Reader's CC). */
    private static void evolve(SkillStorage storage, ManasSkill base, ManasSkill evolved) {
        // The component given to learnSkill is the evolution notice, built from both display
        // names.
        storage.learnSkill(evolved.createDefaultInstance(), Component.literal(base.getName().getString() + " evolved into " + evolved.getName().getString() + "."));
        // The base is removed by registry name only after the new skill is in storage.
        storage.forgetSkill(base.getRegistryName());
    }

    private static ManasSkill skill(String path) {
        // Ids are resolved in the jeremis_tensura namespace, so judgement becomes
        // jeremis_tensura:judgement. The command literal is spelled without the underscore.
        return SkillAPI.getSkillRegistry().get(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path));
    }

    /** Each documented condition of a path (Guide I.3), in order. */
    private static Map<String, Boolean> requirements(ServerPlayer player, String path, ManasSkill base, ManasSkillInstance instance) {
        // Insertion order here is the display order that obtain() prints.
        Map<String, Boolean> out = new LinkedHashMap<>();
        // Without an instance the counters are read from a new empty tag, so each tag.getInt below
        // gives 0.
        CompoundTag tag = instance == null ? new CompoundTag() : instance.getOrCreateTag();
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // EP thresholds compare against maximum EP, not current EP.
        double ep = EnergyHelper.getMaxEP(player);
        // Either awakening satisfies the True Hero or True Demon Lord rows.
        boolean awakened = existence.isTrueHero() || existence.isTrueDemonLord();
        // Every path starts with the hold row and the mastery row. Mastery shows the truncated
        // current value against the maximum, so 812.7 of 1000 prints 812/1000, and it shows 0 when
        // the skill is not held.
        out.put("Hold " + base.getName().getString(), instance != null);
        out.put("Full mastery (" + (instance == null ? 0 : (int) instance.getMastery()) + "/" + base.getMaxMastery() + ")", instance != null && instance.isMastered(player));
        // The switch is keyed by the base id. false_mirage, the_world,
        // chronos_lord_of_stopped_time, heavenly_acceleration and
        // made_in_heaven_lord_of_acceleration have no case, so their report holds only the two
        // rows above.
        switch (path) {
            case "judgement" -> {
                ep(out, ep, 3_000_000);
                count(out, "Lethal attacks survived through perfect Dodge QTEs", tag.getInt("JudgementLethalDodges"), 10);
                // Shows the cost with current magicule in brackets, for example 2,500,000 current
                // MP to pay (1,800,000), which is red. obtain() subtracts this same constant.
                out.put(String.format(Locale.ROOT, "%,.0f current MP to pay (%,.0f)", LAST_JUDGEMENT_MP, existence.getMagicule()), existence.getMagicule() >= LAST_JUDGEMENT_MP);
            }
            case "prideful_mirrage" -> {
                out.put("True Hero or True Demon Lord", awakened);
                // The skill helpers get the instance as it is, which is null when the base is not
                // held.
                count(out, "Natural 20 rolls recorded by Stubborn Pride", PridefulMirrageSkill.getNaturalTwentyCount(instance), 3);
            }
            case "collector" -> {
                ep(out, ep, 1_500_000);
                count(out, "Abilities obtained through Collector", CollectorSkill.getObtainedCount(instance), 25);
            }
            case "adaptor" -> {
                ep(out, ep, 2_000_000);
                out.put("Demon Lord status", existence.isTrueDemonLord());
            }
            case "equivalent_exchange" -> {
                ep(out, ep, 1_500_000);
                count(out, "Exchanges with different entities", tag.getInt("DistinctExchanges"), 20);
                out.put("True Hero or True Demon Lord", awakened);
            }
            case "divine_blessing" -> {
                ep(out, ep, 2_000_000);
                count(out, "Demon Lord Seeds defeated", tag.getInt("DivineSeedKills"), 20);
                count(out, "Fatal attacks survived", tag.getInt("DivineFatalSurvivals"), 50);
            }
            case "restless_gambler" -> {
                ep(out, ep, 1_500_000);
                out.put("True Hero or True Demon Lord", awakened);
                count(out, "Jackpots", RestlessGamblerSkill.getJackpotCount(instance), 10);
                out.put("A fatal blow survived inside Idle Death Gamble", RestlessGamblerSkill.survivedFatalInDomain(instance));
                out.put("A boss defeated during Unkillable Fever", RestlessGamblerSkill.killedBossDuringFever(instance));
            }
            case "rulebook" -> {
                // Unlike most paths, rulebook has no EP row. Its counters are read through
                // RuleManager from the instance.
                count(out, "Rules applied", RuleManager.rulesApplied(instance), 50);
                count(out, "Violations punished", RuleManager.violationsPunished(instance), 25);
                count(out, "Kills through rules", RuleManager.ruleKills(instance), 10);
                count(out, "Rules active at once", RuleManager.maxSimultaneous(instance), 3);
                out.put("A rule kill without a direct attack", RuleManager.cleanBattle(instance));
            }
            case "reader" -> {
                // The reader path checks story progress, not EP or tag counters.
                PlayerStoryData stories = PlayerStoryData.get(player);
                out.put("Story completed: The One Who Reads", stories.isCompleted(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "the_one_who_reads")));
                out.put("Giant Story awakened: Reader of Ruin", stories.isGiantAwakened(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "reader_of_ruin")));
            }
            case "regressor" -> {
                // This reads the skill storage again for the_oldest_dream, separately from the
                // base instance. The label names the contract command that needs it.
                out.put("The Oldest Dream held for the contract (contract self jeremistensura:regressor)", SkillAPI.getSkillsFrom(player).getSkill(skill("the_oldest_dream")).isPresent());
                ep(out, ep, 20_000_000);
            }
            // Any other base adds nothing, so it keeps only the hold and mastery rows.
            default -> {
            }
        }
        return out;
    }

    private static void ep(Map<String, Boolean> out, double ep, double needed) {
        // The label shows the need with current max EP in brackets. Formatting rounds but the test
        // does not: 2,999,999.6 EP prints as 3,000,000 yet fails a 3,000,000 need.
        out.put(String.format(Locale.ROOT, "%,.0f EP (%,.0f)", needed, ep), ep >= needed);
    }

    private static void count(Map<String, Boolean> out, String text, int value, int needed) {
        // The shown count is capped at the need. 14 jackpots against 10 prints (10/10) and passes,
        // while 7 prints (7/10) and fails.
        out.put(text + " (" + Math.min(value, needed) + "/" + needed + ")", value >= needed);
    }

    private static int fail(ServerPlayer player, String message) {
        // A failure is a red chat line to the player, not a command exception, and the result is
        // 0.
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }
}
