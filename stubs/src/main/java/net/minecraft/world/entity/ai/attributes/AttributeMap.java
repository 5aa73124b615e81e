// Stand-in for Minecraft's AttributeMap (not served): a living entity's attribute instances, made on first use.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;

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
}
