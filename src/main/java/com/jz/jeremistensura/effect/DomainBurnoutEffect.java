/*
 * A harmful mob effect whose only behaviour is one modifier on the magicule regeneration
 * multiplier; ADD_MULTIPLIED_TOTAL applies the -0.5 to the final attribute value, and the fixed id
 * names the modifier on that attribute.
 */
package com.jz.jeremistensura.effect;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public final class DomainBurnoutEffect extends MobEffect {
    public DomainBurnoutEffect() {
        super(MobEffectCategory.HARMFUL, 0x665078);
        // Burnout halves MP regeneration (Guide I.4.12).
        addAttributeModifier(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "domain_burnout"),
                -0.5D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }
}
