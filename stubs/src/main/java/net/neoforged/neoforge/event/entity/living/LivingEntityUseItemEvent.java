// Stand-in for NeoForge's LivingEntityUseItemEvent (not served): the events about an item a living entity uses; Finish is posted when the use completes (an item eaten or drunk).
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public abstract class LivingEntityUseItemEvent extends LivingEvent {
    private final ItemStack item;

    protected LivingEntityUseItemEvent(LivingEntity entity, ItemStack item, int duration) {
        super(entity);
        this.item = item;
    }

    /** The stack used (for Finish, a copy taken before the use consumed it). */
    public ItemStack getItem() { return item; }

    public static class Finish extends LivingEntityUseItemEvent {
        /**
         * Drops result and duration, unlike NeoForge, which exposes both.
         */
        public Finish(LivingEntity entity, ItemStack item, int duration, ItemStack result) { super(entity, item, duration); }
    }
}
