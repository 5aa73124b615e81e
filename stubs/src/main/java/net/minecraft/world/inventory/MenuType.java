// Stand-in for Minecraft's MenuType (not served): a registered kind of menu that makes its client-side menu from extra data.
package net.minecraft.world.inventory;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class MenuType<T extends AbstractContainerMenu> {
    private final Factory<T> factory;

    /** Stand-in internal (Architectury's MenuRegistry.ofExtended makes these): menus come from (id, inventory, extra data). */
    public MenuType(Factory<T> factory) { this.factory = factory; }

    /** NeoForge's IMenuTypeExtension.create: the client-side menu from the data the server wrote. */
    public T create(int windowId, Inventory playerInv, RegistryFriendlyByteBuf extraData) { return factory.create(windowId, playerInv, extraData); }

    @Override public String toString() {
        ResourceLocation id = BuiltInRegistries.MENU.getKey(this);
        return id == null ? "MenuType[unregistered]" : id.toString();
    }

    /** Stand-in internal: the client menu factory. */
    @FunctionalInterface
    public interface Factory<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf extraData);
    }
}
