/*
 * Registers the /jeremistensura dokkaebi command tree and runs its handlers; the whole subtree is
 * available only while the Dokkaebi feature is enabled in config. The status and hosted handlers
 * read the calling player's race data and scenario counters and print them as chat lines. Both
 * scenario start and scenario invite go through startScenario. It checks that the host is a
 * Dokkaebi, that the grade parses, and that the grade is within the host's limit, then hands off
 * to HostingConfig to start the scenario for the host or offer it to another player. Handlers
 * return 1 or a count of offers on success, and 0 through fail, which also sends a red message.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.scenario.Scenario;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class DokkaebiCommand {

    /**
     * These words only feed tab completion; the grade argument accepts any word, and parseGrade
     * decides whether it is valid.
     */
    private static final String[] GRADES = {
            "f", "e", "d", "c", "b", "a", "s", "historical", "narrative", "mythical"
    };

    private DokkaebiCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The hosted and hostedscenarios literals run the same handler. Start passes the caller as
        // both host and target, so startScenario takes the self-start path. Leaving out the
        // selection argument passes "random" in both start and invite.
        event.getDispatcher().register(
                Commands.literal("jeremistensura")
                        .then(Commands.literal("dokkaebi")
                                .requires(source -> FeatureConfig.dokkaebiEnabled())
                                .then(Commands.literal("status")
                                        .executes(ctx -> status(ctx.getSource().getPlayerOrException())))
                                .then(Commands.literal("hosted")
                                        .executes(ctx -> hosted(ctx.getSource().getPlayerOrException())))
                                .then(Commands.literal("hostedscenarios")
                                        .executes(ctx -> hosted(ctx.getSource().getPlayerOrException())))
                                .then(Commands.literal("scenario")
                                        .then(Commands.literal("start")
                                                .then(Commands.argument("grade", StringArgumentType.word())
                                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(GRADES, builder))
                                                        .executes(ctx -> startScenario(
                                                                ctx.getSource().getPlayerOrException(),
                                                                ctx.getSource().getPlayerOrException(),
                                                                StringArgumentType.getString(ctx, "grade"),
                                                                "random"))
                                                        .then(Commands.argument("selection", StringArgumentType.word())
                                                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                                        scenarioSelections(ctx.getSource().getPlayerOrException()), builder))
                                                                .executes(ctx -> startScenario(
                                                                        ctx.getSource().getPlayerOrException(),
                                                                        ctx.getSource().getPlayerOrException(),
                                                                        StringArgumentType.getString(ctx, "grade"),
                                                                        StringArgumentType.getString(ctx, "selection"))))))
                                        .then(Commands.literal("invite")
                                                .then(Commands.argument("players", EntityArgument.players())
                                                        .then(Commands.argument("grade", StringArgumentType.word())
                                                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(GRADES, builder))
                                                                .executes(ctx -> inviteScenario(ctx, "random"))
                                                                .then(Commands.argument("selection", StringArgumentType.word())
                                                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                                                scenarioSelections(ctx.getSource().getPlayerOrException()), builder))
                                                                        .executes(ctx -> inviteScenario(
                                                                                ctx, StringArgumentType.getString(ctx, "selection")))))))))
        );
    }

    /**
     * Returns 0 through fail for non-Dokkaebis. Otherwise it prints the rank, highest hostable
     * grade, slot usage, hosted success and failure counts, and whether custom presets are
     * allowed, then returns 1.
     */
    private static int status(ServerPlayer player) {
        DokkaebiRace.Stage stage = DokkaebiRace.currentStage(player);
        if (stage == null) {
            return fail(player, "You are not a Dokkaebi.");
        }
        int maxGrade = DokkaebiRace.maximumScenarioGrade(player);
        // Reads the same gamerule that scenarioSelections uses to decide whether custom preset
        // names are suggested.
        boolean customAllowed = player.level().getGameRules().getBoolean(ModGameRules.DOKKAEBI_USE_CUSTOM);

        player.sendSystemMessage(Component.literal("[Dokkaebi Channel]").withStyle(ChatFormatting.GOLD));
        player.sendSystemMessage(Component.literal("Rank: " + prettyStage(stage)).withStyle(ChatFormatting.LIGHT_PURPLE));
        // If the maximum level matches no Difficulty, such as the negative value startScenario
        // treats as the egg stage, this line shows "none".
        player.sendSystemMessage(Component.literal("Scenario authority: " + maxGradeName(maxGrade)
                + " | active/offered slots: " + ScenarioManager.activeCount(player) + "/" + ScenarioManager.activeLimit(player))
                .withStyle(ChatFormatting.AQUA));
        player.sendSystemMessage(Component.literal("Successful hosted scenarios: " + DokkaebiRace.hostedScenarios(player)
                + " | failed hosted scenarios: " + DokkaebiRace.failedHostedScenarios(player)).withStyle(ChatFormatting.GOLD));
        player.sendSystemMessage(Component.literal("Custom scenario presets: " + (customAllowed
                ? "allowed by dokkaebiUseCustom"
                : "blocked until /gamerule dokkaebiUseCustom true")).withStyle(customAllowed ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        player.sendSystemMessage(Component.literal("Use /jeremistensura dokkaebi scenario start <grade> [selection] "
                + "or /jeremistensura dokkaebi scenario invite <players> <grade> [selection].")
                .withStyle(ChatFormatting.GRAY));
        return 1;
    }

    /**
     * Prints the combined hosted count next to the dedicated counter and the next evolution
     * requirement.
     */
    private static int hosted(ServerPlayer player) {
        DokkaebiRace.Stage stage = DokkaebiRace.currentStage(player);
        if (stage == null) {
            return fail(player, "You are not a Dokkaebi.");
        }
        int hosted = DokkaebiRace.hostedScenarios(player);
        int exact = DokkaebiRace.exactlyTrackedHostedScenarios(player);
        int failed = DokkaebiRace.failedHostedScenarios(player);
        int nextRequired = DokkaebiRace.requiredHostedForNext(player);
        player.sendSystemMessage(Component.literal("[Dokkaebi Hosted Scenarios]").withStyle(ChatFormatting.GOLD));
        player.sendSystemMessage(Component.literal("Successful hosted scenario completions: " + hosted).withStyle(ChatFormatting.GREEN));
        player.sendSystemMessage(Component.literal("Failed hosted scenarios: " + failed).withStyle(failed > 0 ? ChatFormatting.YELLOW : ChatFormatting.GRAY));
        // The dedicated count is shown separately only when it is non-zero and differs from the
        // combined count. When the dedicated count is zero but the combined count is positive, the
        // message says the progress comes from legacy Sponsor completions.
        if (exact != hosted && exact > 0) {
            player.sendSystemMessage(Component.literal("Dedicated Dokkaebi-only counter: " + exact
                    + " | legacy-compatible evolution progress: " + hosted).withStyle(ChatFormatting.GRAY));
        } else if (exact == 0 && hosted > 0) {
            player.sendSystemMessage(Component.literal("Using legacy Sponsor completion progress for old-world compatibility. "
                    + "New Dokkaebi-hosted completions are tracked separately from now on.").withStyle(ChatFormatting.GRAY));
        }
        // A requirement of zero or less is reported as "no hosted-scenario requirement".
        if (nextRequired > 0) {
            // Clamped so that surplus progress reads as complete. For example, a requirement of 5
            // with 7 hosted gives 0, shown as "7/5 complete" in green; 2 hosted gives "(3
            // remaining)".
            int remaining = Math.max(0, nextRequired - hosted);
            player.sendSystemMessage(Component.literal("Next Dokkaebi evolution requirement: Host and Complete "
                    + nextRequired + " Scenarios: " + hosted + "/" + nextRequired + (remaining <= 0 ? " complete" : " (" + remaining + " remaining)"))
                    .withStyle(remaining <= 0 ? ChatFormatting.GREEN : ChatFormatting.AQUA));
        } else {
            player.sendSystemMessage(Component.literal("Your next Dokkaebi evolution has no hosted-scenario requirement.")
                    .withStyle(ChatFormatting.GRAY));
        }
        return 1;
    }

    /**
     * Sums the startScenario results over the selected players, so the command result is the
     * number of offers that succeeded.
     */
    private static int inviteScenario(CommandContext<CommandSourceStack> ctx, String selection)
            throws CommandSyntaxException {
        ServerPlayer host = ctx.getSource().getPlayerOrException();
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "players");
        String grade = StringArgumentType.getString(ctx, "grade");
        int affected = 0;
        for (ServerPlayer target : targets) {
            // The host is skipped, so invite never starts a scenario for the host itself.
            // Selecting only yourself gives 0 and the hint below.
            if (target.getUUID().equals(host.getUUID())) {
                continue;
            }
            affected += startScenario(host, target, grade, selection);
        }
        if (affected <= 0) {
            host.sendSystemMessage(Component.literal(
                            "No Dokkaebi scenario invites were created. Use /jeremistensura dokkaebi scenario start for yourself.")
                    .withStyle(ChatFormatting.YELLOW));
        }
        return affected;
    }

    /**
     * Checks run in this order: host is a Dokkaebi, grade parses, host is past the egg stage,
     * grade is within the host's limit. The first check that fails sends its message and returns
     * 0.
     */
    private static int startScenario(ServerPlayer host, ServerPlayer target, String rawGrade, String selection) {
        DokkaebiRace.Stage stage = DokkaebiRace.currentStage(host);
        if (stage == null) {
            return fail(host, "Only Dokkaebis can host Dokkaebi scenarios.");
        }
        Scenario.Difficulty grade = parseGrade(rawGrade);
        if (grade == null) {
            return fail(host, "Unknown grade: " + rawGrade);
        }
        // A negative maximum is the value that marks an egg-stage host, which cannot host at all.
        int max = DokkaebiRace.maximumScenarioGrade(host);
        if (max < 0) {
            return fail(host, "Dokkaebi Egg cannot host scenarios yet.");
        }
        // Compares Difficulty.level against the integer limit, so any grade whose level is above
        // max is rejected with the name of the highest allowed grade.
        if (grade.level > max) {
            return fail(host, "Your Dokkaebi rank can only host up to " + maxGradeName(max) + ".");
        }
        // Identity is compared by UUID. The raw grade string, not the parsed enum, is passed on to
        // HostingConfig.
        if (target.getUUID().equals(host.getUUID())) {
            return HostingConfig.startDokkaebiScenario(host, rawGrade, selection);
        }
        return HostingConfig.offerDokkaebiScenario(host, target, rawGrade, selection);
    }

    /**
     * The LinkedHashSet keeps built-in selections first, in their order, and drops custom names
     * that repeat them. Custom names are added only for a non-null player whose level has the
     * custom gamerule on.
     */
    private static LinkedHashSet<String> scenarioSelections(ServerPlayer player) {
        LinkedHashSet<String> values = new LinkedHashSet<>(HostingConfig.dokkaebiScenarioSelections(false));
        if (player != null && player.level().getGameRules().getBoolean(ModGameRules.DOKKAEBI_USE_CUSTOM)) {
            values.addAll(HostingConfig.customScenarioNames());
        }
        return values;
    }

    private static Scenario.Difficulty parseGrade(String raw) {
        if (raw == null) return null;
        // Case and surrounding spaces are ignored, and hyphens count as underscores. For example,
        // " historical-grade " becomes HISTORICAL_GRADE and then HISTORICAL below.
        String key = raw.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        if (key.equals("HISTORICAL_GRADE")) key = "HISTORICAL";
        if (key.equals("NARRATIVE_GRADE")) key = "NARRATIVE";
        if (key.equals("MYTHICAL_GRADE")) key = "MYTHICAL";
        try {
            // valueOf throws for names with no constant, and that becomes null so the caller
            // reports "Unknown grade".
            return Scenario.Difficulty.valueOf(key);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static String maxGradeName(int level) {
        // Linear scan; the first difficulty with that level supplies the display name.
        for (Scenario.Difficulty difficulty : Scenario.Difficulty.values()) {
            if (difficulty.level == level) return difficulty.display();
        }
        return "none";
    }

    private static String prettyStage(DokkaebiRace.Stage stage) {
        // Turns an enum name into title case. A constant named ELDER_GUARD would print as "Elder
        // Guard"; empty parts from repeated underscores are skipped by the isBlank check.
        String lower = stage.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        StringBuilder out = new StringBuilder();
        for (String part : lower.split(" ")) {
            if (part.isBlank()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.toString();
    }

    /**
     * Returning 0 gives a failed command result and adds nothing to the invite total.
     */
    private static int fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }
}
