/*
 * A neutral mob effect that holds only a category and colour, with no attribute modifiers or tick
 * logic.
 */
package com.jz.jeremistensura.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class WitchScentEffect extends MobEffect {
    public WitchScentEffect() {
        super(MobEffectCategory.NEUTRAL, 0x6A0D83);
    }
}
