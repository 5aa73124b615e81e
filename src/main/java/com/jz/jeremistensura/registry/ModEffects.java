/*
 * Declares five mob effects in a deferred register under the "jeremis_tensura" namespace, each
 * built by its effect class's no-argument constructor when registration runs. Callers apply them
 * through each holder's get(), which works only after init has attached the register to the mod
 * event bus.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.effect.DomainBurnoutEffect;
import com.jz.jeremistensura.effect.JackpotEffect;
import com.jz.jeremistensura.effect.RegressionRecoveryEffect;
import com.jz.jeremistensura.effect.TimeStopVisualEffect;
import com.jz.jeremistensura.effect.WitchScentEffect;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEffects {
    private ModEffects() {}

    private static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, "jeremis_tensura");

    public static final DeferredHolder<MobEffect, JackpotEffect> JACKPOT = EFFECTS.register("jackpot", JackpotEffect::new);
    public static final DeferredHolder<MobEffect, DomainBurnoutEffect> DOMAIN_BURNOUT = EFFECTS.register("domain_burnout", DomainBurnoutEffect::new);
    public static final DeferredHolder<MobEffect, RegressionRecoveryEffect> REGRESSION_RECOVERY =
            EFFECTS.register("regression_recovery", RegressionRecoveryEffect::new);
    public static final DeferredHolder<MobEffect, TimeStopVisualEffect> TIME_STOP_VISUAL = EFFECTS.register("time_stop_visual", TimeStopVisualEffect::new);
    public static final DeferredHolder<MobEffect, WitchScentEffect> WITCH_SCENT = EFFECTS.register("witch_scent", WitchScentEffect::new);

    /**
     * Must run during mod construction, before the registry events fire; if it is skipped, the
     * holders above stay unbound.
     */
    public static void init(IEventBus eventBus) {
        EFFECTS.register(eventBus);
    }
}
