// Stand-in for Tensura's TensuraStorages (not served): each living entity's existence and each player's data, kept for the entity's life (players carry them over on respawn); the EP a kill grants and spiritual damage.
package io.github.manasmods.tensura.storage;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.storage.ep.Existence;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.player.ITensuraPlayerData;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Keeps an existence for each living entity and data for each player in weak maps, creating each
 * lazily on first lookup and moving both to the new player when a player is cloned. Listeners
 * registered when the class loads do three things: they regenerate a living entity's existence on
 * the server every 20 ticks, grant a killer a tenth of the victim's maximum EP unless the GAIN_EP
 * event refuses it or the victim skips EP drops, and subtract spiritual damage from spiritual
 * health. Saving and loading reflectively copy each non-static, non-final double, boolean or enum
 * field of the existence under its field name.
 */
public final class TensuraStorages {
    private static final class PlayerData implements ITensuraPlayerData {
        private int analysisMode;

        @Override public int getAnalysisMode() { return analysisMode; }
    }

    private static final Map<LivingEntity, Existence> EXISTENCES = new WeakHashMap<>();
    private static final Map<Player, PlayerData> PLAYER_DATA = new WeakHashMap<>();

    static {
        NeoForge.EVENT_BUS.addListener(EntityTickEvent.Post.class, event -> {
            if (!(event.getEntity() instanceof LivingEntity living) || living.level().isClientSide() || living.tickCount % 20 != 0) return;
            Existence existence = EXISTENCES.get(living);
            if (existence != null && living.isAlive()) existence.regenerate(living);
        });
        NeoForge.EVENT_BUS.addListener(PlayerEvent.Clone.class, event -> {
            Existence existence = EXISTENCES.remove(event.getOriginal());
            if (existence != null) EXISTENCES.put(event.getEntity(), existence);
            PlayerData data = PLAYER_DATA.remove(event.getOriginal());
            if (data != null) PLAYER_DATA.put(event.getEntity(), data);
        });
        // A kill (once nothing saved the victim): the killer gains a tenth of the victim's maximum EP, unless the victim drops none.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, LivingDeathEvent.class, event -> {
            LivingEntity dead = event.getEntity();
            if (!(event.getSource().getEntity() instanceof LivingEntity killer) || killer == dead || dead.level().isClientSide()
                    || ((Existence) getExistenceFrom(dead)).isSkippingEPDrop()) return;
            Changeable<Double> amount = Changeable.of(EnergyHelper.getMaxEP(dead) * 0.1D);
            if (!TensuraEntityEvents.GAIN_EP.invoker().gain(killer, dead, amount).isFalse() && amount.isPresent() && amount.get() > 0.0D)
                ((Existence) getExistenceFrom(killer)).gainEP(killer, amount.get());
        });
        // Spiritual damage: what a spiritual source dealt is taken from spiritual health as well.
        NeoForge.EVENT_BUS.addListener(LivingDamageEvent.Post.class, event -> {
            if (!event.getSource().tensura$isSpiritual() || event.getNewDamage() <= 0.0F) return;
            Changeable<Double> amount = Changeable.of((double) event.getNewDamage());
            if (TensuraEntityEvents.SPIRITUAL_DAMAGE.invoker().damage(event.getEntity(), event.getSource(), amount).isFalse() || amount.isEmpty()) return;
            IExistence existence = getExistenceFrom(event.getEntity());
            existence.setSpiritualHealth(existence.getSpiritualHealth() - amount.get());
        });
    }

    private TensuraStorages() {}

    public static IExistence getExistenceFrom(LivingEntity entity) { return EXISTENCES.computeIfAbsent(entity, Existence::new); }

    /** Stand-in internal (the entity's save): every field its existence holds, by name. */
    public static void save(LivingEntity entity, CompoundTag tag) {
        Existence existence = EXISTENCES.get(entity);
        if (existence == null) return;
        CompoundTag saved = new CompoundTag();
        for (Field field : Existence.class.getDeclaredFields()) {
            switch (value(field, existence)) {
                case Double d -> saved.putDouble(field.getName(), d);
                case Boolean b -> saved.putBoolean(field.getName(), b);
                case Enum<?> e -> saved.putString(field.getName(), e.name());
                case null, default -> {}
            }
        }
        tag.put("tensura:existence", saved);
    }

    /** Stand-in internal (the entity's load): the saved fields of its existence. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void load(LivingEntity entity, CompoundTag tag) {
        if (!tag.contains("tensura:existence")) return;
        CompoundTag saved = tag.getCompound("tensura:existence");
        Existence existence = (Existence) getExistenceFrom(entity);
        for (Field field : Existence.class.getDeclaredFields()) {
            String name = field.getName();
            Object current = value(field, existence);
            if (current == null || !saved.contains(name)) continue;
            try {
                field.set(existence, switch (current) {
                    case Double d -> saved.getDouble(name);
                    case Boolean b -> saved.getBoolean(name);
                    case Enum<?> e -> Enum.valueOf((Class) e.getDeclaringClass(), saved.getString(name));
                    default -> current;
                });
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A field's value, null for a static or final one. */
    private static Object value(Field field, Existence existence) {
        if ((field.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) != 0) return null;
        try {
            field.setAccessible(true);
            return field.get(existence);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ITensuraPlayerData getPlayerDataFrom(Player player) { return PLAYER_DATA.computeIfAbsent(player, p -> new PlayerData()); }
}
