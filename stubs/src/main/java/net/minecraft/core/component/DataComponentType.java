// Stand-in for Minecraft's DataComponentType (not served): the key of one typed component of an item stack.
package net.minecraft.core.component;

public class DataComponentType<T> {
    /** Stand-in internal: made by DataComponents. */
    DataComponentType() {}

    @Override
    public String toString() {
        var id = net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
        return id == null ? "DataComponentType[unregistered]" : id.toString();
    }
}
