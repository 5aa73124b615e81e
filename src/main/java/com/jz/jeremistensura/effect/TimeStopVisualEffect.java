/*
 * A neutral mob effect that holds only a category and colour, with no attribute modifiers or tick
 * logic.
 */
package com.jz.jeremistensura.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class TimeStopVisualEffect extends MobEffect {
    public TimeStopVisualEffect() {
        super(MobEffectCategory.NEUTRAL, 0x7A7A7A);
    }
}
