/*
 * Implements an item that teaches from the magic and battlewill pools combined by delegating to
 * ReturnerInstructionItem.teach. Only a consume result, which teach returns after a learn or a
 * mastery gain, adds one to the player's Knowledge count in the Returner data.
 */
package com.jz.jeremistensura.item;

import com.jz.jeremistensura.config.ReturnerConfig;
import com.jz.jeremistensura.returner.ReturnerData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;

/** Otherworld Knowledge Fragment: teaches from both Returner pools and is recorded as campaign knowledge in the vault. */
public class ReturnerKnowledgeFragmentItem extends Item {
    public ReturnerKnowledgeFragmentItem() {
        super(new Properties().stacksTo(16).rarity(Rarity.EPIC));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        List<String> pool = new ArrayList<>(ReturnerConfig.magicBookPool());
        // Ids present in both pools stay in the list twice, which doubles their weight in teach's
        // roll.
        pool.addAll(ReturnerConfig.battlewillBookPool());
        InteractionResultHolder<ItemStack> result = ReturnerInstructionItem.teach(player, hand, pool);
        if (player instanceof ServerPlayer sp && result.getResult() == InteractionResult.CONSUME) {
            ReturnerData data = ReturnerData.get(sp);
            // Read, increment and write back: a missing Knowledge key reads as 0, so the first
            // counted use stores 1.
            data.tag().putInt("Knowledge", data.tag().getInt("Knowledge") + 1);
            data.save();
        }
        return result;
    }
}
