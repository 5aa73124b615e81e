// Stand-in for ManasCore's race storage (not served): one living entity's race; calls the race's set, evolution, tick and hurt hooks.
package io.github.manasmods.manascore.race.impl;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.race.api.RaceEvents;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public class RaceStorage {
    private LivingEntity owner;
    @Nullable private ManasRaceInstance race;

    public RaceStorage(LivingEntity owner) { this.owner = owner; }

    /** Stand-in internal: the storage moves to the entity that replaces its owner (player respawn). */
    public void setOwner(LivingEntity owner) { this.owner = owner; }

    public Optional<ManasRaceInstance> getRace() { return Optional.ofNullable(race); }

    /** Gives the entity the race: the old race's modifiers come off, then the new race's onRaceSet. */
    public void setRace(ManasRace newRace) {
        clearRace();
        race = new ManasRaceInstance(newRace);
        newRace.onRaceSet(race, owner);
    }

    /** Stand-in internal (Tensura's character reset): the race is taken away and its modifiers come off. */
    public void clearRace() {
        if (race != null) race.getRace().applyAttributeModifiers(owner, false);
        race = null;
    }

    /** Evolves into the race: it is set, then the former race's onRaceEvolution(former, owner, evolution), then RaceEvents.EVOLVE_RACE. */
    public void evolveRace(ManasRace evolution) {
        ManasRaceInstance former = race;
        setRace(evolution);
        if (former != null) former.getRace().onRaceEvolution(former, owner, race);
        RaceEvents.EVOLVE_RACE.invoker().evolve(owner, race);
    }

    /** The race's id and its instance tag (empty without a race). */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        if (race == null) return tag;
        tag.putString("race", String.valueOf(race.getRaceId()));
        tag.put("tag", race.getOrCreateTag().copy());
        return tag;
    }

    /** The saved race comes back as it was (no onRaceSet: its modifiers were saved with the attributes). */
    public void load(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("race"));
        ManasRace saved = id == null ? null : RaceAPI.getRaceRegistry().get(id);
        if (saved == null) return;
        race = new ManasRaceInstance(saved);
        race.getOrCreateTag().merge(tag.getCompound("tag"));
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        RaceStorage storage = RaceAPI.existing(event.getEntity());
        if (storage == null || storage.race == null || event.getEntity().level().isClientSide()) return;
        Changeable<Float> amount = Changeable.of(event.getAmount());
        if (!storage.race.getRace().onHurt(storage.race, event.getEntity(), event.getSource(), amount) || amount.isEmpty()) event.setCanceled(true);
        else event.setAmount(amount.get());
    }

    /** Stand-in internal: hooks the storage into NeoForge's game bus (done once, when RaceAPI loads). */
    public static void registerListeners() {
        NeoForge.EVENT_BUS.addListener(EntityTickEvent.Post.class, event -> {
            if (!(event.getEntity() instanceof LivingEntity living) || living.level().isClientSide()) return;
            RaceStorage storage = RaceAPI.existing(living);
            if (storage != null && storage.race != null && storage.race.getRace().canTick(storage.race, living)) storage.race.getRace().onTick(storage.race, living);
        });
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, RaceStorage::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(PlayerEvent.Clone.class, event -> RaceAPI.transfer(event.getOriginal(), event.getEntity()));
    }
}
