/*
 * Holds one story fragment placed in the world: its story id, the player who owned it, a grade and
 * a set of categories. setFragment fills these fields and flags the block for saving, and record
 * turns them into a PlayerStoryData.FragmentRecord. The NBT save and load methods persist the
 * fields, and grade and categories fall back to HISTORICAL and COMBAT when they are missing.
 */
package com.jz.jeremistensura.story;

import com.jz.jeremistensura.registry.ModBlockEntities;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class StoryFragmentBlockEntity extends BlockEntity {
    private ResourceLocation story;
    private UUID originalOwner;
    /**
     * Defaults apply until setFragment runs and whenever saved data lacks a usable value.
     */
    private StoryGrade grade = StoryGrade.HISTORICAL;
    private Set<StoryCategory> categories = Set.of(StoryCategory.COMBAT);

    public StoryFragmentBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.STORY_FRAGMENT.get(), pos, state);
    }

    public void setFragment(ResourceLocation story, UUID owner, StoryGrade grade, Set<StoryCategory> categories) {
        this.story = story;
        this.originalOwner = owner;
        this.grade = grade == null ? StoryGrade.HISTORICAL : grade;
        // A null or empty set becomes {COMBAT}; otherwise an unmodifiable copy is stored, so later
        // changes to the caller's set are not seen here.
        this.categories = categories == null || categories.isEmpty() ? Set.of(StoryCategory.COMBAT) : Set.copyOf(categories);
        this.setChanged();
    }

    public PlayerStoryData.FragmentRecord record() {
        // Returns null until both story and owner are set, so callers must handle a fragment that
        // was never filled.
        return story == null || originalOwner == null
                ? null
                : new PlayerStoryData.FragmentRecord(story, originalOwner, grade, categories, 1);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (story != null) tag.putString("Story", story.toString());
        if (originalOwner != null) tag.putUUID("OriginalOwner", originalOwner);
        tag.putString("Grade", grade.name());
        // Categories are stored as their ids, sorted and joined by ';', so ids "b" and "a" are
        // written as "a;b".
        tag.putString("Categories", categories.stream().map(StoryCategory::id).sorted().reduce((a, b) -> a + ";" + b).orElse("combat"));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Text that does not parse as a resource location gives a null story, which makes record
        // return null.
        story = ResourceLocation.tryParse(tag.getString("Story"));
        originalOwner = tag.hasUUID("OriginalOwner") ? tag.getUUID("OriginalOwner") : null;
        // Unknown or missing grade text falls back to HISTORICAL.
        grade = StoryGrade.parse(tag.getString("Grade")).orElse(StoryGrade.HISTORICAL);
        LinkedHashSet<StoryCategory> parsed = new LinkedHashSet<>();
        // Ids that StoryCategory.parse rejects are dropped, and LinkedHashSet keeps the order in
        // which the ids were stored.
        for (String id : tag.getString("Categories").split(";")) StoryCategory.parse(id).ifPresent(parsed::add);
        categories = parsed.isEmpty() ? Set.of(StoryCategory.COMBAT) : Set.copyOf(parsed);
    }
}
