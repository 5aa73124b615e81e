/*
 * Declares four entity types in a deferred register and supplies their default attribute sets.
 * init attaches the register to the mod event bus and subscribes registerAttributes, which
 * receives EntityAttributeCreationEvent after the types exist and so can call get() on each
 * holder. Two types borrow vanilla attribute sets, the player's and the iron golem's, and two
 * build their own through their class's createAttributes.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.avatar.AvatarEntity;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.returner.DemonLordEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntities {
    private ModEntities() {}

    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "jeremis_tensura");

    /**
     * sized gives hitbox width then height in blocks, here a player-sized 0.6 by 1.8; build
     * receives the same path used for registration.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AvatarEntity>> AVATAR =
            ENTITIES.register("avatar", () -> EntityType.Builder.<AvatarEntity>of(AvatarEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.8F).build("avatar"));
    public static final DeferredHolder<EntityType<?>, EntityType<ConstellationManifestationEntity>> CONSTELLATION_MANIFESTATION =
            ENTITIES.register("constellation_manifestation", () -> EntityType.Builder.<ConstellationManifestationEntity>of(
                    ConstellationManifestationEntity::new, MobCategory.MONSTER).sized(1.4F, 2.7F).build("constellation_manifestation"));
    public static final DeferredHolder<EntityType<?>, EntityType<NpcIncarnationEntity>> NPC_INCARNATION =
            ENTITIES.register("npc_incarnation", () -> EntityType.Builder.<NpcIncarnationEntity>of(NpcIncarnationEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.8F).build("npc_incarnation"));
    public static final DeferredHolder<EntityType<?>, EntityType<DemonLordEntity>> DEMON_LORD =
            ENTITIES.register("demon_lord", () -> EntityType.Builder.<DemonLordEntity>of(DemonLordEntity::new, MobCategory.MONSTER)
                    .sized(1.33F, 4.0F).build("demon_lord"));

    public static void init(IEventBus eventBus) {
        ENTITIES.register(eventBus);
        eventBus.addListener(ModEntities::registerAttributes);
    }

    /**
     * Each entity type registered above gets one put call here; a living entity type without
     * default attributes cannot be created, so any new type added above needs a matching line
     * here.
     */
    private static void registerAttributes(EntityAttributeCreationEvent event) {
        event.put(AVATAR.get(), Player.createAttributes().build());
        event.put(CONSTELLATION_MANIFESTATION.get(), IronGolem.createAttributes().build());
        event.put(NPC_INCARNATION.get(), NpcIncarnationEntity.createAttributes().build());
        event.put(DEMON_LORD.get(), DemonLordEntity.createAttributes().build());
    }
}
