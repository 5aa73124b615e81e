/*
 * Declares the nebula command tree once in player() and attaches it twice: under /jeremistensura
 * and as the top-level /nebula. An operator-only branch sits under /jeremistensura admin. Player
 * handlers read the caller with p() and string arguments with s(), then pass them to the Nebula
 * managers or open a menu page through page(). The argument helpers nebula(), member(), pending(),
 * role() and word() only supply suggestions, and several of them compute these from the caller's
 * own Nebula each time suggestions are requested. Admin handlers pass their int results through
 * done(), which turns them into the chat reply.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.NebulaConfig;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.nebula.Nebula;
import com.jz.jeremistensura.nebula.NebulaAdminManager;
import com.jz.jeremistensura.nebula.NebulaDiplomacyManager;
import com.jz.jeremistensura.nebula.NebulaManager;
import com.jz.jeremistensura.nebula.NebulaMenus;
import com.jz.jeremistensura.nebula.NebulaScenario;
import com.jz.jeremistensura.nebula.NebulaStories;
import com.jz.jeremistensura.nebula.NebulaWarManager;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** /nebula and /jeremistensura nebula for players, /jeremistensura admin nebula for operators; every path hands on to a Nebula manager or menu page. */
public final class NebulaCommand {
    /**
     * Dimension ids from the Nebula.Dimension enum, computed once when the class loads and reused
     * by every dimension suggester.
     */
    private static final List<String> DIMENSIONS = Arrays.stream(Nebula.Dimension.values()).map(Nebula.Dimension::id).toList();
    /**
     * Currencies for the player contribute and withdraw commands. The admin treasury list also has
     * authority.
     */
    private static final List<String> CURRENCIES = List.of("coins", "ep", "mp", "probability");

    /**
     * The class has only static members, so it is never instantiated.
     */
    private NebulaCommand() {}

