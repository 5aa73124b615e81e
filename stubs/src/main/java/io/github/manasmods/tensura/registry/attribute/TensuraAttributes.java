// Stand-in for Tensura's TensuraAttributes (not served): Tensura's attributes, registered as tensura:<name> when the class loads (every living entity has them); the multilayer barrier absorbs damage.
package io.github.manasmods.tensura.registry.attribute;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class TensuraAttributes {
    public static final Holder<Attribute> MAX_MAGICULE = register("max_magicule", 1000.0D, 0.0D, 1.0E15D);
    public static final Holder<Attribute> MAX_AURA = register("max_aura", 1000.0D, 0.0D, 1.0E15D);
    public static final Holder<Attribute> MAX_SPIRITUAL_HEALTH = register("max_spiritual_health", 20.0D, 0.0D, 1.0E12D);
    public static final Holder<Attribute> MAGICULE_REGENERATION_MULTIPLIER = register("magicule_regeneration_multiplier", 1.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> AURA_REGENERATION_MULTIPLIER = register("aura_regeneration_multiplier", 1.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> MAGIC_COST_MULTIPLIER = register("magic_cost_multiplier", 1.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> ABILITY_MASTERY_GAIN = register("ability_mastery_gain", 1.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> ANALYSIS_LEVEL = register("analysis_level", 0.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> ANALYSIS_DISTANCE = register("analysis_distance", 0.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> MULTILAYER_BARRIER = register("multilayer_barrier", 0.0D, 0.0D, 1.0E12D);

    private TensuraAttributes() {}

    // The multilayer barrier takes a hit before health does (after the other listeners had their say): its layers (the
    // attribute's added values) wear down by what they absorb, and a worn-out layer is gone until a skill raises it again.
    static {
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, LivingIncomingDamageEvent.class, event -> {
            AttributeInstance barrier = event.getEntity().getAttribute(MULTILAYER_BARRIER);
            float left = event.getAmount();
            for (AttributeModifier layer : barrier.getModifiers()) {
                if (left <= 0.0F || layer.operation() != AttributeModifier.Operation.ADD_VALUE || layer.amount() <= 0.0D) continue;
                float taken = (float) Math.min(left, layer.amount());
                left -= taken;
                if (taken < layer.amount()) barrier.addOrReplacePermanentModifier(new AttributeModifier(layer.id(), layer.amount() - taken, layer.operation()));
                else barrier.removeModifier(layer.id());
            }
            event.setAmount(left);
        });
    }

    private static Holder<Attribute> register(String name, double defaultValue, double min, double max) {
        return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, ResourceLocation.fromNamespaceAndPath("tensura", name),
                new RangedAttribute("attribute.name.tensura." + name, defaultValue, min, max));
    }
}
