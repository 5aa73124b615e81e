/*
 * Carries one player story fragment as item custom data and grants it to whoever uses it. create
 * writes the story id, original owner, grade and categories into a CompoundTag, and read rebuilds
 * a FragmentRecord from that tag, returning null when the id or owner is missing. Using the item
 * on the server adds the fragment to the player's story data, saves it, reapplies story effects
 * and consumes one item. The tooltip shows the same record, or "Unwritten fragment" when it cannot
 * be read.
 */
package com.jz.jeremistensura.item;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.registry.ModItems;
import com.jz.jeremistensura.story.PlayerStoryData;
import com.jz.jeremistensura.story.StoryCategory;
import com.jz.jeremistensura.story.StoryDefinition;
import com.jz.jeremistensura.story.StoryEffectManager;
import com.jz.jeremistensura.story.StoryGrade;
import com.jz.jeremistensura.story.StoryRegistry;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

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
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

public final class StoryFragmentItem extends Item {
    public StoryFragmentItem() {
        super(new Properties().stacksTo(64).rarity(Rarity.RARE));
    }

    /**
     * The item count is not stored, so read always rebuilds the record with a count of 1.
     */
    public static ItemStack create(PlayerStoryData.FragmentRecord record) {
        ItemStack stack = new ItemStack(ModItems.STORY_FRAGMENT.get());
        CompoundTag tag = new CompoundTag();
        tag.putString("Story", record.story().toString());
        tag.putUUID("OriginalOwner", record.originalOwner());
        tag.putString("Grade", record.grade().name());
        // Category ids are sorted and joined with ';', so {b, a} becomes "a;b"; an empty set is
        // written as "combat".
        tag.putString("Categories", record.categories().stream().map(StoryCategory::id).sorted().reduce((a, b) -> a + ";" + b).orElse("combat"));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /**
     * Returns null when the story id cannot be parsed or the owner UUID is missing. A missing or
     * unknown grade falls back to HISTORICAL, and category names that fail to parse are left out.
     */
    public static PlayerStoryData.FragmentRecord read(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        ResourceLocation story = ResourceLocation.tryParse(tag.getString("Story"));
        if (story == null || !tag.hasUUID("OriginalOwner")) return null;
        Set<StoryCategory> categories = new LinkedHashSet<>();
        for (String raw : tag.getString("Categories").split(";")) {
            StoryCategory.parse(raw).ifPresent(categories::add);
        }
        return new PlayerStoryData.FragmentRecord(story, tag.getUUID("OriginalOwner"),
                StoryGrade.parse(tag.getString("Grade")).orElse(StoryGrade.HISTORICAL), categories, 1);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client only reports success; the fragment is granted on the server.
        if (!(player instanceof ServerPlayer sp)) return InteractionResultHolder.sidedSuccess(stack, true);
        // When fragments are disabled in the config, the item is kept and the player is told why.
        if (!FeatureConfig.storyFragmentsEnabled()) {
            player.sendSystemMessage(Component.literal("Story Fragments are disabled by server config.").withStyle(ChatFormatting.RED));
            return InteractionResultHolder.fail(stack);
        }
        PlayerStoryData.FragmentRecord record = read(stack);
        // An unreadable stack fails without changing anything.
        if (record == null) return InteractionResultHolder.fail(stack);
        PlayerStoryData data = PlayerStoryData.get(sp);
        data.addStoryFragments(record.story(), record.originalOwner(), record.grade(), record.categories(), 1, true);
        // The story data is saved before effects are reapplied from it.
        data.save();
        StoryEffectManager.reapply(sp);
        // The stack shrinks after the grant, so creative players can keep granting from the same
        // stack.
        if (!player.getAbilities().instabuild) stack.shrink(1);
        StoryDefinition def = StoryRegistry.get(record.story()).orElse(null);
        // Stories missing from StoryRegistry are named by their raw id.
        player.sendSystemMessage(Component.literal("You consumed a fragment of “" + (def == null ? record.story() : def.name()) + ".”")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return InteractionResultHolder.success(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        PlayerStoryData.FragmentRecord record = read(stack);
        // Stacks with no readable record show a single placeholder line.
        if (record == null) {
            tooltipComponents.add(Component.literal("Unwritten fragment").withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        StoryDefinition def = StoryRegistry.get(record.story()).orElse(null);
        tooltipComponents.add(Component.literal(def == null ? record.story().toString() : def.name()).withStyle(ChatFormatting.LIGHT_PURPLE));
        // Category display names are sorted and joined with ", ", and "Unknown" is shown when no
        // category parsed.
        tooltipComponents.add(Component.literal(record.grade().display() + " • " +
                record.categories().stream().map(StoryCategory::display).sorted().reduce((a, b) -> a + ", " + b).orElse("Unknown"))
                .withStyle(ChatFormatting.GRAY));
        tooltipComponents.add(Component.literal("Original owner: " + record.originalOwner()).withStyle(ChatFormatting.DARK_GRAY));
    }
}