    /**
     * Runs each time commands are registered, provided the class is registered on the event bus.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Brigadier merges a literal with an existing root child of the same name. This adds
        // nebula beside the jeremistensura children registered elsewhere without replacing the
        // hub's executes, in either registration order. The admin literal here has its own
        // permission-2 requirement, so the admin nebula branch is gated even if this registration
        // comes first.
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(player())
                .then(Commands.literal("admin").requires(source -> source.hasPermission(2)).then(admin())));
        // A second, separately built copy of the same tree becomes the standalone /nebula command.
        event.getDispatcher().register(player());
    }

    /**
     * Builds the player tree. The feature flag is a requirement predicate, so it is checked each
     * time the command is parsed, not once at registration, and when it is false nebula and all
     * its children are unavailable. Bare nebula and menu open the same page. create first refuses
     * a player who already has a membership and only then opens the create page. info without an
     * argument passes null.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> player() {
        // Brigadier enforces the argument ranges before any handler runs: role rank 1 to 99, war
        // hours 0 to 168, minutes 5 to 1440, surrender terms at least 0 and coin payments at least
        // 1. war declare with no numbers uses the configured preparation hours. With hours only it
        // calls the three-argument declare, and with both numbers, as in declare Tag 2 30, the
        // four-argument one. scenario host defaults the reward mode to contribution. Headquarters
        // guest actions pass an empty dimension.
        return Commands.literal("nebula").requires(source -> FeatureConfig.nebulasEnabled())
                .executes(ctx -> page(ctx, "open"))
                .then(Commands.literal("menu").executes(ctx -> page(ctx, "open")))
                .then(Commands.literal("create").executes(ctx -> NebulaManager.membership(p(ctx)) != null
                        ? NebulaManager.fail(p(ctx), "You already belong to a Nebula.") : page(ctx, "create")))
                .then(Commands.literal("info").executes(ctx -> NebulaManager.info(p(ctx), null))
                        .then(nebula("nebula").executes(ctx -> NebulaManager.info(p(ctx), s(ctx, "nebula")))))
                .then(Commands.literal("list").executes(ctx -> page(ctx, "browse")))
                .then(Commands.literal("rankings").executes(ctx -> page(ctx, "rankings")))
                .then(Commands.literal("invite").then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> NebulaManager.invite(p(ctx), EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("apply").then(nebula("nebula").executes(ctx -> NebulaManager.apply(p(ctx), s(ctx, "nebula")))))
                .then(Commands.literal("accept").then(pending().executes(ctx -> NebulaManager.accept(p(ctx), s(ctx, "name")))))
                .then(Commands.literal("reject").then(pending().executes(ctx -> NebulaManager.reject(p(ctx), s(ctx, "name")))))
                .then(Commands.literal("leave").executes(ctx -> NebulaManager.leave(p(ctx))))
                .then(Commands.literal("disband").executes(ctx -> NebulaManager.disband(p(ctx))))
                .then(Commands.literal("kick").then(member("member").executes(ctx -> NebulaManager.kick(p(ctx), s(ctx, "member")))))
                .then(Commands.literal("transfer").then(member("member").executes(ctx -> NebulaManager.transfer(p(ctx), s(ctx, "member")))))
                .then(Commands.literal("role")
                        .then(Commands.literal("set").then(member("member").then(role().executes(ctx -> NebulaManager.setRole(p(ctx), s(ctx, "member"), s(ctx, "role"))))))
                        .then(Commands.literal("create").then(Commands.argument("role", StringArgumentType.word()).then(Commands.argument("rank", IntegerArgumentType.integer(1, 99))
                                .executes(ctx -> NebulaManager.createRole(p(ctx), s(ctx, "role"), IntegerArgumentType.getInteger(ctx, "rank"))))))
                        .then(Commands.literal("permission").then(role().then(Commands.argument("permission", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(Arrays.stream(Nebula.Permission.values()).map(v -> v.name().toLowerCase(Locale.ROOT)).toList(), b))
                                .then(Commands.argument("granted", BoolArgumentType.bool())
                                        .executes(ctx -> NebulaManager.rolePermission(p(ctx), s(ctx, "role"), s(ctx, "permission"), BoolArgumentType.getBool(ctx, "granted"))))))))
                .then(Commands.literal("mute").then(member("member").then(Commands.argument("muted", BoolArgumentType.bool())
                        .executes(ctx -> NebulaManager.mute(p(ctx), s(ctx, "member"), BoolArgumentType.getBool(ctx, "muted"))))))
                .then(treasury("contribute", true))
                .then(treasury("withdraw", false))
                .then(Commands.literal("scenario").executes(ctx -> page(ctx, "scenario"))
                        .then(Commands.literal("host").then(word("type", Arrays.stream(NebulaScenario.Type.values()).map(Enum::name))
                                .then(word("difficulty", Arrays.stream(NebulaScenario.Difficulty.values()).map(Enum::name))
                                        .executes(ctx -> NebulaManager.hostScenario(p(ctx), s(ctx, "type"), s(ctx, "difficulty"), "contribution"))
                                        .then(word("reward", Arrays.stream(NebulaScenario.RewardMode.values()).map(Enum::name))
                                                .executes(ctx -> NebulaManager.hostScenario(p(ctx), s(ctx, "type"), s(ctx, "difficulty"), s(ctx, "reward")))))))
                        .then(scenarioOp("join")).then(scenarioOp("leave")).then(scenarioOp("cancel"))
                        .then(Commands.literal("team").then(word("value", Arrays.stream(NebulaScenario.TeamStructure.values()).map(Enum::name))
                                .executes(ctx -> NebulaManager.scenario(p(ctx), "team", s(ctx, "value")))))
                        .then(Commands.literal("reward").then(word("value", Arrays.stream(NebulaScenario.RewardMode.values()).map(Enum::name))
                                .executes(ctx -> NebulaManager.scenario(p(ctx), "reward", s(ctx, "value")))))
                        .then(Commands.literal("recipient").then(member("value").executes(ctx -> NebulaManager.scenario(p(ctx), "recipient", s(ctx, "value"))))))
                .then(Commands.literal("diplomacy")
                        .then(Commands.literal("ally").then(nebula("nebula").executes(ctx -> NebulaDiplomacyManager.proposeAlliance(p(ctx), s(ctx, "nebula")))))
                        .then(Commands.literal("accept").then(nebula("nebula").executes(ctx -> NebulaDiplomacyManager.acceptAlliance(p(ctx), s(ctx, "nebula")))))
                        .then(Commands.literal("rival").then(nebula("nebula").executes(ctx -> NebulaDiplomacyManager.rival(p(ctx), s(ctx, "nebula")))))
                        .then(Commands.literal("neutral").then(nebula("nebula").executes(ctx -> NebulaDiplomacyManager.neutral(p(ctx), s(ctx, "nebula"))))))
                .then(Commands.literal("war")
                        .then(Commands.literal("declare").then(nebula("nebula").executes(ctx -> NebulaWarManager.declare(p(ctx), s(ctx, "nebula"), NebulaConfig.preparationHours()))
                                .then(Commands.argument("hours", IntegerArgumentType.integer(0, 168))
                                        .executes(ctx -> NebulaWarManager.declare(p(ctx), s(ctx, "nebula"), IntegerArgumentType.getInteger(ctx, "hours")))
                                        .then(Commands.argument("minutes", IntegerArgumentType.integer(5, 1440))
                                                .executes(ctx -> NebulaWarManager.declare(p(ctx), s(ctx, "nebula"), IntegerArgumentType.getInteger(ctx, "hours"), IntegerArgumentType.getInteger(ctx, "minutes")))))))
                        .then(Commands.literal("ally").then(nebula("nebula").executes(ctx -> NebulaWarManager.joinAsAlly(p(ctx), s(ctx, "nebula")))))
                        .then(Commands.literal("join").executes(ctx -> NebulaWarManager.join(p(ctx))))
                        .then(Commands.literal("objective").executes(ctx -> NebulaWarManager.objective(p(ctx))))
                        .then(Commands.literal("surrender").executes(ctx -> NebulaWarManager.surrender(p(ctx))))
                        .then(Commands.literal("terms").then(Commands.argument("coins", IntegerArgumentType.integer(0))
                                .executes(ctx -> NebulaWarManager.setSurrenderTerms(p(ctx), IntegerArgumentType.getInteger(ctx, "coins"))))))
                .then(Commands.literal("authority").then(word("authority", NebulaManager.AUTHORITIES.stream()).executes(ctx -> NebulaManager.authority(p(ctx), s(ctx, "authority")))))
                .then(Commands.literal("assemble").then(Commands.literal("accept").executes(ctx -> NebulaManager.assembleAccept(p(ctx)))))
                .then(Commands.literal("story")
                        .then(Commands.literal("equip").then(word("story", NebulaStories.all().stream().map(NebulaStories.Template::id)).executes(ctx -> NebulaManager.equipStory(p(ctx), s(ctx, "story"), true))))
                        .then(Commands.literal("unequip").then(word("story", NebulaStories.all().stream().map(NebulaStories.Template::id)).executes(ctx -> NebulaManager.equipStory(p(ctx), s(ctx, "story"), false)))))
                .then(Commands.literal("sharedskill").then(Commands.argument("skill", StringArgumentType.greedyString())
                        .suggests((ctx, b) -> SharedSuggestionProvider.suggestResource(SkillAPI.getSkillRegistry().getIds().stream()
                                .filter(id -> SkillAPI.getSkillRegistry().get(id) instanceof Skill skill && skill.getType() == Skill.SkillType.EXTRA).toList(), b))
                        .executes(ctx -> NebulaManager.sharedSkill(p(ctx), s(ctx, "skill")))))
                .then(Commands.literal("home").executes(ctx -> NebulaManager.home(p(ctx), null))
                        .then(word("dimension", DIMENSIONS.stream()).executes(ctx -> NebulaManager.home(p(ctx), s(ctx, "dimension")))))
                .then(Commands.literal("headquarters").executes(ctx -> page(ctx, "headquarters"))
                        .then(Commands.literal("establish").then(word("dimension", DIMENSIONS.stream()).executes(ctx -> NebulaManager.headquarters(p(ctx), "establish", s(ctx, "dimension"), null))))
                        .then(Commands.literal("relocate").then(word("dimension", DIMENSIONS.stream()).executes(ctx -> NebulaManager.headquarters(p(ctx), "relocate", s(ctx, "dimension"), null))))
                        .then(Commands.literal("guest")
                                .then(Commands.literal("add").then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> NebulaManager.headquarters(p(ctx), "guest_add", "", EntityArgument.getPlayer(ctx, "player")))))
                                .then(Commands.literal("remove").then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> NebulaManager.headquarters(p(ctx), "guest_remove", "", EntityArgument.getPlayer(ctx, "player")))))))
                .then(chat("chat", "nebula")).then(chat("alliancechat", "alliance")).then(chat("officerchat", "officer"))
                .then(Commands.literal("tag").then(Commands.literal("show").executes(ctx -> NebulaManager.tag(p(ctx), true)))
                        .then(Commands.literal("hide").executes(ctx -> NebulaManager.tag(p(ctx), false))))
                .then(Commands.literal("announce").then(Commands.argument("message", StringArgumentType.greedyString()).executes(ctx -> NebulaManager.announce(p(ctx), s(ctx, "message")))))
                .then(Commands.literal("settings").then(word("key", Stream.of("description", "emblem", "primary", "secondary", "recruitment", "alignment", "reserve", "lock", "unlock"))
                        .then(Commands.argument("value", StringArgumentType.greedyString()).executes(ctx -> NebulaManager.setting(p(ctx), s(ctx, "key"), s(ctx, "value"))))))
                .then(Commands.literal("coins").executes(ctx -> balance(p(ctx)))
                        .then(Commands.literal("balance").executes(ctx -> balance(p(ctx))))
                        .then(Commands.literal("pay").then(Commands.argument("player", EntityArgument.player()).then(Commands.argument("amount", IntegerArgumentType.integer(1))
                                .executes(ctx -> pay(p(ctx), EntityArgument.getPlayer(ctx, "player"), IntegerArgumentType.getInteger(ctx, "amount")))))));
    }

    /**
     * Builds the operator branch. The permission check sits on the admin literal that this node is
     * added under.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> admin() {
        // The coins node is filled from the enum before it is attached last.
        LiteralArgumentBuilder<CommandSourceStack> coins = Commands.literal("coins");
        // Adds one literal per NebulaAdminManager.Mode, named in lower case. The amount is a
        // non-negative double cast to long, so 12.9 becomes 12. The loop variable mode is fresh in
        // each iteration, so each lambda keeps its own mode.
        for (NebulaAdminManager.Mode mode : NebulaAdminManager.Mode.values())
            coins.then(Commands.literal(mode.name().toLowerCase(Locale.ROOT)).then(Commands.argument("player", EntityArgument.player()).then(Commands.argument("amount", DoubleArgumentType.doubleArg(0))
                    .executes(ctx -> done(ctx, NebulaAdminManager.coins(EntityArgument.getPlayer(ctx, "player"), (long) DoubleArgumentType.getDouble(ctx, "amount"), mode), "Coins " + mode.name().toLowerCase(Locale.ROOT))))));
        // create without a dimension defaults to earth. prestige add accepts negative amounts
        // while prestige set needs at least 0, and both truncate to long. level is limited to 1 to
        // 5. relocate with auto calls relocateAuto instead of relocate. war start passes
        // getPlayer(), which is null from the console, and immediate defaults to false. repair
        // always reports done with result 1 and puts the number of fixes in the text.
        return Commands.literal("nebula")
                .then(Commands.literal("create").then(Commands.argument("founder", EntityArgument.player()).then(Commands.argument("name", StringArgumentType.string())
                        .then(Commands.argument("tag", StringArgumentType.word()).executes(ctx -> adminCreate(ctx, "earth"))
                                .then(word("dimension", DIMENSIONS.stream()).executes(ctx -> adminCreate(ctx, s(ctx, "dimension"))))))))
                .then(Commands.literal("delete").then(nebula("nebula").executes(ctx -> done(ctx, NebulaAdminManager.delete(ctx.getSource().getServer(), s(ctx, "nebula")), "Delete"))))
                .then(Commands.literal("rename").then(nebula("nebula").then(Commands.argument("name", StringArgumentType.string()).then(Commands.argument("tag", StringArgumentType.word())
                        .executes(ctx -> done(ctx, NebulaAdminManager.rename(ctx.getSource().getServer(), s(ctx, "nebula"), s(ctx, "name"), s(ctx, "tag")), "Rename"))))))
                .then(Commands.literal("addmember").then(Commands.argument("player", EntityArgument.player()).then(nebula("nebula")
                        .executes(ctx -> done(ctx, NebulaAdminManager.addMember(EntityArgument.getPlayer(ctx, "player"), s(ctx, "nebula")), "Add member")))))
                .then(Commands.literal("removemember").then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> done(ctx, NebulaAdminManager.removeMember(EntityArgument.getPlayer(ctx, "player")), "Remove member"))
                        .then(nebula("nebula").executes(ctx -> done(ctx, NebulaAdminManager.removeMember(ctx.getSource().getServer(), s(ctx, "nebula"), EntityArgument.getPlayer(ctx, "player")), "Remove member")))))
                .then(Commands.literal("setleader").then(Commands.argument("player", EntityArgument.player()).then(nebula("nebula")
                        .executes(ctx -> done(ctx, NebulaAdminManager.setLeader(EntityArgument.getPlayer(ctx, "player"), s(ctx, "nebula")), "Set leader")))))
                .then(Commands.literal("prestige")
                        .then(Commands.literal("add").then(nebula("nebula").then(Commands.argument("amount", DoubleArgumentType.doubleArg())
                                .executes(ctx -> done(ctx, NebulaAdminManager.prestige(ctx.getSource().getServer(), s(ctx, "nebula"), (long) DoubleArgumentType.getDouble(ctx, "amount"), false), "Prestige add")))))
                        .then(Commands.literal("set").then(nebula("nebula").then(Commands.argument("amount", DoubleArgumentType.doubleArg(0))
                                .executes(ctx -> done(ctx, NebulaAdminManager.prestige(ctx.getSource().getServer(), s(ctx, "nebula"), (long) DoubleArgumentType.getDouble(ctx, "amount"), true), "Prestige set"))))))
                .then(Commands.literal("level").then(Commands.literal("set").then(nebula("nebula").then(Commands.argument("level", IntegerArgumentType.integer(1, 5))
                        .executes(ctx -> done(ctx, NebulaAdminManager.level(ctx.getSource().getServer(), s(ctx, "nebula"), IntegerArgumentType.getInteger(ctx, "level")), "Level set"))))))
                .then(Commands.literal("treasury").then(Commands.literal("add").then(nebula("nebula").then(word("currency", Stream.of("coins", "ep", "mp", "probability", "authority"))
                        .then(Commands.argument("amount", DoubleArgumentType.doubleArg())
                                .executes(ctx -> done(ctx, NebulaAdminManager.treasury(ctx.getSource().getServer(), s(ctx, "nebula"), s(ctx, "currency"), DoubleArgumentType.getDouble(ctx, "amount")), "Treasury add")))))))
                .then(Commands.literal("war")
                        .then(Commands.literal("start").then(nebula("attacker").then(nebula("defender")
                                .executes(ctx -> done(ctx, NebulaWarManager.adminStart(ctx.getSource().getServer(), ctx.getSource().getPlayer(), s(ctx, "attacker"), s(ctx, "defender"), false), "War start"))
                                .then(Commands.argument("immediate", BoolArgumentType.bool()).executes(ctx -> done(ctx, NebulaWarManager.adminStart(ctx.getSource().getServer(),
                                        ctx.getSource().getPlayer(), s(ctx, "attacker"), s(ctx, "defender"), BoolArgumentType.getBool(ctx, "immediate")), "War start"))))))
                        .then(Commands.literal("stop").then(nebula("first").then(nebula("second")
                                .executes(ctx -> done(ctx, NebulaWarManager.adminStop(ctx.getSource().getServer(), s(ctx, "first"), s(ctx, "second")), "War stop"))))))
                .then(Commands.literal("relocate").then(nebula("nebula").then(word("dimension", Stream.concat(DIMENSIONS.stream(), Stream.of("auto")))
                        .executes(ctx -> done(ctx, s(ctx, "dimension").equals("auto") ? NebulaAdminManager.relocateAuto(ctx.getSource().getServer(), s(ctx, "nebula"))
                                : NebulaAdminManager.relocate(ctx.getSource().getServer(), s(ctx, "nebula"), s(ctx, "dimension")), "Relocation")))))
                .then(Commands.literal("repair").executes(ctx -> done(ctx, 1, "Repair fixed " + NebulaManager.repair(ctx.getSource().getServer()) + " issue(s)")))
                .then(Commands.literal("config").then(Commands.literal("reload").executes(ctx -> { NebulaConfig.reload(); return done(ctx, 1, "Reloaded nebulas.toml"); })))
                .then(coins);
    }

    private static int adminCreate(CommandContext<CommandSourceStack> ctx, String dimension) throws CommandSyntaxException {
        // Founder, name and tag come from the arguments. Every other value is a fixed literal
        // passed in this order, and only the dimension differs between the two create forms.
        return done(ctx, NebulaAdminManager.create(EntityArgument.getPlayer(ctx, "founder"), s(ctx, "name"), s(ctx, "tag"), "", "minecraft:beacon", "#6D4CFF", "#B388FF",
                "closed", "constellations", dimension), "Create");
    }

    private static int done(CommandContext<CommandSourceStack> ctx, int result, String what) {
        // A positive result is reported as success, to other operators as well. Zero or negative
        // gives one generic failure text, because the managers return only an int.
        if (result > 0) ctx.getSource().sendSuccess(() -> Component.literal(what + ": done.").withStyle(ChatFormatting.LIGHT_PURPLE), true);
        else ctx.getSource().sendFailure(Component.literal(what + " failed: check the names, membership, limits and war state."));
        // The result is returned unchanged, so it stays the command's result value.
        return result;
    }

    // Opens a page of the Nebula menu.
    private static int page(CommandContext<CommandSourceStack> ctx, String page) throws CommandSyntaxException {
        // Menu actions are strings of the form nebula|page, such as nebula|rankings. The boolean
        // from the menu handler becomes 1 or 0.
        return NebulaMenus.handle(p(ctx), "nebula|" + page) ? 1 : 0;
    }

    private static int balance(ServerPlayer player) {
        // Shows only the caller's own wallet, since the command takes no player argument.
        player.sendSystemMessage(Component.literal("Wallet: " + CoinManager.balance(player) + " Coins.").withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Called with an int amount of at least 1 from the coins pay node, which is widened to long
     * here.
     */
    private static int pay(ServerPlayer sender, ServerPlayer recipient, long amount) {
        // Any refusal from CoinManager.pay ends here with one message to the sender and nothing
        // sent to the recipient.
        if (!CoinManager.pay(sender, recipient, amount)) return NebulaManager.fail(sender, "You cannot pay " + amount + " Coins to that player.");
        // Notices go out only after the transfer succeeded, first to the recipient and then to the
        // sender.
        recipient.sendSystemMessage(Component.literal(sender.getGameProfile().getName() + " paid you " + amount + " Coins.").withStyle(ChatFormatting.GOLD));
        sender.sendSystemMessage(Component.literal("Paid " + amount + " Coins to " + recipient.getGameProfile().getName() + ".").withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Builds contribute or withdraw. deposit picks which NebulaManager call every branch makes,
     * and the argument shapes match except for item.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> treasury(String name, boolean deposit) {
        LiteralArgumentBuilder<CommandSourceStack> node = Commands.literal(name);
        // Adds one literal per currency with a non-negative double amount, so contribute ep 500
        // calls contribute(player, ep, null, 500.0). The loop variable is a fresh effectively
        // final value in each iteration, so each lambda keeps its own currency.
        for (String currency : CURRENCIES)
            node.then(Commands.literal(currency).then(Commands.argument("amount", DoubleArgumentType.doubleArg(0)).executes(ctx -> deposit
                    ? NebulaManager.contribute(p(ctx), currency, null, DoubleArgumentType.getDouble(ctx, "amount")) : NebulaManager.withdraw(p(ctx), currency, null, DoubleArgumentType.getDouble(ctx, "amount")))));
        // contribute item takes no argument and passes 0, while withdraw item needs a slot of at
        // least 1, which is passed as the amount. fragments takes a plain or quoted story name and
        // a whole amount of at least 1.
        return node
                .then(deposit ? Commands.literal("item").executes(ctx -> NebulaManager.contribute(p(ctx), "item", null, 0))
                        : Commands.literal("item").then(Commands.argument("slot", IntegerArgumentType.integer(1)).executes(ctx -> NebulaManager.withdraw(p(ctx), "item", null, IntegerArgumentType.getInteger(ctx, "slot")))))
                .then(Commands.literal("fragments").then(Commands.argument("story", StringArgumentType.string()).then(Commands.argument("amount", IntegerArgumentType.integer(1))
                        .executes(ctx -> deposit ? NebulaManager.contribute(p(ctx), "fragments", s(ctx, "story"), IntegerArgumentType.getInteger(ctx, "amount"))
                                : NebulaManager.withdraw(p(ctx), "fragments", s(ctx, "story"), IntegerArgumentType.getInteger(ctx, "amount"))))));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> scenarioOp(String operation) {
        // The literal doubles as the operation name, so join, leave and cancel all reach
        // NebulaManager.scenario with an empty value.
        return Commands.literal(operation).executes(ctx -> NebulaManager.scenario(p(ctx), operation, ""));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> chat(String literal, String channel) {
        // The typed literal differs from the channel passed on: chat sends to nebula, alliancechat
        // to alliance and officerchat to officer. The greedy message takes the rest of the line,
        // spaces included.
        return Commands.literal(literal).then(Commands.argument("message", StringArgumentType.greedyString()).executes(ctx -> NebulaManager.chat(p(ctx), channel, s(ctx, "message"))));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> nebula(String name) {
        // This is a string argument, so names with spaces must be quoted. Suggestions are the
        // short tags of all Nebulas, fetched anew each time suggestions are requested.
        return Commands.argument(name, StringArgumentType.string())
                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(NebulaManager.all(ctx.getSource().getServer()).stream().map(Nebula::shortTag).toList(), b));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> member(String name) {
        // Suggests member names from the caller's own Nebula. The typed value is not checked
        // against them here.
        return Commands.argument(name, StringArgumentType.string()).suggests((ctx, b) -> {
            // getPlayer() is null for a non-player source. A null membership gives an empty
            // suggestion list.
            Nebula own = NebulaManager.membership(ctx.getSource().getPlayer());
            return SharedSuggestionProvider.suggest(own == null ? List.of() : own.members().stream().map(Nebula.Member::name).toList(), b);
        });
    }

    // Invitations for a player without a Nebula, applicant names for an officer.
    private static RequiredArgumentBuilder<CommandSourceStack, String> pending() {
        // Shared by accept and reject. What it suggests depends on whether the caller already has
        // a Nebula.
        return Commands.argument("name", StringArgumentType.string()).suggests((ctx, b) -> {
            ServerPlayer player = ctx.getSource().getPlayer();
            Nebula own = NebulaManager.membership(player);
            // The ternary nests. A member gets the applicant names, a non-player source gets
            // nothing, and anyone else gets the short tags of every Nebula whose invitations hold
            // the player's UUID. So a player in no Nebula who was invited by two sees those two
            // tags.
            return SharedSuggestionProvider.suggest(own != null ? List.copyOf(own.applicantNames()) : player == null ? List.of()
                    : NebulaManager.all(ctx.getSource().getServer()).stream().filter(n -> n.invited(player.getUUID())).map(Nebula::shortTag).toList(), b);
        });
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> role() {
        // Role ids come from the caller's own Nebula, copied to a list. Because this is a word
        // argument, a typed role id cannot contain spaces.
        return Commands.argument("role", StringArgumentType.word()).suggests((ctx, b) -> {
            Nebula own = NebulaManager.membership(ctx.getSource().getPlayer());
            return SharedSuggestionProvider.suggest(own == null ? List.of() : List.copyOf(own.roleIds()), b);
        });
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> word(String name, Stream<String> values) {
        // The stream is consumed here, once, so each caller passes a fresh stream. Values are
        // lower-cased, so a constant named ABC is suggested as abc.
        List<String> suggestions = values.map(value -> value.toLowerCase(Locale.ROOT)).toList();
        // Suggestions are fixed when the node is built and are only hints. Any single word still
        // parses and reaches the handler as typed.
        return Commands.argument(name, StringArgumentType.word()).suggests((ctx, b) -> SharedSuggestionProvider.suggest(suggestions, b));
    }

    /**
     * Throws a command exception for a non-player source, which Brigadier reports as a failed
     * command. Every handler that uses it therefore needs a player.
     */
    private static ServerPlayer p(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException { return ctx.getSource().getPlayerOrException(); }
    /**
     * Reads a string argument by name. The name must match an argument declared on the matched
     * path.
     */
    private static String s(CommandContext<CommandSourceStack> ctx, String name) { return StringArgumentType.getString(ctx, name); }
}
