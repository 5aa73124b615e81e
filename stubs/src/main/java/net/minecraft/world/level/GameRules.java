// Stand-in for Minecraft's GameRules (not served): named boolean/integer rules, one set per server; mods register their own.
package net.minecraft.world.level;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public class GameRules {
    private static final Map<Key<?>, Type<?>> GAME_RULE_TYPES = new LinkedHashMap<>();

    public static final Key<BooleanValue> RULE_KEEPINVENTORY = register("keepInventory", Category.PLAYER, BooleanValue.create(false));
    public static final Key<BooleanValue> RULE_SHOWDEATHMESSAGES = register("showDeathMessages", Category.CHAT, BooleanValue.create(true));

    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    public GameRules() { GAME_RULE_TYPES.forEach((key, type) -> rules.put(key, type.createRule())); }

    public static <T extends Value<T>> Key<T> register(String name, Category category, Type<T> type) {
        Key<T> key = new Key<>(name);
        if (GAME_RULE_TYPES.put(key, type) != null) throw new IllegalStateException("Duplicate game rule registration for " + name);
        return key;
    }

    public static void visitGameRuleTypes(GameRuleTypeVisitor visitor) {
        GAME_RULE_TYPES.forEach((key, type) -> visit(visitor, key, type));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Value<T>> void visit(GameRuleTypeVisitor visitor, Key<?> key, Type<?> type) { visitor.visit((Key<T>) key, (Type<T>) type); }

    /** A rule registered after this set was made (a mod's rule) gets its default value on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        // Unlike the game, whose set holds only the rules registered before it was made and gives
        // null for a later one, this creates the missing value on demand.
        return (T) rules.computeIfAbsent(key, k -> GAME_RULE_TYPES.get(k).createRule());
    }

    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }
    public int getInt(Key<IntegerValue> key) { return getRule(key).get(); }

    public static final class Key<T extends Value<T>> {
        private final String id;

        Key(String id) { this.id = id; }

        public String getId() { return id; }
        @Override public String toString() { return id; }
        @Override public boolean equals(Object o) { return o instanceof Key<?> k && k.id.equals(id); }
        @Override public int hashCode() { return id.hashCode(); }
    }

    public static class Type<T extends Value<T>> {
        private final Supplier<com.mojang.brigadier.arguments.ArgumentType<?>> argument;
        private final Function<Type<T>, T> constructor;

        Type(Supplier<com.mojang.brigadier.arguments.ArgumentType<?>> argument, Function<Type<T>, T> constructor) {
            this.argument = argument;
            this.constructor = constructor;
        }

        public RequiredArgumentBuilder<CommandSourceStack, ?> createArgument(String name) { return Commands.argument(name, argument.get()); }
        public T createRule() { return constructor.apply(this); }
    }

    public abstract static class Value<T extends Value<T>> {
        public Value(Type<T> type) {}

        protected abstract void updateFromArgument(CommandContext<CommandSourceStack> context, String paramName);
        public abstract String serialize();
        public abstract int getCommandResult();

        /**
         * Only stores the parsed value, unlike the game, where setting a rule by command also runs
         * the rule's change callback on the server.
         */
        public void setFromArgument(CommandContext<CommandSourceStack> context, String paramName) { updateFromArgument(context, paramName); }
        @Override public String toString() { return serialize(); }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(Type<BooleanValue> type, boolean value) { super(type); this.value = value; }

        public static Type<BooleanValue> create(boolean defaultValue) { return new Type<>(BoolArgumentType::bool, type -> new BooleanValue(type, defaultValue)); }

        public boolean get() { return value; }

        @Override protected void updateFromArgument(CommandContext<CommandSourceStack> context, String paramName) { value = BoolArgumentType.getBool(context, paramName); }
        @Override public String serialize() { return Boolean.toString(value); }
        @Override public int getCommandResult() { return value ? 1 : 0; }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        public IntegerValue(Type<IntegerValue> type, int value) { super(type); this.value = value; }

        public static Type<IntegerValue> create(int defaultValue) { return new Type<>(IntegerArgumentType::integer, type -> new IntegerValue(type, defaultValue)); }

        public int get() { return value; }

        @Override protected void updateFromArgument(CommandContext<CommandSourceStack> context, String paramName) { value = IntegerArgumentType.getInteger(context, paramName); }
        @Override public String serialize() { return Integer.toString(value); }
        @Override public int getCommandResult() { return value; }
    }

    public interface GameRuleTypeVisitor {
        default <T extends Value<T>> void visit(Key<T> key, Type<T> type) {}
    }

    public enum Category { PLAYER, UPDATES, CHAT, SPAWNING, DROPS, MOBS, WORLD, MISC }
}
