/*
 * Lets vanilla target selectors filter by Nebula membership, constellation grade and Tensura race,
 * as in @a[nebula=none]. register finds the registry's four-argument register method and takes its
 * second parameter type as the modifier interface. For each option it wraps a parse method in a
 * proxy of that interface. When a selector with the option is parsed, the proxy passes the parser
 * object to the parse method. That method reads the option value from the parser's StringReader,
 * reads the parser's inversion flag, and attaches an entity predicate through addPredicate. Every
 * call on the parser is made by method name through reflection.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.nebula.Nebula;
import com.jz.jeremistensura.nebula.NebulaManager;
import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.npc.NpcConstellation;
import com.mojang.brigadier.StringReader;

import io.github.manasmods.manascore.race.api.RaceAPI;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Registers the {@code nebula}, {@code constellation} and {@code race} entity selector options
 * through reflection on Minecraft's selector-option registry. Registration failures are ignored.
 */
public final class EntitySelectorFilters {

    /**
     * Set before the attempt, so a failed registration is never retried. The method is
     * synchronized so concurrent calls cannot register twice.
     */
    private static boolean registered;

    private EntitySelectorFilters() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        try {
            Class<?> options = Class.forName("net.minecraft.commands.arguments.selector.options.EntitySelectorOptions");

            Method register = null;
            // Takes the first declared register method with four parameters and a String first
            // parameter; its second parameter type is the modifier interface used below.
            for (Method method : options.getDeclaredMethods()) {
                if (method.getName().equals("register")
                        && method.getParameterCount() == 4
                        && method.getParameterTypes()[0] == String.class) {
                    register = method;
                    break;
                }
            }
            if (register == null) {
                return;
            }
            register.setAccessible(true);
            Class<?> modifierType = register.getParameterTypes()[1];
            // The registry calls this availability check with the parser; it always returns true,
            // so the options are offered in every selector.
            Predicate<Object> always = ignored -> true;
            register.invoke(null, "nebula", modifier(modifierType, EntitySelectorFilters::parseNebula),
                    always, Component.literal("Filter by Nebula membership"));
            register.invoke(null, "constellation", modifier(modifierType, EntitySelectorFilters::parseConstellation),
                    always, Component.literal("Filter Constellations or a rank"));
            register.invoke(null, "race", modifier(modifierType, EntitySelectorFilters::parseRace),
                    always, Component.literal("Filter by Tensura race ID"));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    // Implements the selector modifier interface with a dynamic proxy that forwards the parser to the action.
    private static Object modifier(Class<?> type, ParserAction action) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, arguments) -> {
            // Object methods are answered by the proxy itself, so toString, hashCode and equals
            // never reach the parse action.
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "toString" -> "JeremisEntitySelectorModifier";
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == (arguments == null ? null : arguments[0]);
                    default -> null;
                };
            }
            // Any other call with exactly one argument is treated as the modify call and gets the
            // parser; other calls do nothing and return null.
            if (arguments != null && arguments.length == 1) {
                action.apply(arguments[0]);
            }
            return null;
        });
    }

    /**
     * Syntax is nebula=<name, short tag or none> with an optional true or false after it; for
     * example, nebula=none false selects entities that belong to a Nebula.
     */
    private static void parseNebula(Object parser) throws ReflectiveOperationException {
        StringReader reader = reader(parser);
        boolean inverted = invert(parser);
        String wanted = reader.readUnquotedString();
        reader.skipWhitespace();
        boolean expected = readOptionalBoolean(reader);
        add(parser, entity -> {
            // Only server players can have a membership, so every other entity matches "none".
            Nebula member = entity instanceof ServerPlayer player ? NebulaManager.membership(player) : null;
            boolean match = wanted.equalsIgnoreCase("none")
                    ? member == null
                    : member != null && (member.name().equalsIgnoreCase(wanted)
                    || member.shortTag().equalsIgnoreCase(wanted));
            // Reads as (match == expected) != inverted. For example, a match with expected true
            // under ! gives (true == true) != true, which is false.
            return match == expected != inverted;
        });
    }

    private static void parseConstellation(Object parser) throws ReflectiveOperationException {
        StringReader reader = reader(parser);
        boolean inverted = invert(parser);
        String mode = reader.readUnquotedString();
        reader.skipWhitespace();
        String rank = "";
        // A rank value is read only when something other than a comma or closing bracket follows
        // "rank".
        if (mode.equalsIgnoreCase("rank") && reader.canRead() && reader.peek() != ',' && reader.peek() != ']') {
            rank = reader.readUnquotedString();
        }
        final String wantedRank = rank;
        add(parser, entity -> {
            int grade = constellationGrade(entity);
            boolean match;
            if (mode.equalsIgnoreCase("true")) {
                match = grade > 0;
            } else if (mode.equalsIgnoreCase("false")) {
                match = grade <= 0;
            } else if (mode.equalsIgnoreCase("rank")) {
                // A rank matches either the grade name or its number, so "narrative" and "2"
                // select the same entities.
                match = gradeName(entity).equalsIgnoreCase(wantedRank)
                        || Integer.toString(grade).equals(wantedRank);
            } else {
                // Any other mode is compared to the grade name, so constellation=none selects
                // grade 0.
                match = gradeName(entity).equalsIgnoreCase(mode);
            }
            return match != inverted;
        });
    }

    private static void parseRace(Object parser) throws ReflectiveOperationException {
        StringReader reader = reader(parser);
        boolean inverted = invert(parser);
        int start = reader.getCursor();
        while (reader.canRead() && (StringReader.isAllowedInUnquotedString(reader.peek()) || reader.peek() == ':')) reader.skip();
        String wanted = reader.getString().substring(start, reader.getCursor()).toLowerCase(java.util.Locale.ROOT);
        add(parser, entity -> {
            if (entity instanceof LivingEntity living) {
                String race = RaceAPI.getRaceFrom(living).getRace()
                        .map(value -> value.getRaceId().toString()).orElse("")
                        .toLowerCase(java.util.Locale.ROOT);
                // A bare path matches any namespace; for example, "human" matches "x:human".
                // Entities without a race give "", which matches only an empty value.
                boolean match = race.equals(wanted) || race.endsWith(":" + wanted);
                return match != inverted;
            }
            // Non-living entities never match, so they pass only when the option is inverted.
            return inverted;
        });
    }

    private static void add(Object parser, Predicate<Entity> predicate) throws ReflectiveOperationException {
        Method method = parser.getClass().getMethod("addPredicate", Predicate.class);
        method.invoke(parser, predicate);
    }

    private static StringReader reader(Object parser) throws ReflectiveOperationException {
        return (StringReader) parser.getClass().getMethod("getReader").invoke(parser);
    }

    private static boolean invert(Object parser) throws ReflectiveOperationException {
        return (Boolean) parser.getClass().getMethod("shouldInvertValue").invoke(parser);
    }

    private static boolean readOptionalBoolean(StringReader reader) {
        // With no value before a comma or closing bracket, the expectation defaults to true.
        if (!reader.canRead() || reader.peek() == ',' || reader.peek() == ']') {
            return true;
        }
        int start = reader.getCursor();
        String value = reader.readUnquotedString();
        if (value.equalsIgnoreCase("true")) {
            return true;
        }
        if (value.equalsIgnoreCase("false")) {
            return false;
        }
        // A word that is neither true nor false is put back by rewinding the cursor, and the
        // default true is used.
        reader.setCursor(start);
        return true;
    }

    /**
     * Players are graded through RegressorCommand, and manifestations by their constellation's
     * grade: Historical 1, Narrative 2, Myth 3, and 0 when the ID is not found. NPC incarnations
     * count as 1 and everything else as 0.
     */
    private static int constellationGrade(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            return RegressorCommand.constellationGrade(player);
        }
        if (entity instanceof ConstellationManifestationEntity manifestation) {
            return NpcConstellation.byIdOrName(manifestation.getConstellationId())
                    .map(value -> switch (value.grade()) {
                        case HISTORICAL -> 1;
                        case NARRATIVE -> 2;
                        case MYTH -> 3;
                    }).orElse(0);
        }
        return entity instanceof NpcIncarnationEntity ? 1 : 0;
    }

    private static String gradeName(Entity entity) {
        int grade = constellationGrade(entity);
        // Any grade of 3 or more is named mythical, and 0 or less is named none.
        return grade >= 3 ? "mythical" : grade == 2 ? "narrative" : grade == 1 ? "historical" : "none";
    }

    @FunctionalInterface
    private interface ParserAction {
        void apply(Object parser) throws ReflectiveOperationException;
    }
}
