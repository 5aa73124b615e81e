package com.jz.jeremistensura.item;

import com.jz.jeremistensura.client.GuidebookClient;
import com.jz.jeremistensura.config.FeatureConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/** The in-game guide; using it opens the guide screen on the using player's own client. */
public class GuidebookItem extends Item {
    public GuidebookItem() {
        super(new Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Client is touched only on the client dist. Both sides report success.
        if (FMLEnvironment.dist == Dist.CLIENT && FeatureConfig.guidebookEnabled()) Client.open(player);
        return InteractionResultHolder.success(player.getItemInHand(hand));
    }

    /** Loaded only on a client, so a dedicated server never touches client classes. */
    private static final class Client {
        static void open(Player player) {
            // In an integrated game the server-side player differs from the client one, so only
            // the user's own client opens the screen.
            if (Minecraft.getInstance().player == player) GuidebookClient.open();
        }
    }
}
