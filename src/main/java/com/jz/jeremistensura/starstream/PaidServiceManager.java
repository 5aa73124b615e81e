/*
 * Drives the Paid Service state held in PaidServiceData. The server tick advances a countdown
 * while the AUTO_PAID_SERVICE game rule is on, and when it reaches the limit it calls start, which
 * can also be reached from the admin command. Until the service is active, three guards block Star
 * Stream actions: censorCommand checks command text, the skill-event hooks registered by init
 * check skills, and requireActive checks named features. Every refusal goes through deny, which
 * throttles chat feedback per player through a persistent-data timestamp.
 */
package com.jz.jeremistensura.starstream;

import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.scenario.ProofOfValueManager;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;

import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Gates Star Stream commands, features and dormant skills until the Paid Service begins.
 */
public final class PaidServiceManager {
    /**
     * At 20 ticks per second, 12,000 ticks is 600 seconds, or 10 minutes, of countdown.
     */
    public static final long AUTO_START_TICKS = 12_000L;

    /**
     * Skill paths that are blocked only within the jeremis_tensura namespace. allowsSkill also
     * blocks the stigma_ and dokkaebi_ prefixes.
     */
    private static final Set<String> DORMANT_SKILLS = Set.of(
            "reader",
            "the_oldest_dream",
            "regressor",
            "return_by_death",
            "story_collection"
    );
    /**
     * Persistent-data key that holds the game time of the last denial shown to a player.
     */
    private static final String DENIAL_TICK = "JeremisPaidServiceLastDenial";
    /**
     * Keeps the listeners from being registered twice if init is called again.
     */
    private static boolean initialized;

    private PaidServiceManager() {
    }

