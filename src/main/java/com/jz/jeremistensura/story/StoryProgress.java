/*
 * Read-only snapshot of one player's progress on one story, built by from out of PlayerStoryData
 * and the story's definition and written out by save as an NBT compound. No method changes it
 * after creation.
 */
package com.jz.jeremistensura.story;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public final class StoryProgress {
    private int progress;
    private int requiredProgress;
    private boolean discovered;
    private boolean completed;
    private boolean claimed;
    private long completionTime;
    private UUID witnessedPlayer;
    private ResourceLocation relatedEntity;
    private ResourceLocation relatedScenario;
    /**
     * Both maps are keyed by objective key in the definition's order.
     */
    private final Map<String, Integer> objectiveProgress = new LinkedHashMap<>();
    private final Map<String, Boolean> objectiveCompleted = new LinkedHashMap<>();

    public int progress() { return progress; }
    public int requiredProgress() { return requiredProgress; }
    public boolean discovered() { return discovered; }
    public boolean completed() { return completed; }
    public boolean claimed() { return claimed; }
    public long completionTime() { return completionTime; }
    public UUID witnessedPlayer() { return witnessedPlayer; }
    public ResourceLocation relatedEntity() { return relatedEntity; }
    public ResourceLocation relatedScenario() { return relatedScenario; }
    /**
     * Returned maps are unmodifiable copies and, unlike the internal maps, do not keep objective
     * order.
     */
    public Map<String, Integer> objectiveProgress() { return Map.copyOf(objectiveProgress); }
    public Map<String, Boolean> objectiveCompleted() { return Map.copyOf(objectiveCompleted); }

    static StoryProgress from(PlayerStoryData data, StoryDefinition definition) {
        StoryProgress result = new StoryProgress();
        result.discovered = data.isDiscovered(definition.id());
        result.completed = data.isCompleted(definition.id());
        // Claimed is taken to equal completed.
        result.claimed = result.completed;
        result.completionTime = data.completionTime(definition.id());
        result.witnessedPlayer = data.witnessedPlayer(definition.id());
        result.relatedEntity = data.relatedEntity(definition.id());
        result.relatedScenario = data.relatedScenario(definition.id());
        // Each stored value counts only up to its objective's amount: amounts 5 and 3 with values
        // 7 and 1 give progress 5 + 1 = 6 of 8, and only the first objective is marked complete.
        for (StoryObjective objective : definition.objectives()) {
            int value = data.objectiveProgress(definition.id(), objective.key());
            result.objectiveProgress.put(objective.key(), value);
            result.objectiveCompleted.put(objective.key(), value >= objective.amount());
            result.progress += Math.min(objective.amount(), value);
            result.requiredProgress += objective.amount();
        }
        return result;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Progress", progress);
        tag.putInt("RequiredProgress", requiredProgress);
        tag.putBoolean("Discovered", discovered);
        tag.putBoolean("Completed", completed);
        tag.putBoolean("Claimed", claimed);
        tag.putLong("CompletionTime", completionTime);
        // Null optional fields are left out, so their keys are absent from the tag.
        if (witnessedPlayer != null) tag.putUUID("WitnessedPlayer", witnessedPlayer);
        if (relatedEntity != null) tag.putString("RelatedEntity", relatedEntity.toString());
        if (relatedScenario != null) tag.putString("RelatedScenario", relatedScenario.toString());
        CompoundTag objectives = new CompoundTag();
        // Objective maps are written as nested compounds keyed by objective key.
        objectiveProgress.forEach(objectives::putInt);
        tag.put("ObjectiveProgress", objectives);
        CompoundTag completedObjectives = new CompoundTag();
        objectiveCompleted.forEach(completedObjectives::putBoolean);
        tag.put("ObjectiveCompleted", completedObjectives);
        return tag;
    }
}
