/*
 * Registers the player-facing NPC Sponsor subcommands and the operator tools for offers,
 * Incarnation spawns and cooldowns under the shared jeremistensura root. Nearly every player
 * branch resolves the caller through player() and hands the raw arguments to NpcSponsorManager or
 * ManifestationManager, whose int result becomes the command result. The local helpers only build
 * suggestion lists, parse the spawn grade, and turn outcomes into chat feedback: 1 for success, 0
 * for failure.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.config.ConstellationItemWhitelist;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.incarnation.NpcIncarnationManager;
import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.npc.SponsorSettings;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** NPC Sponsor paths: offers, Sponsor scenarios, Favor requests and manifestations; admin offers, Incarnation spawns and cooldowns. */
public final class NpcSponsorCommand {
    /**
     * Only feeds tab completion for scenario request; the typed word still goes to requestScenario
     * unchecked, so any other word reaches the manager as it is.
     */
    private static final List<String> GRADES = List.of("auto", "historical", "narrative", "mythical");
    /**
     * Suggestion list for favor kinds; like GRADES, it does not restrict what the player may type.
     */
    private static final List<String> FAVORS = List.of("message", "gift", "secondary", "intervention", "stigma");

    private NpcSponsorCommand() {}

    /**
     * getPlayerOrException throws a CommandSyntaxException when the source is not a player, such
     * as the console, so every branch using this helper fails for non-player sources.
     */
    private static ServerPlayer player(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return ctx.getSource().getPlayerOrException();
    }

    /**
     * The requires predicates run per command source, so a source that fails one never sees that
     * subtree. The sponsor subtree is hidden while npcSponsorsEnabled() is false, and admin needs
     * permission level 2.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The same root literal is registered by other command classes; Brigadier merges children
        // registered under the same literal name.
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(Commands.literal("sponsor").requires(source -> FeatureConfig.npcSponsorsEnabled())
                        .executes(ctx -> NpcSponsorManager.status(player(ctx)))
                        .then(Commands.literal("status").executes(ctx -> NpcSponsorManager.status(player(ctx))))
                        .then(Commands.literal("offers")
                                .then(Commands.literal("accept").then(Commands.argument("id", StringArgumentType.word()).suggests((ctx, b) -> suggestOffers(player(ctx), b))
                                        .executes(ctx -> NpcSponsorManager.acceptOffer(player(ctx), StringArgumentType.getString(ctx, "id")))))
                                .then(Commands.literal("decline").then(Commands.argument("id", StringArgumentType.word()).suggests((ctx, b) -> suggestOffers(player(ctx), b))
                                        .executes(ctx -> NpcSponsorManager.declineOffer(player(ctx), StringArgumentType.getString(ctx, "id"))))))
                        .then(Commands.literal("scenario")
                                .then(Commands.literal("view").executes(ctx -> NpcSponsorManager.viewScenario(player(ctx))))
                                .then(Commands.literal("accept").executes(ctx -> NpcSponsorManager.acceptScenario(player(ctx))))
                                .then(Commands.literal("decline").executes(ctx -> NpcSponsorManager.declineScenario(player(ctx))))
                                .then(Commands.literal("request").then(Commands.argument("grade", StringArgumentType.word())
                                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(GRADES, b))
                                        .executes(ctx -> NpcSponsorManager.requestScenario(player(ctx), StringArgumentType.getString(ctx, "grade"), ""))
                                        .then(Commands.argument("reward", StringArgumentType.greedyString()).suggests((ctx, b) -> SharedSuggestionProvider.suggest(rewards(player(ctx)), b))
                                                .executes(ctx -> NpcSponsorManager.requestScenario(player(ctx), StringArgumentType.getString(ctx, "grade"), StringArgumentType.getString(ctx, "reward")))))))
                        .then(Commands.literal("favor").then(Commands.argument("kind", StringArgumentType.word()).suggests((ctx, b) -> SharedSuggestionProvider.suggest(FAVORS, b))
                                .executes(ctx -> NpcSponsorManager.requestFavor(player(ctx), StringArgumentType.getString(ctx, "kind")))))
                        .then(Commands.literal("manifestation")
                                .then(Commands.literal("status").executes(ctx -> ManifestationManager.status(player(ctx))))
                                .then(Commands.literal("summon").executes(ctx -> ManifestationManager.summon(player(ctx))))
                                .then(Commands.literal("dismiss").executes(ctx -> ManifestationManager.dismiss(player(ctx))))))
                .then(Commands.literal("sponsor-summon").executes(ctx -> ManifestationManager.summon(player(ctx))))
                .then(Commands.literal("admin").requires(source -> source.hasPermission(2))
                        .then(Commands.literal("offer")
                                .then(Commands.literal("witch").then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> NpcSponsorManager.forceWitchOffer(EntityArgument.getPlayer(ctx, "player")))))
                                .then(Commands.literal("oldest_dream").then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> RegressorCommand.forceNpcRegressorOffer(EntityArgument.getPlayer(ctx, "player"))))))
                        .then(Commands.literal("incarnation").then(Commands.literal("spawn").then(Commands.argument("preset", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(Stream.concat(Stream.of("random"), NpcIncarnationData.CustomPreset.ids().stream()).toList(), b))
                                .executes(ctx -> spawn(ctx, "b"))
                                .then(Commands.argument("grade", StringArgumentType.word())
                                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(List.of("f", "d", "c", "b", "a", "s", "historical", "narrative", "mythical"), b))
                                        .executes(ctx -> spawn(ctx, StringArgumentType.getString(ctx, "grade")))))))
                        .then(Commands.literal("sponsor").then(Commands.literal("cooldown")
                                .then(Commands.literal("scenario").then(Commands.argument("seconds", IntegerArgumentType.integer(1, 86400))
                                        .executes(ctx -> success(ctx, "Automatic Sponsor scenarios now come every "
                                                + SponsorSettings.setScenarioCooldownSeconds(ctx.getSource().getServer(), IntegerArgumentType.getInteger(ctx, "seconds")) + " s of play."))))
                                .then(Commands.literal("request").then(Commands.argument("seconds", IntegerArgumentType.integer(1, 86400))
                                        .executes(ctx -> success(ctx, "Manual Sponsor scenario requests now recharge after "
                                                + SponsorSettings.setRequestCooldownSeconds(ctx.getSource().getServer(), IntegerArgumentType.getInteger(ctx, "seconds")) + " s."))))))));
    }

    /**
     * Offers are suggested by constellation id. acceptOffer and declineOffer still receive
     * whatever word is typed.
     */
    private static CompletableFuture<Suggestions> suggestOffers(ServerPlayer player, SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggest(NpcSponsorManager.pendingOffers(player).stream().map(NpcConstellation::id).toList(), builder);
    }

