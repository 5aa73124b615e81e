/*
 * Registers a Brigadier command tree under the root literal "jeremistensura" and implements the
 * handler for each leaf. A bare "story" branch opens the archive menu for the calling player,
 * while the "admin" and "debug" branches require permission level 2. Handlers read their arguments
 * and resolve story ids from either a display name or a resource location. They then change
 * PlayerStoryData and call its save, or call into the story managers and dispatcher. Every handler
 * reports through success or fail, which return 1 and 0, so the command result shows whether the
 * action took effect.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.config.StoryConfig;
import com.jz.jeremistensura.gui.StoryArchiveMenus;
import com.jz.jeremistensura.story.GiantStoryDefinition;
import com.jz.jeremistensura.story.GiantStoryRegistry;
import com.jz.jeremistensura.story.PlayerStoryData;
import com.jz.jeremistensura.story.StoryCategory;
import com.jz.jeremistensura.story.StoryConflictManager;
import com.jz.jeremistensura.story.StoryDefinition;
import com.jz.jeremistensura.story.StoryEffectManager;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;
import com.jz.jeremistensura.story.StoryManager;
import com.jz.jeremistensura.story.StoryObjective;
import com.jz.jeremistensura.story.StoryRegistry;
import com.jz.jeremistensura.story.StoryReloadListener;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Static-only holder for the command tree and its handlers; the private constructor blocks
 * instantiation.
 */
public final class StoryCommand {
    private StoryCommand() {
    }

    /**
     * Builds each subcommand as a separate builder, then attaches them all to one root in a single
     * dispatcher registration at the end.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // greedyString takes the rest of the input, so Giant Story names that contain spaces can
        // be typed unquoted. For that reason this argument can only be the last one in its branch.
        // Suggestions list registry ids, but the resolver also accepts display names.
        var giantStoryArgument = Commands.argument("story", StringArgumentType.greedyString())
                .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(GiantStoryRegistry.ids(), builder));

        // Here the story uses string(), which reads one word or a quoted phrase, because objective
        // and amount follow it; a greedy argument would swallow them. The amount's lower bound of
        // 0 is enforced by the parser.
        var setProgress = Commands.literal("setprogress")
                .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("story", StringArgumentType.string())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(StoryRegistry.ids(), builder))
                                .then(Commands.argument("objective", StringArgumentType.word())
                                        .then(Commands.argument("amount", IntegerArgumentType.integer(0)).executes(StoryCommand::setProgress)))));
        // complete and reset end with the story argument, so they can use greedyString and accept
        // multi-word names.
        var complete = Commands.literal("complete")
                .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("story", StringArgumentType.greedyString())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(StoryRegistry.ids(), builder))
                                .executes(StoryCommand::complete)));
        var reset = Commands.literal("reset")
                .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("story", StringArgumentType.greedyString())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(StoryRegistry.ids(), builder))
                                .executes(StoryCommand::revoke)));
        var resetAll = Commands.literal("resetall")
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(StoryCommand::resetAll));
        // The add branch uses an unbounded integer, so a negative amount can lower the value,
        // while set accepts only values of 0 or more. The boolean passed to categoryFragments
        // selects between the two operations.
        var fragments = Commands.literal("fragments")
                .then(Commands.literal("add")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(categoryArgument().then(Commands.argument("amount", IntegerArgumentType.integer())
                                                .executes(ctx -> categoryFragments(ctx, false))))))
                .then(Commands.literal("set")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(categoryArgument().then(Commands.argument("amount", IntegerArgumentType.integer(0))
                                                .executes(ctx -> categoryFragments(ctx, true))))));
        var giant = Commands.literal("giantstory")
                .then(Commands.literal("grant")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(giantStoryArgument.executes(StoryCommand::grantGiant))));
        // The story is a single word or quoted string because the amount argument follows it.
        var authority = Commands.literal("authority")
                .then(Commands.literal("set")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("story", StringArgumentType.string())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(GiantStoryRegistry.ids(), builder))
                                        .then(Commands.argument("amount", IntegerArgumentType.integer(0)).executes(StoryCommand::setAuthority)))));
        var conflict = Commands.literal("conflict")
                .then(Commands.literal("start")
                        .then(Commands.argument("player1", EntityArgument.player())
                                .then(Commands.argument("player2", EntityArgument.player()).executes(StoryCommand::startConflict))));

        // Both the admin and debug branches use a "story" literal; they are told apart by their
        // parent literal under the root.
        var adminStory = Commands.literal("story")
                .then(setProgress)
                .then(complete)
                .then(reset)
                .then(resetAll)
                .then(fragments)
                .then(giant)
                .then(authority)
                .then(conflict);

        var debugStory = Commands.literal("story")
                .then(Commands.literal("events")
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(ctx -> debugEvents(ctx, BoolArgumentType.getBool(ctx, "enabled")))))
                .then(Commands.literal("dump")
                        .then(Commands.argument("player", EntityArgument.player()).executes(StoryCommand::dump)))
                .then(Commands.literal("fireevent")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("event", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                Arrays.stream(StoryEventType.values())
                                                        .map(value -> value.name().toLowerCase(Locale.ROOT)).toList(), builder))
                                        .executes(StoryCommand::fireEvent))))
                .then(Commands.literal("reload").executes(StoryCommand::reload))
                .then(Commands.literal("validate").executes(StoryCommand::validate));

        // getPlayerOrException throws a CommandSyntaxException when the source is not a player,
        // such as the server console, so only players can open the menu.
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(Commands.literal("story").executes(ctx -> open(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("admin")
                        .requires(source -> source.hasPermission(2))
                        .then(adminStory))
                .then(Commands.literal("debug")
                        .requires(source -> source.hasPermission(2))
                        .then(debugStory)));
    }

    /**
     * A fresh builder is returned on each call, so the add and set branches each get their own
     * category node with a separate amount child.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> categoryArgument() {
        return Commands.argument("category", StringArgumentType.word())
                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(StoryCategory.ids(), builder));
    }

    /**
     * Opens the archive menu on its "overview" page and reports one success.
     */
    private static int open(ServerPlayer player) {
        StoryArchiveMenus.open(player, "overview");
        return 1;
    }

