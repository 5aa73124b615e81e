// Stand-in for ManasCore's ManasSkillInstance (not served): one learned skill with its tag, mastery, per-mode cooldowns (seconds), toggle and removal time.
package io.github.manasmods.manascore.skill.api;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class ManasSkillInstance {
    private final ManasSkill skill;
    @Nullable private CompoundTag tag;
    private double mastery;
    private final List<Integer> cooldowns = new ArrayList<>();
    private boolean toggled;
    private int removeTime = -1;
    private boolean subInstance;

    public ManasSkillInstance(ManasSkill skill) { this.skill = skill; }

    public ManasSkill getSkill() { return skill; }
    @Nullable public ResourceLocation getSkillId() { return skill.getRegistryName(); }
    public MutableComponent getDisplayName() { return skill.getName(); }

    @Nullable public CompoundTag getTag() { return tag; }
    public CompoundTag getOrCreateTag() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    /** Marks the instance changed (the game syncs it to the client; the stand-in has no client copy to update). */
    public void markDirty() {}

    public double getMastery() { return mastery; }
    public void setMastery(double mastery) { this.mastery = mastery; }
    public int getMaxMastery() { return skill.getMaxMastery(); }
    public boolean isMastered(LivingEntity entity) { return mastery >= getMaxMastery(); }

    public void addMasteryPoint(LivingEntity entity) { addMasteryPoint(entity, 1.0D); }

    public void addMasteryPoint(LivingEntity entity, double points) {
        if (isMastered(entity)) return;
        setMastery(Math.min(getMaxMastery(), mastery + points));
    }

    // Cooldowns in seconds, one per mode; the storage counts them down once a second.
    public List<Integer> getCooldownList() { sizeCooldowns(0); return List.copyOf(cooldowns); }
    public void setCoolDownList(List<Integer> list) { cooldowns.clear(); cooldowns.addAll(list); }
    public int getCoolDown(int mode) { return onCoolDown(mode) ? cooldowns.get(mode) : 0; }
    public void setCoolDown(int cooldown, int mode) { sizeCooldowns(mode); cooldowns.set(mode, Math.max(0, cooldown)); }
    public void setCoolDowns(int cooldown) { sizeCooldowns(0); cooldowns.replaceAll(ignored -> Math.max(0, cooldown)); }
    public boolean onCoolDown(int mode) { return mode >= 0 && mode < cooldowns.size() && cooldowns.get(mode) > 0; }

    private void sizeCooldowns(int mode) {
        int size = Math.max(mode + 1, skill.getModes(this));
        while (cooldowns.size() < size) cooldowns.add(0);
    }

    public boolean isToggled() { return toggled; }
    public void setToggled(boolean toggled) { this.toggled = toggled; }
    public void onToggleOn(LivingEntity entity) { skill.onToggleOn(this, entity); }
    public void onToggleOff(LivingEntity entity) { skill.onToggleOff(this, entity); }

    /** Ticks until the storage removes this skill again; -1 = permanent. */
    public void setRemoveTime(int removeTime) { this.removeTime = removeTime; }
    public int getRemoveTime() { return removeTime; }
    public boolean isTemporarySkill() { return removeTime >= 0; }
    public boolean isSubInstance() { return subInstance; }

    public ManasSkillInstance copy() {
        ManasSkillInstance copy = skill.createDefaultInstance();
        copy.load(toNBT());
        return copy;
    }

    public CompoundTag toNBT() {
        CompoundTag nbt = new CompoundTag();
        ResourceLocation id = getSkillId();
        nbt.putString("skill", id == null ? "" : id.toString());
        if (tag != null) nbt.put("tag", tag.copy());
        nbt.putDouble("Mastery", mastery);
        nbt.putLongArray("CoolDowns", cooldowns.stream().mapToLong(Integer::longValue).toArray());
        nbt.putBoolean("Toggled", toggled);
        nbt.putInt("RemoveTime", removeTime);
        nbt.putBoolean("SubInstance", subInstance);
        return nbt;
    }

    /** A fresh instance of the skill named in the tag, or null when that skill is not registered. */
    @Nullable
    public static ManasSkillInstance fromNBT(CompoundTag nbt) {
        ResourceLocation id = ResourceLocation.tryParse(nbt.getString("skill"));
        ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        if (skill == null) return null;
        ManasSkillInstance instance = skill.createDefaultInstance();
        instance.load(nbt);
        return instance;
    }

    private void load(CompoundTag nbt) {
        tag = nbt.contains("tag") ? nbt.getCompound("tag").copy() : null;
        mastery = nbt.getDouble("Mastery");
        cooldowns.clear();
        for (long cooldown : nbt.getLongArray("CoolDowns")) cooldowns.add((int) cooldown);
        toggled = nbt.getBoolean("Toggled");
        removeTime = nbt.contains("RemoveTime") ? nbt.getInt("RemoveTime") : -1;
        subInstance = nbt.getBoolean("SubInstance");
    }
}