    // item:<id> for requestable items and skill:<id> for registered Skills; Unique and Ultimate Skills stay hidden unless the gamerule allows them.
    private static List<String> rewards(ServerPlayer player) {
        // The result mixes item and skill entries, in registry iteration order. It is rebuilt on
        // every suggestion request.
        List<String> out = new ArrayList<>();
        // Item rewards are offered only while the SPONSOR_ITEM_REQUESTS gamerule is on. Even then,
        // only ids that pass the constellation item whitelist are listed.
        if (player.getServer().getGameRules().getBoolean(ModGameRules.SPONSOR_ITEM_REQUESTS))
            BuiltInRegistries.ITEM.keySet().stream().filter(ConstellationItemWhitelist::isAllowed).forEach(id -> out.add("item:" + id));
        // When this gamerule is on, every registered skill is listed, including Unique and
        // Ultimate ones.
        boolean rare = player.getServer().getGameRules().getBoolean(ModGameRules.SPONSOR_UNIQUE_ULTIMATE_REQUESTS);
        for (var id : SkillAPI.getSkillRegistry().getIds()) {
            // A registry entry that is not a Tensura Skill counts as not unique, so it is listed
            // even when rare is false. For example, with rare false, a Skill of type ULTIMATE is
            // skipped but an EXTRA one is added.
            boolean unique = SkillAPI.getSkillRegistry().get(id) instanceof Skill skill && (skill.getType() == Skill.SkillType.UNIQUE || skill.getType() == Skill.SkillType.ULTIMATE);
            if (rare || !unique) out.add("skill:" + id);
        }
        return out;
    }

    /**
     * The grade comes either from the optional grade argument or the default "b" when the shorter
     * form is used. The preset is always read from the command context.
     */
    private static int spawn(CommandContext<CommandSourceStack> ctx, String gradeRaw) {
        String preset = StringArgumentType.getString(ctx, "preset");
        // An unknown grade word yields an empty Optional, handled on the next line before anything
        // is spawned.
        var grade = WorldScenarioManager.Grade.parse(gradeRaw);
        if (grade.isEmpty()) return fail(ctx, "Choose f, d, c, b, a, s, historical, narrative or mythical.");
        // containing floors the source's exact position, so an executor at x = 10.7 spawns at
        // block x = 10.
        BlockPos pos = BlockPos.containing(ctx.getSource().getPosition());
        // "random" matches case-insensitively and asks the manager for a generated Incarnation.
        // Any other word must match a custom preset id. An unknown id maps to null, so it gets the
        // same failure message as a spawn that returns null.
        NpcIncarnationEntity npc = preset.equalsIgnoreCase("random")
                ? NpcIncarnationManager.spawn(ctx.getSource().getLevel(), pos, grade.get(), NpcIncarnationData.ScenarioScope.REGIONAL, null)
                : NpcIncarnationData.CustomPreset.byId(preset).map(p -> NpcIncarnationManager.spawnPreset(ctx.getSource().getLevel(), pos, p, grade.get(),
                        NpcIncarnationData.ScenarioScope.REGIONAL, null)).orElse(null);
        return npc == null ? fail(ctx, "Could not spawn NPC Incarnation '" + preset + "'.") : success(ctx, "Spawned NPC Incarnation " + npc.incarnationName() + ".");
    }

    /**
     * sendSuccess with broadcast true also echoes the message to other operators, subject to the
     * usual command-feedback gamerule.
     */
    private static int success(CommandContext<CommandSourceStack> ctx, String message) {
        ctx.getSource().sendSuccess(() -> Component.literal(message).withStyle(ChatFormatting.LIGHT_PURPLE), true);
        return 1;
    }

    /**
     * Returning 0 marks the command as unsuccessful for callers such as command blocks.
     */
    private static int fail(CommandContext<CommandSourceStack> ctx, String message) {
        ctx.getSource().sendFailure(Component.literal(message));
        return 0;
    }
}
