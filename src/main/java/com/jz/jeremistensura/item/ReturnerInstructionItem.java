/*
 * Implements a consumable item that teaches its holder one ability from a configured pool, with
 * the pool chosen by the item's kind. use passes the magic or battlewill pool to the static teach,
 * which the knowledge fragment also calls with a merged pool. teach acts only for a server player,
 * refuses stacks bound to someone else and filters the pool to registered ids. It then learns,
 * deepens or declines according to the player's current skill state.
 */
package com.jz.jeremistensura.item;

import com.jz.jeremistensura.config.ReturnerConfig;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/** Returner loot: a Magic Instruction Book or Battlewill Manual teaching one validated ability from its pool. */
public class ReturnerInstructionItem extends Item {
    public enum Kind { MAGIC, BATTLEWILL }

    /**
     * Custom-data key for the UUID of the only player allowed to use the stack; teach only reads
     * it.
     */
    private static final String BOUND = "JeremisReturnerBound";
    private final Kind kind;

    public ReturnerInstructionItem(Kind kind) {
        super(new Properties().stacksTo(16).rarity(Rarity.RARE));
        this.kind = kind;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return teach(player, hand, kind == Kind.MAGIC ? ReturnerConfig.magicBookPool() : ReturnerConfig.battlewillBookPool());
    }

    /**
     * Teach/mastery/reroll: the item rolls an ability of its pool (unknown ones first); an unknown ability is learned at no cost,
     * a known one gains a tenth of its mastery, a mastered one rewrites the item for another roll. Only registered abilities of
     * the pool are ever rolled, so a missing addon ability cannot corrupt the item.
     */
    static InteractionResultHolder<ItemStack> teach(Player player, InteractionHand hand, List<String> pool) {
        ItemStack stack = player.getItemInHand(hand);
        // On the client it returns success without changes; all the work happens on the server.
        if (!(player instanceof ServerPlayer sp)) return InteractionResultHolder.success(stack);
        // copyTag returns a copy, so reading from it leaves the stack's data as it is.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A stack without the bound UUID can be used by anyone.
        if (tag.hasUUID(BOUND) && !tag.getUUID(BOUND).equals(sp.getUUID())) {
            sp.sendSystemMessage(Component.literal("This knowledge is bound to another Returner.").withStyle(ChatFormatting.RED));
            return InteractionResultHolder.fail(stack);
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(sp);
        List<ResourceLocation> valid = new ArrayList<>();
        for (String raw : pool) {
            ResourceLocation candidate = ResourceLocation.tryParse(raw);
            // Unparseable or unregistered strings are dropped without a message.
            if (candidate != null && SkillAPI.getSkillRegistry().get(candidate) != null) valid.add(candidate);
        }
        if (valid.isEmpty()) {
            sp.sendSystemMessage(Component.literal("The pages are blank: none of its abilities exist on this server.").withStyle(ChatFormatting.GRAY));
            return InteractionResultHolder.fail(stack);
        }
        // Abilities the player lacks are preferred; only when all are known does the roll cover
        // the full valid list.
        List<ResourceLocation> unknown = valid.stream().filter(v -> storage.getSkill(v).isEmpty()).toList(), rolled = unknown.isEmpty() ? valid : unknown;
        ResourceLocation id = rolled.get(sp.getRandom().nextInt(rolled.size()));
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        Optional<ManasSkillInstance> known = storage.getSkill(id);
        if (known.isEmpty()) {
            storage.learnSkill(skill.createDefaultInstance(), Component.literal("Learned " + skill.getName().getString() + " from the Otherworld."));
        } else if (!known.get().isMastered(sp)) {
            // Adds a tenth of max mastery, capped at the max: with max 100 and current 95, the
            // result is 100.
            known.get().setMastery(Math.min(known.get().getMaxMastery(), known.get().getMastery() + known.get().getMaxMastery() * 0.1));
            sp.sendSystemMessage(Component.literal(skill.getName().getString() + " mastery deepened.").withStyle(ChatFormatting.AQUA));
        } else {
            // A mastered ability teaches nothing and uses up nothing; the result is success, not
            // consume.
            sp.sendSystemMessage(Component.literal("You already mastered " + skill.getName().getString() + "; the pages rewrite themselves.").withStyle(ChatFormatting.YELLOW));
            return InteractionResultHolder.success(stack);
        }
        // Reached only after a learn or a mastery gain: one item is used up outside creative mode,
        // and consume marks the use as spent.
        storage.markDirty();
        if (!sp.getAbilities().instabuild) stack.shrink(1);
        return InteractionResultHolder.consume(stack);
    }
}
