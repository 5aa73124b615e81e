// Stand-in for Minecraft's Commands (not served): the server's dispatcher, the builder shortcuts, running a typed command, and the vanilla commands the mod runs.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Commands {
    private static final Logger LOGGER = LoggerFactory.getLogger(Commands.class);

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Stand-in internal: the server's command tree (the game's constructor also takes the environment and registry context). */
    public Commands() {
        // Only time, reload and gamerule are registered here before mods get the
        // RegisterCommandsEvent, while the game registers its whole vanilla command set.
        registerTime();
        registerReload();
        registerGameRule();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    // Parses and runs a command line; a syntax error is shown to the source in red with the spot it points at.
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        command = command.startsWith("/") ? command.substring(1) : command;
        try {
            ParseResults<CommandSourceStack> parse = dispatcher.parse(command, source);
            if (!NeoForge.EVENT_BUS.post(new CommandEvent(parse)).isCanceled()) dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            // The game sends this error and the snippet below as translated, styled text, with the
            // rest of the input underlined and a translated here-marker, and makes the snippet
            // click to suggest the command again. Here both are plain literals.
            source.sendFailure(Component.literal(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int at = Math.min(e.getInput().length(), e.getCursor());
                source.sendFailure(Component.literal((at > 10 ? "..." : "") + e.getInput().substring(Math.max(0, at - 10), at)
                        + e.getInput().substring(at) + "<--[HERE]"));
            }
        } catch (RuntimeException e) {
            LOGGER.error("Command exception: /{}", command, e);
            // The game's failure message also carries a hover showing the exception's message,
            // which this stub leaves out.
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }

    // time add <time>: moves every level's day time forward.
    private void registerTime() {
        dispatcher.register(literal("time").requires(source -> source.hasPermission(2))
                .then(literal("add").then(argument("time", IntegerArgumentType.integer(0)).executes(ctx -> {
                    int added = IntegerArgumentType.getInteger(ctx, "time");
                    for (ServerLevel level : ctx.getSource().getServer().getAllLevels()) level.setDayTime(level.getDayTime() + added);
                    int now = (int) (ctx.getSource().getLevel().getDayTime() % 24000L);
                    ctx.getSource().sendSuccess(() -> Component.literal("Set the time to " + now), true);
                    return now;
                }))));
    }

    private void registerReload() {
        dispatcher.register(literal("reload").requires(source -> source.hasPermission(2)).executes(ctx -> {
            ctx.getSource().sendSuccess(() -> Component.literal("Reloading!"), true);
            ctx.getSource().getServer().reloadData();
            return 0;
        }));
    }

    // gamerule <rule> [value]: one literal per registered rule, its value argument typed by the rule.
    private void registerGameRule() {
        LiteralArgumentBuilder<CommandSourceStack> gamerule = literal("gamerule").requires(source -> source.hasPermission(2));
        GameRules.visitGameRuleTypes(new GameRules.GameRuleTypeVisitor() {
            @Override
            public <T extends GameRules.Value<T>> void visit(GameRules.Key<T> key, GameRules.Type<T> type) {
                gamerule.then(literal(key.getId())
                        .executes(ctx -> {
                            T rule = ctx.getSource().getServer().getGameRules().getRule(key);
                            ctx.getSource().sendSuccess(() -> Component.literal("Gamerule " + key.getId() + " is currently set to: " + rule), false);
                            return rule.getCommandResult();
                        })
                        .then(type.createArgument("value").executes(ctx -> {
                            T rule = ctx.getSource().getServer().getGameRules().getRule(key);
                            rule.setFromArgument(ctx, "value");
                            ctx.getSource().sendSuccess(() -> Component.literal("Gamerule " + key.getId() + " is now set to: " + rule), true);
                            return rule.getCommandResult();
                        })));
            }
        });
        dispatcher.register(gamerule);
    }
}
