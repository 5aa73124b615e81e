// Stand-in for ManasCore's ManasRace (not served): a registered race; its attribute modifiers and the hooks the race storage calls.
package io.github.manasmods.manascore.race.api;

import io.github.manasmods.manascore.network.api.util.Changeable;
import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class ManasRace {
    private record Modifier(Holder<Attribute> attribute, AttributeModifier modifier) {}

    private final List<Modifier> modifiers = new ArrayList<>();

    @Nullable
    public ResourceLocation getRegistryName() { return BuiltInRegistries.registry(RaceAPI.getRaceRegistryKey()).getKey(this); }

    public MutableComponent getName() {
        ResourceLocation id = getRegistryName();
        return Component.translatable(id == null ? "manascore.race.unknown" : id.getNamespace() + ".race." + id.getPath());
    }

    /** A modifier the race puts on its bearer while it has the race. */
    public void addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        modifiers.add(new Modifier(attribute, new AttributeModifier(id, amount, operation)));
    }

    /** Stand-in internal: puts on (or takes off) the race's attribute modifiers. */
    public void applyAttributeModifiers(LivingEntity entity, boolean add) {
        for (Modifier modifier : modifiers) {
            AttributeInstance attribute = entity.getAttribute(modifier.attribute());
            if (attribute == null) continue;
            attribute.removeModifier(modifier.modifier().id());
            if (add) attribute.addOrReplacePermanentModifier(modifier.modifier());
        }
    }

    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) { return List.of(); }
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) { return List.of(); }
    @Nullable public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) { return null; }

    /** The race was just given to the entity: its modifiers go on. */
    public void onRaceSet(ManasRaceInstance instance, LivingEntity entity) { applyAttributeModifiers(entity, true); }
    public void onRaceEvolution(ManasRaceInstance instance, LivingEntity entity, ManasRaceInstance evolution) {}
    public boolean canTick(ManasRaceInstance instance, LivingEntity entity) { return false; }
    public void onTick(ManasRaceInstance instance, LivingEntity entity) {}
    /** The bearer is about to take damage; false cancels it. */
    public boolean onHurt(ManasRaceInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) { return true; }
    /** The race ability key. */
    public void onActivateAbility(ManasRaceInstance instance, LivingEntity entity) {}
}
