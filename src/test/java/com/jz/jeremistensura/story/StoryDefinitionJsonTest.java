package com.jz.jeremistensura.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

class StoryDefinitionJsonTest {
    @Test
    void effectAndObjectiveReadFromJsonAndMalformedOnesRefused() {
        JsonObject effect = JsonParser.parseString("{\"type\":\"damage_multiplier\",\"value\":0.4,\"stacking\":\"highest_only\"}").getAsJsonObject();
        StoryEffectDefinition definition = new StoryEffectDefinition(effect.get("type").getAsString(),
                StoryEffectDefinition.Stacking.parse(effect.get("stacking").getAsString()), effect);
        assertTrue(StoryEffectRegistry.isKnown(definition.type()));
        assertEquals(StoryEffectDefinition.Stacking.HIGHEST_ONLY, definition.stacking());
        assertEquals(0.4, definition.value(0.0));
        assertEquals(0.30, StoryEffectRegistry.cap(definition.type(), 1.0));
        assertEquals(StoryEffectDefinition.Stacking.ADDITIVE, StoryEffectDefinition.Stacking.parse(" "));
        assertThrows(IllegalArgumentException.class, () -> StoryEffectDefinition.Stacking.parse("sometimes"));
        assertEquals(1.5, new StoryEffectDefinition("life_steal", null, JsonParser.parseString("{\"value\":\"x\"}").getAsJsonObject()).value(1.5));

        StoryObjective objective = new StoryObjective("", "Kill_Entities", 0, false, null);
        assertEquals("kill_entities", objective.type());
        assertTrue(StoryObjectiveRegistry.isKnown(objective.type()));
        assertEquals("Kill_Entities", objective.key());
        assertEquals(1, objective.amount());
        assertTrue(objective.config().isEmpty());
    }
}
