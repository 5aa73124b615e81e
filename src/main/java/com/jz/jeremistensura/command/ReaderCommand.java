/*
 * Gives operators a way to read, overwrite or adjust the integer CC value a player holds for one
 * living target. The value is stored under the Reader or The Oldest Dream skill depending on the
 * literal used. Both literals share one handler, cc(), which differs only by the skill id bound
 * when the branch is built. Reads and writes go through the player's skill instance tag, and a
 * write flags the instance as changed.
 */
package com.jz.jeremistensura.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Operator paths for Character Comprehension: {@code reader|oldest cc <player> <get|set|add> <entity> [amount]}. CC is kept per target
 * (entity UUID) in the Reader or The Oldest Dream skill instance's tag, compound {@value #CC}.
 */
public final class ReaderCommand {
    public static final String CC = "CharacterComprehension";

    private ReaderCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Two sibling branches are added to the shared root, one per skill. Each is bound to its
        // own skill id, so "oldest" edits the value stored on The Oldest Dream and never the one
        // on Reader.
        event.getDispatcher().register(Commands.literal("jeremistensura").then(branch("reader", "reader")).then(branch("oldest", "the_oldest_dream")));
    }

    /**
     * The skill path is resolved in the jeremis_tensura namespace. A player without that exact
     * skill gets a failure rather than a new entry.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> branch(String literal, String skill) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", skill);
        // Permission level 2 guards the whole branch, including the read-only get.
        return Commands.literal(literal).requires(source -> source.hasPermission(2))
                .then(Commands.literal("cc").then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.literal("get").then(Commands.argument("target", EntityArgument.entity()).executes(ctx -> cc(ctx, id, null, false))))
                        .then(Commands.literal("set").then(Commands.argument("target", EntityArgument.entity()).then(Commands.argument("amount", IntegerArgumentType.integer(0))
                                .executes(ctx -> cc(ctx, id, IntegerArgumentType.getInteger(ctx, "amount"), false)))))
                        .then(Commands.literal("add").then(Commands.argument("target", EntityArgument.entity()).then(Commands.argument("amount", IntegerArgumentType.integer())
                                .executes(ctx -> cc(ctx, id, IntegerArgumentType.getInteger(ctx, "amount"), true)))))));
    }

    /**
     * amount null means a read. Otherwise add chooses between adding to the stored value and
     * replacing it.
     */
    private static int cc(CommandContext<CommandSourceStack> ctx, ResourceLocation skill, Integer amount, boolean add) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        Entity target = EntityArgument.getEntity(ctx, "target");
        // Dead or non-living entities are rejected before any skill lookup, so no entry is ever
        // keyed to them.
        if (!(target instanceof LivingEntity living) || !living.isAlive()) return fail(ctx, "CC targets must be real, loaded living entities.");
        Optional<ManasSkillInstance> instance = SkillAPI.getSkillsFrom(player).getSkill(skill);
        if (instance.isEmpty()) return fail(ctx, player.getGameProfile().getName() + " does not have " + skill + ".");
        CompoundTag tag = instance.get().getOrCreateTag();
        // getCompound returns a fresh empty compound when the key is missing. That compound is not
        // attached to the tag until it is put back below, which is why tag.put follows every
        // write.
        CompoundTag cc = tag.getCompound(CC);
        // Entries are keyed by the target's UUID string, so they stay with the entity across
        // renames.
        String key = target.getUUID().toString();
        if (amount != null) {
            // The result is clamped at zero. With 5 stored, add -8 gives max(0, -3) = 0, and set 7
            // stores 7 regardless of the old value.
            cc.putInt(key, Math.max(0, (add ? cc.getInt(key) : 0) + amount));
            tag.put(CC, cc);
            instance.get().markDirty();
        }
        // A missing key reads as 0, so get on an untracked target reports 0 without creating an
        // entry.
        int value = cc.getInt(key);
        ctx.getSource().sendSuccess(() -> Component.literal(player.getGameProfile().getName() + "'s CC for " + target.getName().getString() + " is " + value + ".")
                .withStyle(ChatFormatting.AQUA), amount != null);
        return 1;
    }

    private static int fail(CommandContext<CommandSourceStack> ctx, String message) {
        ctx.getSource().sendFailure(Component.literal(message));
        return 0;
    }
}
