// Stand-in for Minecraft's EntitySelectorParser (not served): reads a player name, UUID or @-selector with [key=value,...] options.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import net.minecraft.commands.arguments.selector.options.EntitySelectorOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntitySelectorParser {
    public static final BiConsumer<Vec3, List<? extends Entity>> ORDER_ARBITRARY = (pos, list) -> {};
    public static final BiConsumer<Vec3, List<? extends Entity>> ORDER_NEAREST = (pos, list) -> list.sort(Comparator.comparingDouble(e -> EntitySelector.distanceSqr(pos, e)));
    public static final BiConsumer<Vec3, List<? extends Entity>> ORDER_FURTHEST = (pos, list) -> list.sort(Comparator.comparingDouble(e -> -EntitySelector.distanceSqr(pos, e)));
    public static final BiConsumer<Vec3, List<? extends Entity>> ORDER_RANDOM = (pos, list) -> Collections.shuffle(list);

    private final StringReader reader;
    private final boolean allowSelectors;
    private int maxResults;
    private boolean includesEntities;
    private boolean currentEntity;
    private boolean usesSelector;
    private String playerName;
    private UUID entityUUID;
    private BiConsumer<Vec3, List<? extends Entity>> order = ORDER_ARBITRARY;
    private Predicate<Entity> predicate = entity -> true;

    public EntitySelectorParser(StringReader reader, boolean allowSelectors) {
        this.reader = reader;
        this.allowSelectors = allowSelectors;
    }

    public StringReader getReader() { return reader; }
    public void addPredicate(Predicate<Entity> predicate) { this.predicate = this.predicate.and(predicate); }
    public void setMaxResults(int maxResults) { this.maxResults = maxResults; }
    public void setIncludesEntities(boolean includesEntities) { this.includesEntities = includesEntities; }
    public void setOrder(BiConsumer<Vec3, List<? extends Entity>> order) { this.order = order; }

    // A '!' before an option's value inverts it; reading it consumes the mark.
    public boolean shouldInvertValue() {
        reader.skipWhitespace();
        if (!reader.canRead() || reader.peek() != '!') return false;
        reader.skip();
        reader.skipWhitespace();
        return true;
    }

    public EntitySelector parse() throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            if (!allowSelectors) throw reader.error("Selector not allowed");
            reader.skip();
            parseSelector();
        } else {
            parseNameOrUUID();
        }
        return new EntitySelector(maxResults, includesEntities, currentEntity, usesSelector, playerName, entityUUID, order, predicate);
    }

    private void parseNameOrUUID() throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String name = reader.getString().substring(start, reader.getCursor());
        if (name.isEmpty() || name.length() > 36) {
            reader.setCursor(start);
            throw reader.error("Invalid name or UUID");
        }
        maxResults = 1;
        try {
            entityUUID = UUID.fromString(name);
            includesEntities = true;
        } catch (IllegalArgumentException notUuid) {
            if (name.length() > 16) {
                reader.setCursor(start);
                throw reader.error("Invalid name or UUID");
            }
            playerName = name;
        }
    }

    private void parseSelector() throws CommandSyntaxException {
        usesSelector = true;
        if (!reader.canRead()) throw reader.error("Missing selector type");
        int start = reader.getCursor();
        char type = reader.read();
        switch (type) {
            case 'p' -> { maxResults = 1; order = ORDER_NEAREST; addPredicate(Entity::isAlive); }
            case 'r' -> { maxResults = 1; order = ORDER_RANDOM; addPredicate(Entity::isAlive); }
            case 'a' -> maxResults = Integer.MAX_VALUE;
            case 'e' -> { maxResults = Integer.MAX_VALUE; includesEntities = true; addPredicate(Entity::isAlive); }
            case 's' -> { maxResults = 1; includesEntities = true; currentEntity = true; }
            default -> {
                reader.setCursor(start);
                throw reader.error("Unknown selector type '@" + type + "'");
            }
        }
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            parseOptions();
        }
    }

    private void parseOptions() throws CommandSyntaxException {
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            reader.skipWhitespace();
            int start = reader.getCursor();
            String key = reader.readUnquotedString();
            EntitySelectorOptions.Modifier modifier = EntitySelectorOptions.get(this, key, start);
            reader.skipWhitespace();
            if (!reader.canRead() || reader.peek() != '=') {
                reader.setCursor(start);
                throw reader.error("Expected value for option '" + key + "'");
            }
            reader.skip();
            reader.skipWhitespace();
            modifier.handle(this);
            reader.skipWhitespace();
            if (reader.canRead() && reader.peek() == ',') reader.skip();
            else if (reader.canRead() && reader.peek() != ']') throw reader.error("Expected end of options");
        }
        if (!reader.canRead()) throw reader.error("Expected end of options");
        reader.skip();
    }
}
