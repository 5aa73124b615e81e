// Stand-in for Minecraft's EntitySelector (not served): finds the entities or players a parsed name/UUID/selector stands for.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    private static final SimpleCommandExceptionType NOT_ALLOWED = new SimpleCommandExceptionType(() -> "Selector not allowed");
    private static final SimpleCommandExceptionType NO_ENTITIES = new SimpleCommandExceptionType(() -> "No entity was found");
    private static final SimpleCommandExceptionType NO_PLAYERS = new SimpleCommandExceptionType(() -> "No player was found");

    private final int maxResults;
    private final boolean includesEntities;
    private final boolean currentEntity;
    private final boolean usesSelector;
    private final String playerName;
    private final UUID entityUUID;
    private final BiConsumer<Vec3, List<? extends Entity>> order;
    private final Predicate<Entity> predicate;

    EntitySelector(int maxResults, boolean includesEntities, boolean currentEntity, boolean usesSelector, String playerName,
                   UUID entityUUID, BiConsumer<Vec3, List<? extends Entity>> order, Predicate<Entity> predicate) {
        this.maxResults = maxResults;
        this.includesEntities = includesEntities;
        this.currentEntity = currentEntity;
        this.usesSelector = usesSelector;
        this.playerName = playerName;
        this.entityUUID = entityUUID;
        this.order = order;
        this.predicate = predicate;
    }

    public int getMaxResults() { return maxResults; }
    public boolean includesEntities() { return includesEntities; }
    public boolean isSelfSelector() { return currentEntity; }

    static double distanceSqr(Vec3 pos, Entity entity) {
        Vec3 at = entity.position();
        double dx = at.x - pos.x, dy = at.y - pos.y, dz = at.z - pos.z;
        return dx * dx + dy * dy + dz * dz;
    }

    private <T extends Entity> List<T> sortAndLimit(CommandSourceStack source, List<T> found) {
        if (found.size() > 1) order.accept(source.getPosition(), found);
        return found.size() > maxResults ? new ArrayList<>(found.subList(0, maxResults)) : found;
    }

    public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        if (usesSelector && !source.hasPermission(2)) throw NOT_ALLOWED.create();
        if (!includesEntities) return findPlayers(source);
        List<Entity> found = new ArrayList<>();
        if (entityUUID != null) {
            for (ServerLevel level : source.getServer().getAllLevels()) {
                Entity entity = level.getEntity(entityUUID);
                if (entity != null) return List.of(entity);
            }
            return found;
        }
        if (currentEntity) {
            Entity self = source.getEntity();
            return self != null && predicate.test(self) ? List.of(self) : found;
        }
        for (ServerLevel level : source.getServer().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) if (predicate.test(entity)) found.add(entity);
        }
        return sortAndLimit(source, found);
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        if (usesSelector && !source.hasPermission(2)) throw NOT_ALLOWED.create();
        List<ServerPlayer> found = new ArrayList<>();
        if (playerName != null || entityUUID != null) {
            ServerPlayer player = playerName != null ? source.getServer().getPlayerList().getPlayerByName(playerName)
                    : source.getServer().getPlayerList().getPlayer(entityUUID);
            if (player != null) found.add(player);
            return found;
        }
        if (currentEntity) {
            if (source.getEntity() instanceof ServerPlayer self && predicate.test(self)) found.add(self);
            return found;
        }
        for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) if (predicate.test(player)) found.add(player);
        return sortAndLimit(source, found);
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> found = findEntities(source);
        // The game also throws when more than one entity is found. This stub returns the first of
        // any list, so a selector allowing many yields one entity here instead of an error.
        if (found.isEmpty()) throw NO_ENTITIES.create();
        return found.get(0);
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> found = findPlayers(source);
        if (found.size() != 1) throw NO_PLAYERS.create();
        return found.get(0);
    }
}
