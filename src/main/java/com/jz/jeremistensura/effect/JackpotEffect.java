/*
 * A beneficial mob effect that carries only its category and colour, with no attribute modifiers.
 */
package com.jz.jeremistensura.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class JackpotEffect extends MobEffect {
    public JackpotEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x43FF45);
    }
}
