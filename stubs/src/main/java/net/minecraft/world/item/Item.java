// Stand-in for Minecraft's Item (not served): an item kind with its properties and the use hooks items override (a music disc plays on a jukebox).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;

public class Item implements ItemLike {
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final int maxStackSize;
    @Nullable private final FoodProperties food;
    @Nullable private final ResourceKey<JukeboxSong> jukeboxSong;

    public Item(Item.Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.food = properties.food;
        this.jukeboxSong = properties.jukeboxSong;
    }

    @Override public Item asItem() { return this; }

    /** Food is eaten at once here (no use time): the use finishes as the game finishes one, with LivingEntityUseItemEvent.Finish. */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand usedHand) {
        ItemStack stack = player.getItemInHand(usedHand);
        // Unlike the game, where a player can eat only when hungry unless the food is always
        // edible, food here is eaten at any food level.
        if (food == null) return InteractionResultHolder.pass(stack);
        ItemStack eaten = stack.copy();
        player.getFoodData().eat(food.nutrition(), food.saturation());
        stack.shrink(1);
        NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(player, eaten, 0, stack));
        return InteractionResultHolder.consume(stack);
    }

    /** A music disc used on a jukebox plays its song: players within 64 blocks hear it and see what is playing. */
    public InteractionResult useOn(UseOnContext context) {
        BlockPos pos = context.getClickedPos();
        JukeboxSong song = jukeboxSong == null || !context.getLevel().getBlockState(pos).is(Blocks.JUKEBOX) ? null : JukeboxSong.fromData(context.getLevel().getServer().getResourceManager(), jukeboxSong).orElse(null);
        if (song == null) return InteractionResult.PASS;
        context.getLevel().playSound(null, pos, song.soundEvent(), SoundSource.RECORDS, 4.0F, 1.0F);
        for (Player player : context.getLevel().players())
            if (player instanceof ServerPlayer listener && listener.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) < 64 * 64)
                listener.displayClientMessage(Component.literal("Now Playing: ").append(song.description()), true);
        return InteractionResult.SUCCESS;
    }

    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {}

    public int getDefaultMaxStackSize() { return maxStackSize; }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath();
    }

    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId()); }

    @Override public String toString() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? getClass().getSimpleName() : id.toString();
    }

    public static class Properties {
        int maxStackSize = 64;
        @Nullable FoodProperties food;
        @Nullable ResourceKey<JukeboxSong> jukeboxSong;

        public Item.Properties stacksTo(int maxStackSize) { this.maxStackSize = maxStackSize; return this; }
        public Item.Properties food(FoodProperties food) { this.food = food; return this; }
        public Item.Properties rarity(Rarity rarity) { return this; } // names are not coloured here
        public Item.Properties jukeboxPlayable(ResourceKey<JukeboxSong> song) { this.jukeboxSong = song; return this; }
    }

    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
    }
}
