/*
 * A beneficial mob effect that raises both the magicule and the aura regeneration multipliers.
 * Each +0.50 uses ADD_MULTIPLIED_TOTAL, so it multiplies that attribute's final value by 1.5. The
 * two modifiers have separate ids, so each attribute's modifier is identified on its own. No
 * per-tick behaviour is defined.
 */
package com.jz.jeremistensura.effect;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public final class RegressionRecoveryEffect extends MobEffect {
    public RegressionRecoveryEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x65D8FF);
        addAttributeModifier(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER,
                ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "regression_magicule_regeneration"),
                0.50D,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(TensuraAttributes.AURA_REGENERATION_MULTIPLIER,
                ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "regression_aura_regeneration"),
                0.50D,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }
}
