/*
 * Registers the Returner chat commands with Brigadier and turns each one into a call on
 * ReturnerManager, then reports the outcome to the command source. The player branch shows the
 * caller's own status. The admin branch requires permission level 2, and each of its verbs takes a
 * target player and acts on that player's cell, phase, seals, objectives or vault. The verb helper
 * builds the shared literal-then-player shape, and success and fail turn each manager result into
 * a chat message plus a result of 1 or 0. Only cell regeneration keeps state between calls, and it
 * demands a repeated request before acting.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.returner.ReturnerData;
import com.jz.jeremistensura.returner.ReturnerManager;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** /jeremistensura returner (the dashboard) and the operator recovery tools under /jeremistensura admin returner. */
public final class ReturnerCommand {
    /**
     * Maps a target player's UUID to the server tick of the first unconfirmed regeneratecell
     * request for that target. An entry is removed on confirmation and overwritten once it is
     * stale.
     */
    private static final Map<UUID, Long> PENDING_REGENERATION = new HashMap<>();

    private ReturnerCommand() {}

    /**
     * Builds the whole tree under one jeremistensura literal on each registration. setphase gets a
     * null runner, so it runs only once a phase is given. breakseal and completeobjective also run
     * without their extra argument, using an amount of 1 or a null objective.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(Commands.literal("returner").executes(ctx -> ReturnerManager.commandStatus(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("admin").requires(source -> source.hasPermission(2))
                        .then(Commands.literal("returner")
                                .then(Commands.literal("enter").then(Commands.argument("player", EntityArgument.player()).executes(ctx ->
                                        ReturnerManager.adminEnter(ctx.getSource().getPlayerOrException(), target(ctx))
                                                ? success(ctx, "Inspecting " + name(ctx) + "'s cell.") : fail(ctx, name(ctx) + " has no Otherworld cell."))))
                                .then(Commands.literal("leave").executes(ctx -> ReturnerManager.adminLeave(ctx.getSource().getPlayerOrException())
                                        ? success(ctx, "Left the Otherworld cell.") : fail(ctx, "You are not inspecting a cell.")))
                                .then(verb("regeneratecell", ReturnerCommand::regenerate))
                                .then(verb("setphase", null, Commands.argument("phase", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(Arrays.stream(ReturnerData.Phase.values()).map(p -> p.name().toLowerCase(Locale.ROOT)).toArray(String[]::new), builder))
                                        .executes(ReturnerCommand::setPhase)))
                                .then(verb("breakseal", ctx -> breakSeal(ctx, 1), Commands.argument("amount", IntegerArgumentType.integer(1, 20))
                                        .executes(ctx -> breakSeal(ctx, IntegerArgumentType.getInteger(ctx, "amount")))))
                                .then(verb("resetseals", ctx -> { ReturnerManager.resetSeals(target(ctx)); return success(ctx, "Restored every seal of " + name(ctx) + "."); }))
                                .then(verb("spawndemonlord", ctx -> ReturnerManager.spawnDemonLord(target(ctx))
                                        ? success(ctx, "Summoned " + name(ctx) + "'s Demon Lord at the citadel.") : fail(ctx, name(ctx) + " has no Otherworld cell.")))
                                .then(verb("completeobjective", ctx -> complete(ctx, null), Commands.argument("objective", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(ReturnerManager.OBJECTIVES, builder))
                                        .executes(ctx -> complete(ctx, StringArgumentType.getString(ctx, "objective")))))
                                .then(verb("repairvault", ctx -> success(ctx, "Repaired " + name(ctx) + "'s vault; "
                                        + ReturnerManager.repairVault(target(ctx)) + " invalid or duplicate entries were skipped."))))));
    }

    /** {@code <verb> <player>}, running {@code run} (if any) and continuing with the further arguments. */
    @SafeVarargs
    private static LiteralArgumentBuilder<CommandSourceStack> verb(String verb, Command<CommandSourceStack> run, ArgumentBuilder<CommandSourceStack, ?>... more) {
        // The player node executes run when the input ends after the name, and it branches into
        // every extra argument in more.
        RequiredArgumentBuilder<CommandSourceStack, ?> player = Commands.argument("player", EntityArgument.player());
        if (run != null) player.executes(run);
        for (ArgumentBuilder<CommandSourceStack, ?> next : more) player.then(next);
        return Commands.literal(verb).then(player);
    }

