// Stand-in for Tensura's entity events (not served): a character reset, EP gained from a kill, spiritual damage and an awakening; an interruptFalse() result stops the gain or the damage.
package io.github.manasmods.tensura.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public interface TensuraEntityEvents {
    /** A player's character is about to be reset (the Character Reset Scroll): its skills, race and EP go next. */
    Event<CharacterReset> CHARACTER_RESET = EventFactory.createEventResult();
    /** The killer is about to gain EP from what it killed; the amount may be changed. */
    Event<GainEP> GAIN_EP = EventFactory.createEventResult();
    /** The target's spiritual health is about to be damaged by a spiritual source; the amount may be changed. */
    Event<SpiritualDamage> SPIRITUAL_DAMAGE = EventFactory.createEventResult();
    /** The entity has awakened as a True Hero or a True Demon Lord. */
    Event<Awakening> AWAKENING = EventFactory.createEventResult();

    interface CharacterReset { EventResult reset(ServerPlayer player); }
    interface GainEP { EventResult gain(LivingEntity killer, LivingEntity killed, Changeable<Double> amount); }
    interface SpiritualDamage { EventResult damage(LivingEntity target, DamageSource source, Changeable<Double> amount); }
    interface Awakening { EventResult awaken(LivingEntity entity, boolean trueHero); }
}