    /**
     * The pre-tick hook interrupts an already running dormant skill on every tick, while the
     * activate and toggle hooks stop new uses and tell the player why.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        SkillEvents.ACTIVATE_SKILL.register(PaidServiceManager::onActivateSkill);
        SkillEvents.TOGGLE_SKILL.register(PaidServiceManager::onToggleSkill);
        SkillEvents.SKILL_PRE_TICK.register((instance, entity) ->
                allowsSkill(instance, entity) ? EventResult.pass() : EventResult.interruptFalse());
    }

    public static boolean isActive(MinecraftServer server) {
        return server != null && PaidServiceData.get(server).active();
    }

    public static boolean isActive(ServerPlayer player) {
        return player != null && isActive(player.getServer());
    }

    /**
     * Meant to run every server tick. Ticks count only while the service is inactive and the game
     * rule is on, so turning the rule off pauses the countdown without resetting it. When the
     * count reaches AUTO_START_TICKS, the service starts as a non-manual start with no command
     * source.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) return;
        PaidServiceData data = PaidServiceData.get(server);
        if (data.active()) return;

        if (!server.getGameRules().getBoolean(ModGameRules.AUTO_PAID_SERVICE)) return;
        data.advance(1L);
        if (data.enabledCountdownTicks() >= AUTO_START_TICKS) start(server, false, null);
    }

    /**
     * Returns 1 as the command result when this call began the service, and 0 when it was already
     * active.
     */
    public static int startCommand(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        if (!start(server, true, source)) {
            source.sendSuccess(() -> Component.literal("The Paid Service has already begun.")
                    .withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        return 1;
    }

    /**
     * data.start() runs before any announcement, so a repeat call returns false without
     * broadcasting again. The chat lines go to everyone, and each online player also gets a title,
     * a subtitle and a sound. The admin confirmation is sent only for a manual start that has a
     * source.
     */
    public static boolean start(MinecraftServer server, boolean manual, CommandSourceStack source) {
        if (server == null) return false;
        PaidServiceData data = PaidServiceData.get(server);
        if (!data.start()) return false;

        Component title = Component.literal("[Star Stream] The Paid Service is about to begin.")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
        Component line = Component.literal("All players must participate in the scenarios.")
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD);
        server.getPlayerList().broadcastSystemMessage(title, false);
        server.getPlayerList().broadcastSystemMessage(line, false);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Title timings in ticks: 10 fade-in, 100 stay, 20 fade-out.
            player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 100, 20));
            player.connection.send(new ClientboundSetTitleTextPacket(Component.literal("PAID SERVICE").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)));
            player.connection.send(new ClientboundSetSubtitleTextPacket(line));
            player.playNotifySound(SoundEvents.WITHER_SPAWN, SoundSource.MASTER, 0.75F, 0.85F);
        }
        ProofOfValueManager.offerAll(server);
        if (manual && source != null) {
            source.sendSuccess(() -> Component.literal("The administrator began the Paid Service.")
                    .withStyle(ChatFormatting.AQUA), true);
        }
        return true;
    }

    /**
     * Players who join after the start get the offer immediately. Before the start, only operators
     * at permission level 2 or higher are reminded, and only while automatic activation is off.
     */
    public static void onPlayerLogin(ServerPlayer player) {
        if (player == null || player.getServer() == null) return;
        if (isActive(player)) {
            ProofOfValueManager.offer(player);
            return;
        }
        boolean auto = player.getServer().getGameRules().getBoolean(ModGameRules.AUTO_PAID_SERVICE);
        if (!auto && player.hasPermissions(2)) {
            player.sendSystemMessage(Component.literal("[Star Stream] Automatic Paid Service activation is paused. Use /jeremistensura admin StartPaidService when ready.")
                    .withStyle(ChatFormatting.DARK_PURPLE));
        }
    }

    /**
     * Returns true when the service is active. Otherwise it sends a denial, using a generic
     * subject when feature is null or blank.
     */
    public static boolean requireActive(ServerPlayer player, String feature) {
        if (isActive(player)) return true;
        deny(player, (feature == null || feature.isBlank() ? "That Star Stream feature" : feature)
                + " is unavailable before the Paid Service begins.");
        return false;
    }

    /**
     * Returns true when the command must be blocked. Input is trimmed, lower-cased and stripped of
     * one leading slash. For example, "/JeremisTensura Shop buy" becomes "jeremistensura shop
     * buy", leaving the tail "shop buy", which is denied. Commands outside the jeremistensura root
     * and every command after activation pass through.
     */
    public static boolean censorCommand(ServerPlayer player, String rawCommand) {
        if (player == null || isActive(player) || rawCommand == null) return false;
        String command = rawCommand.trim().toLowerCase(Locale.ROOT);
        if (command.startsWith("/")) command = command.substring(1);
        String prefix = "jeremistensura ";
        if (!command.startsWith(prefix)) return false;
        String tail = command.substring(prefix.length()).trim();
        // The start and status admin commands are let through before the deny list. Each must
        // match exactly or be followed by a space.
        if (tail.equals("admin startpaidservice") || tail.startsWith("admin startpaidservice ")) return false;
        if (tail.equals("admin paidservicestatus") || tail.startsWith("admin paidservicestatus ")) return false;

        // Plain prefix tests with no word boundary, so any tail that begins with one of these
        // strings is blocked.
        boolean denied = tail.startsWith("scenario") || tail.startsWith("worldscenario")
                || tail.startsWith("shop") || tail.startsWith("sponsor")
                || tail.startsWith("constellation") || tail.startsWith("projection")
                || tail.startsWith("reader") || tail.startsWith("oldest")
                || tail.startsWith("story") || tail.startsWith("debug story")
                || tail.startsWith("regression") || tail.startsWith("contract")
                || tail.startsWith("sponsor-summon") || tail.startsWith("dokkaebi")
                || tail.startsWith("obtain reader") || tail.startsWith("obtain oldest")
                || tail.startsWith("obtain the_oldest_dream") || tail.startsWith("obtain regressor")
                || tail.startsWith("admin scenario") || tail.startsWith("admin offer")
                || tail.startsWith("admin incarnation");
        if (denied) deny(player, "The Star Stream is dormant until the Paid Service begins.");
        return denied;
    }

    /**
     * Remaining ticks are rounded up to whole seconds. For example, 12,000 ticks gives 600 s,
     * shown as "10m 0s", and 1 tick shows as "0m 1s".
     */
    public static int status(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        PaidServiceData data = PaidServiceData.get(server);
        if (data.active()) {
            source.sendSuccess(() -> Component.literal("Paid Service: ACTIVE").withStyle(ChatFormatting.GREEN), false);
            return 1;
        }
        boolean auto = server.getGameRules().getBoolean(ModGameRules.AUTO_PAID_SERVICE);
        long remaining = Math.max(0L, AUTO_START_TICKS - data.enabledCountdownTicks());
        long seconds = (remaining + 19L) / 20L;
        source.sendSuccess(() -> Component.literal("Paid Service: WAITING | autoPaidService=" + auto +
                        " | countdown=" + (seconds / 60L) + "m " + (seconds % 60L) + "s")
                .withStyle(ChatFormatting.YELLOW), false);
        return 1;
    }

    /**
     * The message is sent only when heldTicks is 0, so holding the key does not repeat it. The
     * activation is still cancelled on every held tick.
     */
    private static EventResult onActivateSkill(Changeable<ManasSkillInstance> selected, LivingEntity entity,
                                               int heldTicks, int mode) {
        if (selected == null || selected.isEmpty() || allowsSkill(selected.get(), entity)) return EventResult.pass();
        if (entity instanceof ServerPlayer player && heldTicks == 0) {
            deny(player, "That authority is dormant until the Paid Service begins.");
        }
        return EventResult.interruptFalse();
    }

    private static EventResult onToggleSkill(Changeable<ManasSkillInstance> selected, LivingEntity entity) {
        if (selected == null || selected.isEmpty() || allowsSkill(selected.get(), entity)) return EventResult.pass();
        ManasSkillInstance instance = selected.get();
        // Toggling an already active skill off is always allowed.
        if (instance.isToggled()) return EventResult.pass();
        if (entity instanceof ServerPlayer player) {
            deny(player, "That authority is dormant until the Paid Service begins.");
        }
        return EventResult.interruptFalse();
    }

    /**
     * The client side is always allowed, so the decision rests with the server. Skills from other
     * namespaces are never gated.
     */
    private static boolean allowsSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (instance == null || entity == null || entity.level().isClientSide()) return true;
        MinecraftServer server = entity.level().getServer();
        if (isActive(server)) return true;

        ResourceLocation id = instance.getSkillId();
        if (id == null || !id.getNamespace().equals("jeremis_tensura")) return true;
        String path = id.getPath();
        return !DORMANT_SKILLS.contains(path) && !path.startsWith("stigma_") && !path.startsWith("dokkaebi_");
    }

    /**
     * Messages closer than 20 game ticks apart are dropped. A stored value of 0, which is what an
     * absent key reads as, never throttles. The text is shown on the action bar.
     */
    private static void deny(ServerPlayer player, String message) {
        if (player == null) return;
        long now = player.level().getGameTime();
        long previous = player.getPersistentData().getLong(DENIAL_TICK);
        if (previous > 0L && now - previous < 20L) return;
        player.getPersistentData().putLong(DENIAL_TICK, now);
        player.displayClientMessage(Component.literal(message).withStyle(ChatFormatting.RED), true);
    }
}
