// Stand-in for Minecraft's EntitySelectorOptions (not served): the named [key=value] selector options, vanilla ones plus any registered later.
package net.minecraft.commands.arguments.selector.options;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.commands.arguments.selector.EntitySelectorParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class EntitySelectorOptions {
    private static final Map<String, Option> OPTIONS = new LinkedHashMap<>();

    static {
        // Only limit, sort and type are registered here, and each may repeat in one selector
        // because every canUse test here passes. Vanilla offers many more options and refuses a
        // second limit or sort, or a second non-inverted type.
        register("limit", parser -> {
            StringReader reader = parser.getReader();
            int start = reader.getCursor();
            int limit = reader.readInt();
            if (limit < 1) {
                reader.setCursor(start);
                throw reader.error("Limit must be at least 1");
            }
            parser.setMaxResults(limit);
        }, parser -> true, Component.literal("Maximum number of entities to return"));
        register("sort", parser -> {
            StringReader reader = parser.getReader();
            int start = reader.getCursor();
            String sort = reader.readUnquotedString();
            parser.setOrder(switch (sort) {
                case "nearest" -> EntitySelectorParser.ORDER_NEAREST;
                case "furthest" -> EntitySelectorParser.ORDER_FURTHEST;
                case "random" -> EntitySelectorParser.ORDER_RANDOM;
                case "arbitrary" -> EntitySelectorParser.ORDER_ARBITRARY;
                default -> {
                    reader.setCursor(start);
                    throw reader.error("Invalid or unknown sort type '" + sort + "'");
                }
            });
        }, parser -> true, Component.literal("Sort the entities"));
        // A # tag of entity types is not read here, unlike vanilla.
        register("type", parser -> {
            boolean invert = parser.shouldInvertValue();
            String id = readId(parser.getReader());
            String wanted = id.indexOf(':') >= 0 ? id : ResourceLocation.DEFAULT_NAMESPACE + ":" + id;
            if (!invert && wanted.equals("minecraft:player")) parser.setIncludesEntities(false);
            parser.addPredicate(entity -> {
                ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
                return (key != null && key.toString().equals(wanted)) != invert;
            });
        }, parser -> true, Component.literal("Entities of type"));
    }

    private static void register(String id, Modifier handler, Predicate<EntitySelectorParser> predicate, Component description) {
        OPTIONS.put(id, new Option(handler, predicate));
    }

    public static Modifier get(EntitySelectorParser parser, String id, int cursor) throws CommandSyntaxException {
        Option option = OPTIONS.get(id);
        StringReader reader = parser.getReader();
        if (option != null && option.canUse().test(parser)) return option.modifier();
        reader.setCursor(cursor);
        throw reader.error(option == null ? "Unknown option '" + id + "'" : "Option '" + id + "' isn't applicable here");
    }

    private static String readId(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && (StringReader.isAllowedInUnquotedString(reader.peek()) || reader.peek() == ':' || reader.peek() == '/')) reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }

    public interface Modifier {
        void handle(EntitySelectorParser parser) throws CommandSyntaxException;
    }

    private record Option(Modifier modifier, Predicate<EntitySelectorParser> canUse) {}
}
