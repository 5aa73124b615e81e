// Stand-in for ManasCore's SkillStorage (not served): one living entity's learned skills; fires the skill events and calls the skills' hooks (keys, toggles, ticks, damage, effects).
package io.github.manasmods.manascore.skill.impl;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.api.Skills;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public class SkillStorage implements Skills {
    private static final class Held {
        final ManasSkillInstance instance;
        final int mode;
        int ticks;
        boolean holding = true;

        Held(ManasSkillInstance instance, int mode) { this.instance = instance; this.mode = mode; }
    }

    private LivingEntity owner;
    private final Map<ResourceLocation, ManasSkillInstance> skills = new LinkedHashMap<>();
    private final List<Held> held = new ArrayList<>();

    public SkillStorage(LivingEntity owner) { this.owner = owner; }

    /** Stand-in internal: the storage moves to the entity that replaces its owner (player respawn). */
    public void setOwner(LivingEntity owner) { this.owner = owner; }

    public Collection<ManasSkillInstance> getLearnedSkills() { return List.copyOf(skills.values()); }
    public Optional<ManasSkillInstance> getSkill(ResourceLocation skillId) { return Optional.ofNullable(skills.get(skillId)); }
    public Optional<ManasSkillInstance> getSkill(ManasSkill skill) { ResourceLocation id = skill.getRegistryName(); return id == null ? Optional.empty() : getSkill(id); }

    public boolean learnSkill(ManasSkillInstance instance) { return learnSkill(instance, null); }

    /** Learns the instance unless the skill is known already or UNLOCK_SKILL refuses; the (possibly changed) message goes to the learner. */
    public boolean learnSkill(ManasSkillInstance instance, @Nullable MutableComponent message) {
        ResourceLocation id = instance.getSkillId();
        if (id == null || skills.containsKey(id)) return false;
        Changeable<MutableComponent> notice = Changeable.of(message);
        if (SkillEvents.UNLOCK_SKILL.invoker().change(instance, owner, notice).isFalse()) return false;
        skills.put(id, instance);
        instance.getSkill().onLearnSkill(instance, owner);
        if (notice.isPresent()) owner.sendSystemMessage(notice.get());
        return true;
    }

    public void forgetSkill(ResourceLocation skillId) { forgetSkill(skillId, null); }

    /** Forgets the skill unless REMOVE_SKILL refuses; the (possibly changed) message goes to the owner. */
    public void forgetSkill(ResourceLocation skillId, @Nullable MutableComponent message) {
        ManasSkillInstance instance = skills.get(skillId);
        if (instance != null) removeSkill(instance, message);
    }

    private boolean removeSkill(ManasSkillInstance instance, @Nullable MutableComponent message) {
        Changeable<MutableComponent> notice = Changeable.of(message);
        if (SkillEvents.REMOVE_SKILL.invoker().change(instance, owner, notice).isFalse()) return false;
        held.removeIf(h -> {
            if (h.instance == instance) instance.getSkill().removeAttributeModifiers(instance, owner);
            return h.instance == instance;
        });
        skills.remove(instance.getSkillId());
        instance.getSkill().onForgetSkill(instance, owner);
        if (notice.isPresent()) owner.sendSystemMessage(notice.get());
        return true;
    }

    /** Each learned skill's instance with its data. */
    public ListTag save() {
        ListTag list = new ListTag();
        for (ManasSkillInstance instance : skills.values()) list.add(instance.toNBT());
        return list;
    }

    /** The saved skills become the learned ones (no learn events: they were learned before); unregistered skills are dropped. */
    public void load(ListTag list) {
        skills.clear();
        for (Tag saved : list) {
            ManasSkillInstance instance = ManasSkillInstance.fromNBT((CompoundTag) saved);
            if (instance != null) skills.put(instance.getSkillId(), instance);
        }
    }

    /** Marks the storage changed (the game syncs it to the client; the stand-in has no client copy to update). */
    public void markDirty() {}

    // ---- Stand-in internal: what the skill keys do (the launcher's `skill <id> [mode]`, `release`, `toggle <id>`).

    /** Presses the skill's key in a mode: cooldown, ACTIVATE_SKILL and the cost decide; then onPressed, and the key stays held until released. */
    public boolean pressSkill(ResourceLocation skillId, int mode) {
        ManasSkillInstance instance = skills.get(skillId);
        if (instance == null || mode < 0 || mode >= instance.getSkill().getModes(instance) || instance.onCoolDown(mode)) return false;
        Changeable<ManasSkillInstance> selected = Changeable.of(instance);
        if (SkillEvents.ACTIVATE_SKILL.invoker().activateSkill(selected, owner, 0, mode).isFalse() || selected.isEmpty()) return false;
        instance = selected.get();
        ManasSkill skill = instance.getSkill();
        if (!skill.payActivationCost(instance, owner, mode)) return false;
        releaseSkill(instance);
        skill.addHeldAttributeModifiers(instance, owner);
        skill.onPressed(instance, owner, 0, mode);
        held.add(new Held(instance, mode));
        return true;
    }

    /** Releases every held skill key: onRelease with the ticks it was held. */
    public void releaseSkills() { for (Held h : List.copyOf(held)) release(h); }

    private void releaseSkill(ManasSkillInstance instance) { for (Held h : List.copyOf(held)) if (h.instance == instance) release(h); }

    private void release(Held h) {
        held.remove(h);
        h.instance.getSkill().removeAttributeModifiers(h.instance, owner);
        h.instance.getSkill().onRelease(h.instance, owner, h.ticks, h.mode, 0);
    }

    /** Toggles the skill if it can be toggled and TOGGLE_SKILL allows it; then onToggleOn/onToggleOff. */
    public boolean toggleSkill(ResourceLocation skillId) {
        ManasSkillInstance instance = skills.get(skillId);
        if (instance == null || !instance.getSkill().canBeToggled(instance, owner)) return false;
        Changeable<ManasSkillInstance> selected = Changeable.of(instance);
        if (SkillEvents.TOGGLE_SKILL.invoker().toggleSkill(selected, owner).isFalse() || selected.isEmpty()) return false;
        instance = selected.get();
        instance.setToggled(!instance.isToggled());
        if (instance.isToggled()) instance.onToggleOn(owner);
        else instance.onToggleOff(owner);
        return true;
    }

    // ---- The game's side: ticking, damage, effects, respawn.

    /** Each server tick of the owner: removal timers, cooldowns (once a second), SKILL_PRE_TICK + onTick, held keys. */
    private void tick() {
        boolean second = owner.tickCount % 20 == 0;
        for (ManasSkillInstance instance : getLearnedSkills()) {
            if (instance.isTemporarySkill()) {
                instance.setRemoveTime(instance.getRemoveTime() - 1);
                if (instance.getRemoveTime() <= 0 && removeSkill(instance, null)) continue;
            }
            if (second) tickCooldowns(instance);
            ManasSkill skill = instance.getSkill();
            if (skill.canTick(instance, owner) && !SkillEvents.SKILL_PRE_TICK.invoker().tick(instance, owner).isFalse()) skill.onTick(instance, owner);
        }
        for (Held h : List.copyOf(held)) {
            h.ticks++;
            ManasSkill skill = h.instance.getSkill();
            if (h.holding) h.holding = skill.onHeld(h.instance, owner, h.ticks, h.mode);
            if (h.ticks >= skill.getMaxHeldTime(h.instance, owner) && held.contains(h)) release(h);
        }
    }

    private void tickCooldowns(ManasSkillInstance instance) {
        List<Integer> cooldowns = instance.getCooldownList();
        for (int mode = 0; mode < cooldowns.size(); mode++) {
            int current = cooldowns.get(mode);
            if (current <= 0) continue;
            Changeable<Integer> next = Changeable.of(current - 1);
            if (SkillEvents.SKILL_UPDATE_COOLDOWN.invoker().updateCooldown(instance, owner, mode, current, next).isFalse()) continue;
            instance.setCoolDown(next.isEmpty() ? 0 : next.get(), mode);
        }
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;
        DamageSource source = event.getSource();
        Changeable<Float> amount = Changeable.of(event.getAmount());
        boolean allowed = true;
        if (source.getEntity() instanceof LivingEntity attacker && SkillAPI.existing(attacker) != null) {
            for (ManasSkillInstance instance : SkillAPI.existing(attacker).getLearnedSkills()) {
                if (!(allowed = instance.getSkill().onDamageEntity(instance, attacker, victim, source, amount))) break;
            }
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(victim);
        if (allowed) for (ManasSkillInstance instance : storage.getLearnedSkills()) {
            if (!(allowed = instance.getSkill().onTakenDamage(instance, victim, source, amount))) break;
        }
        if (allowed) allowed = !SkillEvents.SKILL_DAMAGE_POST_CALCULATION.invoker().calculate(storage, victim, source, amount).isFalse();
        if (!allowed || amount.isEmpty()) event.setCanceled(true);
        else event.setAmount(amount.get());
    }

    private static boolean replacingEffect;

    /** The skills may block the effect or change it (a changed effect is added in its place, without asking the skills again). */
    private static void onEffectApplicable(MobEffectEvent.Applicable event) {
        SkillStorage storage = SkillAPI.existing(event.getEntity());
        if (storage == null || replacingEffect || event.getEntity().level().isClientSide()) return;
        Changeable<MobEffectInstance> effect = Changeable.of(event.getEffectInstance());
        for (ManasSkillInstance instance : storage.getLearnedSkills()) {
            if (!instance.getSkill().onEffectAdded(instance, event.getEntity(), event.getEffectSource(), effect) || effect.isEmpty()) {
                event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
                return;
            }
        }
        if (effect.get() == event.getEffectInstance()) return;
        event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        replacingEffect = true;
        try { event.getEntity().addEffect(effect.get(), event.getEffectSource()); } finally { replacingEffect = false; }
    }

    /** Stand-in internal: hooks the storage into NeoForge's game bus (done once, when SkillAPI loads). */
    public static void registerListeners() {
        NeoForge.EVENT_BUS.addListener(EntityTickEvent.Post.class, event -> {
            if (!(event.getEntity() instanceof LivingEntity living) || living.level().isClientSide()) return;
            SkillStorage storage = SkillAPI.existing(living);
            if (storage != null) storage.tick();
        });
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, SkillStorage::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(MobEffectEvent.Applicable.class, SkillStorage::onEffectApplicable);
        NeoForge.EVENT_BUS.addListener(PlayerEvent.Clone.class, event -> SkillAPI.transfer(event.getOriginal(), event.getEntity()));
    }
}
