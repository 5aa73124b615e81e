/*
 * Implements a consumable that severs the server player's sponsor bond, preferring a permanent
 * contract over an NPC Sponsor. With neither bond the use fails and nothing changes. Otherwise it
 * takes 5% of current EP and empties magicule. It then severs the chosen bond, clears two named
 * effects and applies a short magicule regeneration effect. Finally it uses up one item outside
 * creative mode.
 */
package com.jz.jeremistensura.item;

import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.npc.NpcSponsorManager;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;

/** Ends the user's permanent player-Constellation contract, or else its NPC Sponsor bond; costs 5% of current EP. */
public class SponsorSeveranceSealItem extends Item {
    public SponsorSeveranceSealItem() {
        super(new Properties().stacksTo(16).rarity(Rarity.EPIC));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(player instanceof ServerPlayer sp)) return InteractionResultHolder.success(stack);
        // A permanent contract takes precedence; when one exists, the NPC Sponsor bond is left
        // untouched.
        boolean contract = RegressorCommand.permanentSponsorOf(sp).isPresent();
        if (!contract && NpcSponsorManager.sponsor(sp).isEmpty()) {
            sp.sendSystemMessage(Component.literal("You have no Sponsor bond to sever.").withStyle(ChatFormatting.RED));
            return InteractionResultHolder.fail(stack);
        }
        IExistence existence = TensuraStorages.getExistenceFrom(sp);
        // Example: 200,000 EP drops to 190,000.
        existence.setEP(existence.getEP() * 0.95);
        existence.setMagicule(0);
        if (!contract) NpcSponsorManager.sever(sp);
        else if (RegressorCommand.removePermanentContractAdmin(sp))
            sp.sendSystemMessage(Component.literal("Your permanent contract was severed; every ability bestowed through it was revoked.").withStyle(ChatFormatting.YELLOW));
        existence.setMagicule(0);
        existence.markDirty();
        // Each effect is removed only if its id is registered; missing ones are skipped.
        for (String effect : new String[]{"magicule_poisoning", "insanity"})
            BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.fromNamespaceAndPath("tensura", effect)).ifPresent(sp::removeEffect);
        // Applies amplifier 254 for 20 ticks.
        BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.fromNamespaceAndPath("tensura", "magicule_regeneration"))
                .ifPresent(h -> sp.addEffect(new MobEffectInstance(h, 20, 254)));
        // The item is used up whichever bond was targeted; the result of
        // removePermanentContractAdmin only decides whether the message is sent.
        if (!sp.getAbilities().instabuild) stack.shrink(1);
        return InteractionResultHolder.consume(stack);
    }
}
