// Stand-in for Minecraft's DamageSources (not served): makes damage sources of the registered damage types.
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private static final Map<ResourceKey<DamageType>, String> VANILLA_MSG_IDS = Map.of(
            DamageTypes.GENERIC, "generic", DamageTypes.GENERIC_KILL, "genericKill", DamageTypes.MAGIC, "magic",
            DamageTypes.MOB_ATTACK, "mob", DamageTypes.PLAYER_ATTACK, "player", DamageTypes.ON_FIRE, "onFire",
            DamageTypes.WITHER, "wither", DamageTypes.LIGHTNING_BOLT, "lightningBolt");
    private static final Map<ResourceKey<DamageType>, Holder<DamageType>> HOLDERS = new HashMap<>();

    /** Stand-in internal: one set of sources serves every level (the game builds one per level from its registries). */
    public DamageSources() {}

    /** Stand-in internal: the holder of a damage type, registering a vanilla one on first use. */
    public static Holder<DamageType> holder(ResourceKey<DamageType> key) {
        return HOLDERS.computeIfAbsent(key, k -> {
            Registry<DamageType> registry = BuiltInRegistries.registry(Registries.DAMAGE_TYPE);
            if (registry.containsKey(k.location())) return registry.wrapAsHolder(registry.get(k.location()));
            // An unknown key is registered here with its path as message id, where the game's
            // lookup throws for an unregistered type.
            return Registry.registerForHolder(registry, k.location(), new DamageType(VANILLA_MSG_IDS.getOrDefault(k, k.location().getPath())));
        });
    }

    /** Stand-in internal (private in the game): a source of the given type. */
    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        return new DamageSource(holder(key), directEntity, causingEntity);
    }

    public DamageSource generic() { return source(DamageTypes.GENERIC, null, null); }
    public DamageSource genericKill() { return source(DamageTypes.GENERIC_KILL, null, null); }
    public DamageSource magic() { return source(DamageTypes.MAGIC, null, null); }
    public DamageSource onFire() { return source(DamageTypes.ON_FIRE, null, null); }
    public DamageSource wither() { return source(DamageTypes.WITHER, null, null); }
    public DamageSource mobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK, mob, mob); }
    public DamageSource playerAttack(Player player) { return source(DamageTypes.PLAYER_ATTACK, player, player); }
}