    /**
     * Uses the strict resolver, so only registered stories can be completed. An already completed
     * story is rejected before any data changes.
     */
    private static int complete(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        ResourceLocation id = resolveStoryId(StringArgumentType.getString(ctx, "story"));
        if (id == null) {
            return fail(ctx, "Invalid or unknown Story ID/name.");
        }
        StoryDefinition story = StoryRegistry.get(id).orElse(null);
        if (story == null) {
            return fail(ctx, "Unknown Story.");
        }
        PlayerStoryData data = PlayerStoryData.get(player);
        if (data.isCompleted(id)) {
            return fail(ctx, "That Story is already completed.");
        }

        // Fills every objective to its required amount first, so the stored progress matches a
        // finished story before complete is recorded.
        for (StoryObjective objective : story.objectives()) {
            data.setObjectiveProgress(id, objective.key(), objective.amount());
        }

        // The completion hook runs only when complete reports that it changed state. The save
        // afterwards runs in either case, keeping the objective progress written above.
        if (data.complete(id, player.level().getGameTime())) {
            StoryManager.onStoryCompleted(player, data, story);
        }
        data.save();
        return success(ctx, "Completed " + story.name() + " for " + player.getGameProfile().getName() + ".");
    }

    /**
     * Uses the lenient resolver, so an id that is not in the current registry can still be cleared
     * from a player's data.
     */
    private static int revoke(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        ResourceLocation id = resolveStoryIdLenient(StringArgumentType.getString(ctx, "story"));
        if (id == null) {
            return fail(ctx, "Invalid Story ID/name.");
        }
        PlayerStoryData data = PlayerStoryData.get(player);
        // Saves and reapplies effects even when nothing was revoked; only the reply message
        // depends on whether something changed.
        boolean changed = data.revoke(id);
        data.save();
        StoryEffectManager.reapply(player);
        return changed ? success(ctx, "Reset Story " + id + ".") : fail(ctx, "The player did not have that Story.");
    }

