package com.jz.jeremistensura.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class DomainBurnoutEffect extends MobEffect {
    public DomainBurnoutEffect() {
        super(MobEffectCategory.HARMFUL, 0x665078);
    }
}
