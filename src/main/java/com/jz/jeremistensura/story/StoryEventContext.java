/*
 * Holds one Story event, with its type, player, involved entities, two numeric values, ids, grade
 * text, unique key, contributor, game time, and open-ended boolean flags and text values. Events
 * are built through Builder, which defaults value to 1.0 and grade and uniqueKey to "". The
 * builder takes the game time from the player's level when it is created, and time overrides it.
 * build stores copies of the flag and text maps, so each built context stays fixed even if the
 * builder keeps changing.
 */
package com.jz.jeremistensura.story;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Immutable Story event with its facts, flags and text values, built through {@link Builder}. */
public record StoryEventContext(StoryEventType type, ServerPlayer player, Entity source,
                                LivingEntity target, double value, double secondaryValue,
                                ResourceLocation resourceId, ResourceLocation relatedId,
                                String grade, String uniqueKey, UUID contributor, long gameTime,
                                Map<String, Boolean> flags, Map<String, String> values) {
    /**
     * An absent flag reads as false and absent text reads as "", so callers never handle null.
     */
    public boolean flag(String key) { return flags.getOrDefault(key, false); }
    public String text(String key) { return values.getOrDefault(key, ""); }

    public static Builder builder(StoryEventType type, ServerPlayer player) {
        return new Builder(type, player);
    }

    public static final class Builder {
        private final StoryEventType type;
        private final ServerPlayer player;
        private Entity source;
        private LivingEntity target;
        private double value = 1.0;
        private double secondaryValue;
        private ResourceLocation resourceId;
        private ResourceLocation relatedId;
        private String grade = "";
        private String uniqueKey = "";
        private UUID contributor;
        private long gameTime;
        private final Map<String, Boolean> flags = new LinkedHashMap<>();
        private final Map<String, String> values = new LinkedHashMap<>();

        private Builder(StoryEventType type, ServerPlayer player) {
            this.type = type;
            this.player = player;
            // Without a player the time starts at 0 unless time() is called.
            this.gameTime = player == null ? 0 : player.level().getGameTime();
        }

        public Builder source(Entity source) { this.source = source; return this; }
        public Builder target(LivingEntity target) { this.target = target; return this; }
        public Builder value(double value) { this.value = value; return this; }
        public Builder secondaryValue(double value) { this.secondaryValue = value; return this; }
        public Builder resource(ResourceLocation id) { this.resourceId = id; return this; }
        public Builder related(ResourceLocation id) { this.relatedId = id; return this; }
        public Builder grade(String grade) { this.grade = grade == null ? "" : grade; return this; }
        public Builder unique(String key) { this.uniqueKey = key == null ? "" : key; return this; }
        public Builder contributor(UUID contributor) { this.contributor = contributor; return this; }
        public Builder time(long gameTime) { this.gameTime = gameTime; return this; }
        /**
         * Setting the same key again overwrites the earlier value. A null key makes build fail,
         * because Map.copyOf rejects null keys.
         */
        public Builder flag(String key, boolean value) { flags.put(key, value); return this; }
        /**
         * Null text is stored as "", since Map.copyOf in build rejects null values.
         */
        public Builder text(String key, String value) { values.put(key, value == null ? "" : value); return this; }
        /**
         * Can be called repeatedly, and each call returns an independent snapshot.
         */
        public StoryEventContext build() {
            return new StoryEventContext(type, player, source, target, value, secondaryValue,
                    resourceId, relatedId, grade, uniqueKey, contributor, gameTime,
                    Map.copyOf(flags), Map.copyOf(values));
        }
    }
}