    /**
     * Sets one objective's progress and marks the story as discovered.
     */
    private static int setProgress(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        ResourceLocation id = resolveStoryId(StringArgumentType.getString(ctx, "story"));
        StoryDefinition story = id == null ? null : StoryRegistry.get(id).orElse(null);
        if (story == null) {
            return fail(ctx, "Unknown Story.");
        }
        String objective = StringArgumentType.getString(ctx, "objective");
        // The objective key must match exactly, including case.
        StoryObjective definition = story.objectives().stream().filter(value -> value.key().equals(objective)).findFirst().orElse(null);
        if (definition == null) {
            return fail(ctx, "Unknown objective key.");
        }
        PlayerStoryData data = PlayerStoryData.get(player);
        // The requested amount is capped at the objective's target. For example, a request of 10
        // on an objective needing 5 stores 5.
        data.setObjectiveProgress(id, objective, Math.min(definition.amount(), IntegerArgumentType.getInteger(ctx, "amount")));
        data.discover(id);
        data.save();
        return success(ctx, "Story progress updated.");
    }

    /**
     * Resets the stored data, then clears active effects and cancels transient conflicts for the
     * player with the given reason text.
     */
    private static int resetAll(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        PlayerStoryData.resetAll(player);
        StoryEffectManager.clear(player);
        StoryConflictManager.cancelTransient(player, "Story data reset");
        return success(ctx, "All Story data reset for " + player.getGameProfile().getName() + ".");
    }

