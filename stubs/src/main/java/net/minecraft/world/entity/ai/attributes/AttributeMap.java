// Stand-in for Minecraft's AttributeMap (not served): a living entity's attribute instances, made on first use.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    @Nullable private final AttributeSupplier supplier;

    public AttributeMap(@Nullable AttributeSupplier supplier) { this.supplier = supplier; }

    /** Never null (stand-in): an attribute the entity's supplier lacks starts at its default value. */
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute.value(), a -> {
            AttributeInstance instance = new AttributeInstance(attribute);
            if (supplier != null && supplier.hasAttribute(attribute)) instance.setBaseValue(supplier.getBaseValue(attribute));
            return instance;
        });
    }

    /** Whether the entity's type has the attribute (the instances above are made for any attribute asked for). */
    public boolean hasAttribute(Holder<Attribute> attribute) { return supplier != null && supplier.hasAttribute(attribute); }

    /** Each registered attribute the entity has, by id. */
    public ListTag save() {
        ListTag list = new ListTag();
        attributes.forEach((attribute, instance) -> {
            ResourceLocation id = BuiltInRegistries.ATTRIBUTE.getKey(attribute);
            if (id == null) return;
            CompoundTag tag = instance.save();
            tag.putString("id", id.toString());
            list.add(tag);
        });
        return list;
    }

    public void load(ListTag list) {
        for (Tag saved : list) {
            CompoundTag tag = (CompoundTag) saved;
            // Loads attributes the type lacks too, since getInstance makes them; Minecraft skips
            // those.
            BuiltInRegistries.ATTRIBUTE.getHolder(ResourceLocation.parse(tag.getString("id"))).ifPresent(attribute -> getInstance(attribute).load(tag));
        }
    }
}
