// Stand-in for Minecraft's EntitySelector (not served): entity filters.
package net.minecraft.world.entity;

import java.util.function.Predicate;
import net.minecraft.world.entity.player.Player;

public final class EntitySelector {
    /** Everything but players in creative or spectator mode. */
    public static final Predicate<Entity> NO_CREATIVE_OR_SPECTATOR = entity -> !(entity instanceof Player player && (player.isCreative() || player.isSpectator()));

    private EntitySelector() {}
}
