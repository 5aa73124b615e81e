// Stand-in for Tensura's TensuraStorages (not served): each living entity's existence and each player's data, kept for the entity's life (players carry them over on respawn).
package io.github.manasmods.tensura.storage;

import io.github.manasmods.tensura.storage.ep.Existence;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.player.ITensuraPlayerData;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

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
    }

    private TensuraStorages() {}

    public static IExistence getExistenceFrom(LivingEntity entity) { return EXISTENCES.computeIfAbsent(entity, Existence::new); }

    public static ITensuraPlayerData getPlayerDataFrom(Player player) { return PLAYER_DATA.computeIfAbsent(player, p -> new PlayerData()); }
}