    /**
     * Uses a two-step confirmation. The first request records the current tick and fails, and a
     * repeat within 600 ticks (30 seconds at 20 ticks per second) regenerates. Example: a request
     * at tick 1000 and a repeat at 1500 differ by 500, so the cell regenerates. A repeat at 1700
     * differs by 700, so the wait restarts from 1700.
     */
    private static int regenerate(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = target(ctx);
        long now = ctx.getSource().getServer().getTickCount();
        Long first = PENDING_REGENERATION.get(target.getUUID());
        // The comparison is strictly greater, so a repeat exactly 600 ticks later still confirms.
        if (first == null || now - first > 600) {
            PENDING_REGENERATION.put(target.getUUID(), now);
            return fail(ctx, "Regenerating " + name(ctx) + "'s cell is destructive. Repeat the identical command within 30 seconds to confirm.");
        }
        // The record is cleared before regenerating, so even a no-cell result leaves the next
        // request needing a fresh confirmation.
        PENDING_REGENERATION.remove(target.getUUID());
        return ReturnerManager.regenerateCell(target) ? success(ctx, "Regenerated " + name(ctx) + "'s Otherworld cell.") : fail(ctx, name(ctx) + " has no Otherworld cell.");
    }

    private static int setPhase(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Upper-casing lets any mix of case match an enum name, while the messages and suggestions
        // use lower case.
        String raw = StringArgumentType.getString(ctx, "phase").toUpperCase(Locale.ROOT);
        for (ReturnerData.Phase phase : ReturnerData.Phase.values()) if (phase.name().equals(raw)) {
            ReturnerManager.setPhase(target(ctx), phase);
            return success(ctx, name(ctx) + "'s Returner phase is now " + phase.name().toLowerCase(Locale.ROOT) + ".");
        }
        return fail(ctx, "Unknown phase: " + raw.toLowerCase(Locale.ROOT));
    }

    private static int breakSeal(CommandContext<CommandSourceStack> ctx, int amount) throws CommandSyntaxException {
        // The message reports the count breakSeals returns, not the requested amount, which the
        // argument type limits to 1 to 20.
        return success(ctx, "Broke " + ReturnerManager.breakSeals(target(ctx), amount) + " of " + name(ctx) + "'s seals.");
    }

    private static int complete(CommandContext<CommandSourceStack> ctx, String objective) throws CommandSyntaxException {
        // A null objective comes from the bare completeobjective form and gets the
        // every-prerequisite message. A false return from the manager gives the unknown-objective
        // failure.
        if (!ReturnerManager.completeObjective(target(ctx), objective)) return fail(ctx, "Unknown objective: " + objective);
        return success(ctx, objective == null ? "Completed every prerequisite for " + name(ctx) + " and opened the citadel." : "Completed " + objective + " for " + name(ctx) + ".");
    }

    /**
     * Throws CommandSyntaxException when the selector yields no single player, which aborts the
     * command.
     */
    private static ServerPlayer target(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException { return EntityArgument.getPlayer(ctx, "player"); }

    private static String name(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException { return target(ctx).getGameProfile().getName(); }

    private static int success(CommandContext<CommandSourceStack> ctx, String message) {
        // Passing true also lets the feedback reach other operators, and returning 1 counts as one
        // success.
        ctx.getSource().sendSuccess(() -> Component.literal(message).withStyle(ChatFormatting.LIGHT_PURPLE), true);
        return 1;
    }

    private static int fail(CommandContext<CommandSourceStack> ctx, String message) {
        // Failures are sent unstyled and return 0.
        ctx.getSource().sendFailure(Component.literal(message));
        return 0;
    }
}
