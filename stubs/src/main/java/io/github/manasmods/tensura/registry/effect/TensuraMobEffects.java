// Stand-in for Tensura's TensuraMobEffects (not served): Tensura's effects the mod names, registered as tensura:<name> when the class loads.
package io.github.manasmods.tensura.registry.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class TensuraMobEffects {
    /** Falsifier: conceals its bearer's presence (Tensura's effect logic is not rebuilt). */
    public static final MobEffect FALSIFIER = register("falsifier", new MobEffect(MobEffectCategory.BENEFICIAL, 0x9A9A9A) {});
    /** Paralysis: its bearer cannot move. */
    public static final MobEffect PARALYSIS = register("paralysis", new MobEffect(MobEffectCategory.HARMFUL, 0xF7F77A) {}
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, ResourceLocation.fromNamespaceAndPath("tensura", "paralysis"), -1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));

    private TensuraMobEffects() {}

    /** The registry holder of an effect (what MobEffectInstance and LivingEntity take). */
    public static Holder<MobEffect> getReference(MobEffect effect) { return BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect); }

    private static MobEffect register(String name, MobEffect effect) { return Registry.register(BuiltInRegistries.MOB_EFFECT, ResourceLocation.fromNamespaceAndPath("tensura", name), effect); }
}
