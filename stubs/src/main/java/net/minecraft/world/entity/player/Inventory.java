// Stand-in for Minecraft's Inventory (not served): a player's 36 main slots, 4 armour slots and offhand, with the selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    private static final int MAIN_SIZE = 36, ARMOR_START = 36, OFFHAND = 40;
    private final ItemStack[] slots = new ItemStack[41];
    public final Player player;
    public int selected;

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(slots, ItemStack.EMPTY);
    }

    public int getContainerSize() { return slots.length; }
    public ItemStack getItem(int slot) { return slots[slot]; }
    public void setItem(int slot, ItemStack stack) { slots[slot] = stack; }
    public void setChanged() {}
    public Component getDisplayName() { return Component.literal("Inventory"); }

    /** Stand-in internal: the slot index that holds an equipment slot's item. */
    int slotOf(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> selected;
            case OFFHAND -> OFFHAND;
            case FEET -> ARMOR_START;
            case LEGS -> ARMOR_START + 1;
            case CHEST -> ARMOR_START + 2;
            case HEAD -> ARMOR_START + 3;
        };
    }

    /** Merges into matching stacks, then fills empty main slots; what does not fit stays in the stack. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Unlike Minecraft, which first tops up the selected hotbar slot and then the offhand,
        // this scans main slots 0 to 35 in order and never merges into the offhand.
        for (int i = 0; i < MAIN_SIZE && !stack.isEmpty(); i++) {
            ItemStack held = slots[i];
            if (held.isEmpty() || !ItemStack.isSameItemSameComponents(held, stack)) continue;
            int moved = Math.min(stack.getCount(), held.getMaxStackSize() - held.getCount());
            if (moved <= 0) continue;
            held.grow(moved);
            stack.shrink(moved);
        }
        for (int i = 0; i < MAIN_SIZE && !stack.isEmpty(); i++) {
            if (!slots[i].isEmpty()) continue;
            int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
            slots[i] = stack.copyWithCount(moved);
            stack.shrink(moved);
        }
        if (!stack.isEmpty() && player.getAbilities().instabuild) stack.setCount(0);
        return stack.isEmpty();
    }

    public void clearContent() { Arrays.fill(slots, ItemStack.EMPTY); }

    public void dropAll() {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i].isEmpty()) continue;
            player.drop(slots[i], true);
            slots[i] = ItemStack.EMPTY;
        }
    }

    /** Each non-empty slot's stack with its slot number. */
    public ListTag save(ListTag list) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i].isEmpty()) continue;
            CompoundTag stack = (CompoundTag) slots[i].save(RegistryAccess.BUILTIN);
            // The raw array index is stored as an int, while Minecraft writes a byte and numbers
            // armour 100 to 103 and the offhand 150, so saves differ for slots 36 to 40.
            stack.putInt("Slot", i);
            list.add(stack);
        }
        return list;
    }

    public void load(ListTag list) {
        clearContent();
        for (Tag saved : list) {
            int slot = ((CompoundTag) saved).getInt("Slot");
            if (slot >= 0 && slot < slots.length) slots[slot] = ItemStack.parseOptional(RegistryAccess.BUILTIN, (CompoundTag) saved);
        }
    }

    /** Stand-in internal: copies another inventory's contents (a respawn that keeps the inventory). */
    public void replaceWith(Inventory other) {
        for (int i = 0; i < slots.length; i++) slots[i] = other.slots[i];
        selected = other.selected;
    }
}
