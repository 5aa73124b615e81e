// Stand-in for Minecraft's AttributeInstance (not served): one entity's base value and modifiers of an attribute.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private final Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();
    /** The ids of the permanent modifiers: saved with the entity (transient ones are not). */
    private final Set<ResourceLocation> permanent = new HashSet<>();
    private double baseValue;

    /** Stand-in internal: starts at the attribute's default value. */
    public AttributeInstance(Holder<Attribute> attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.value().getDefaultValue();
    }

    public double getBaseValue() { return baseValue; }
    /**
     * Unlike Minecraft, where a change marks the value dirty and reports the instance to the
     * entity's attribute map for syncing, this only stores the value, and getValue recomputes on
     * every call.
     */
    public void setBaseValue(double baseValue) { this.baseValue = baseValue; }
    @Nullable public AttributeModifier getModifier(ResourceLocation id) { return modifiers.get(id); }
    public Set<AttributeModifier> getModifiers() { return new LinkedHashSet<>(modifiers.values()); }

    public void addTransientModifier(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.id(), modifier) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
    }

    public void addOrReplacePermanentModifier(AttributeModifier modifier) {
        modifiers.put(modifier.id(), modifier);
        permanent.add(modifier.id());
    }

    public boolean removeModifier(ResourceLocation id) {
        permanent.remove(id);
        return modifiers.remove(id) != null;
    }

    /** The base value and the permanent modifiers. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("base", baseValue);
        ListTag list = new ListTag();
        for (ResourceLocation id : permanent) {
            CompoundTag modifier = new CompoundTag();
            modifier.putString("id", id.toString());
            modifier.putDouble("amount", modifiers.get(id).amount());
            modifier.putString("operation", modifiers.get(id).operation().name());
            list.add(modifier);
        }
        tag.put("modifiers", list);
        return tag;
    }

    public void load(CompoundTag tag) {
        baseValue = tag.getDouble("base");
        for (Tag saved : tag.getList("modifiers", Tag.TAG_COMPOUND)) {
            CompoundTag modifier = (CompoundTag) saved;
            addOrReplacePermanentModifier(new AttributeModifier(ResourceLocation.parse(modifier.getString("id")), modifier.getDouble("amount"),
                    AttributeModifier.Operation.valueOf(modifier.getString("operation"))));
        }
    }

    public double getValue() {
        double value = baseValue;
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_VALUE) value += m.amount();
        double result = value;
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) result += value * m.amount();
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) result *= 1.0 + m.amount();
        return attribute.value().sanitizeValue(result);
    }
}