    private static int categoryFragments(CommandContext<CommandSourceStack> ctx, boolean set) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        StoryCategory category = StoryCategory.parse(StringArgumentType.getString(ctx, "category")).orElse(null);
        if (category == null) {
            return fail(ctx, "Unknown category.");
        }
        int amount = IntegerArgumentType.getInteger(ctx, "amount");
        PlayerStoryData data = PlayerStoryData.get(player);
        if (set) {
            data.setCategoryFragments(category, amount);
        } else {
            data.addCategoryFragments(category, amount);
        }
        data.save();
        // The reply shows the value read back from the data after the change, not the amount that
        // was requested.
        return success(ctx, category.display() + " fragment power is now " + data.categoryFragments(category) + ".");
    }

    /**
     * The same failure message covers both an unresolved id and a false result from adminAwaken.
     */
    private static int grantGiant(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        ResourceLocation id = resolveGiantStoryId(StringArgumentType.getString(ctx, "story"));
        return id != null && StoryManager.adminAwaken(player, id)
                ? success(ctx, "Giant Story granted.") : fail(ctx, "Unknown Giant Story.");
    }

    private static int setAuthority(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        ResourceLocation id = resolveGiantStoryId(StringArgumentType.getString(ctx, "story"));
        // resolveGiantStoryId already returns only registered ids, so this registry check is a
        // second guard before authority points are written.
        if (id == null || GiantStoryRegistry.get(id).isEmpty()) {
            return fail(ctx, "Unknown Giant Story.");
        }
        PlayerStoryData data = PlayerStoryData.get(player);
        data.setAuthorityPoints(id, IntegerArgumentType.getInteger(ctx, "amount"));
        data.save();
        return success(ctx, "Authority updated.");
    }

    /**
     * forceStart decides whether the pair may begin a conflict; its boolean result selects the
     * reply.
     */
    private static int startConflict(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return StoryConflictManager.forceStart(
                EntityArgument.getPlayer(ctx, "player1"), EntityArgument.getPlayer(ctx, "player2"))
                ? success(ctx, "Story Conflict started.") : fail(ctx, "Those players cannot begin a Story Conflict.");
    }

    /**
     * Toggles a single global flag on the dispatcher, not a per-player setting.
     */
    private static int debugEvents(CommandContext<CommandSourceStack> ctx, boolean enabled) {
        StoryEventDispatcher.setDebugEvents(enabled);
        return success(ctx, "Story event debug is " + (enabled ? "enabled" : "disabled") + ".");
    }

    /**
     * Output is capped at 8000 characters. For example, a 9000-character dump shows its first 8000
     * characters followed by "...". The false flag keeps the dump from being relayed to other
     * operators.
     */
    private static int dump(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String dump = PlayerStoryData.get(EntityArgument.getPlayer(ctx, "player")).dump();
        ctx.getSource().sendSuccess(() -> Component.literal(dump.length() > 8000
                ? dump.substring(0, 8000) + "..." : dump), false);
        return 1;
    }

    private static int fireEvent(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        // Suggestions offer the lower-case enum names; parse returns an empty Optional for text it
        // does not recognise.
        StoryEventType type = StoryEventType.parse(StringArgumentType.getString(ctx, "event")).orElse(null);
        if (type == null) {
            return fail(ctx, "Unknown Story event.");
        }
        StoryEventDispatcher.fire(player, type);
        return success(ctx, "Fired " + type + " for " + player.getGameProfile().getName() + ".");
    }

    /**
     * Reloads the story config first, then runs the vanilla "reload" command through the server's
     * dispatcher. The source is silenced so that command's own feedback is not shown, and only
     * this method's message is sent.
     */
    private static int reload(CommandContext<CommandSourceStack> ctx) {
        StoryConfig.reload();
        ctx.getSource().getServer().getCommands().performPrefixedCommand(
                ctx.getSource().withSuppressedOutput(), "reload");
        return success(ctx, "Story configuration and datapacks are reloading.");
    }

    /**
     * Reports the errors kept from the most recent definition reload. Each error goes out as its
     * own failure line and the result is 0; with no errors, the registry sizes are reported
     * instead.
     */
    private static int validate(CommandContext<CommandSourceStack> ctx) {
        if (StoryReloadListener.lastErrors().isEmpty()) {
            return success(ctx, "Story definitions are valid: " + StoryRegistry.size()
                    + " Stories, " + GiantStoryRegistry.size() + " Giant Stories.");
        }
        for (String error : StoryReloadListener.lastErrors()) {
            ctx.getSource().sendFailure(Component.literal(error));
        }
        return 0;
    }

    /**
     * Strict variant: returns a lenient match only when that id is registered.
     */
    private static ResourceLocation resolveStoryId(String raw) {
        ResourceLocation id = resolveStoryIdLenient(raw);
        return id != null && StoryRegistry.get(id).isPresent() ? id : null;
    }

    /**
     * Tries three steps in order. A case-insensitive display-name match comes first, and the first
     * match wins. Next it tries a direct resource location, accepted when it has an explicit
     * namespace, registered or not, or when it is registered. Last, it normalises the text into
     * the "jeremis_tensura" namespace. It returns null only for blank input or when the final
     * parse fails.
     */
    private static ResourceLocation resolveStoryIdLenient(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isBlank()) {
            return null;
        }
        for (StoryDefinition story : StoryRegistry.all()) {
            if (story.name().equalsIgnoreCase(value)) {
                return story.id();
            }
        }
        ResourceLocation parsed = ResourceLocation.tryParse(value);
        if (parsed != null && (value.contains(":") || StoryRegistry.get(parsed).isPresent())) {
            return parsed;
        }
        // Lower-cases the text and turns spaces and hyphens into underscores. For example, "Iron
        // Will" fails the direct parse because of its space and becomes jeremis_tensura:iron_will.
        // "Ember" fails because of its upper-case letter and becomes jeremis_tensura:ember.
        String path = value.toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        return ResourceLocation.tryParse("jeremis_tensura:" + path);
    }

    /**
     * Uses the same order as the lenient story resolver, but every step requires a registered
     * Giant Story. Unlike the story resolver, an explicit namespace is not accepted unless that id
     * is registered.
     */
    private static ResourceLocation resolveGiantStoryId(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isBlank()) {
            return null;
        }
        for (GiantStoryDefinition story : GiantStoryRegistry.all()) {
            if (story.name().equalsIgnoreCase(value)) {
                return story.id();
            }
        }
        ResourceLocation parsed = ResourceLocation.tryParse(value);
        if (parsed != null && GiantStoryRegistry.get(parsed).isPresent()) {
            return parsed;
        }
        String path = value.toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        parsed = ResourceLocation.tryParse("jeremis_tensura:" + path);
        return parsed != null && GiantStoryRegistry.get(parsed).isPresent() ? parsed : null;
    }

    /**
     * Styles the message light purple; the true flag lets it also reach other operators and the
     * server log, subject to game rules. Returns 1 as the command's result.
     */
    private static int success(CommandContext<CommandSourceStack> ctx, String message) {
        ctx.getSource().sendSuccess(() -> Component.literal(message).withStyle(ChatFormatting.LIGHT_PURPLE), true);
        return 1;
    }

    /**
     * Sends the message as a failure and returns 0, so callers that read the command result see
     * that nothing succeeded.
     */
    private static int fail(CommandContext<CommandSourceStack> ctx, String message) {
        ctx.getSource().sendFailure(Component.literal(message));
        return 0;
    }
}
