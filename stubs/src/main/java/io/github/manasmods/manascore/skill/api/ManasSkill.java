// Stand-in for ManasCore's ManasSkill (not served): a registered skill; the hooks its storage calls on key press/hold/release, toggle, tick, learn, forget, damage and effects.
package io.github.manasmods.manascore.skill.api;

import io.github.manasmods.manascore.network.api.util.Changeable;
import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class ManasSkill {
    private record HeldModifier(Holder<Attribute> attribute, AttributeModifier modifier) {}

    private final List<HeldModifier> heldModifiers = new ArrayList<>();

    public ManasSkillInstance createDefaultInstance() { return new ManasSkillInstance(this); }

    @Nullable
    public ResourceLocation getRegistryName() { return BuiltInRegistries.registry(SkillAPI.getSkillRegistryKey()).getKey(this); }

    public MutableComponent getName() {
        ResourceLocation id = getRegistryName();
        return Component.translatable(id == null ? "manascore.skill.unknown" : id.getNamespace() + ".skill." + id.getPath().replace('/', '.'));
    }

    public ResourceLocation getSkillIcon() {
        ResourceLocation id = getRegistryName();
        return id == null ? null : ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/skill/" + id.getPath() + ".png");
    }

    // Modes: the storage passes the pressed mode to the hooks; nextMode is asked when the player switches.
    public int getModes(ManasSkillInstance instance) { return 1; }
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) { return Math.floorMod(currentMode + (reverse ? -1 : 1), getModes(instance)); }
    public String getModeId(ManasSkillInstance instance, int mode) { ResourceLocation id = getRegistryName(); return id == null ? "default" : id.getPath(); }

    public int getMaxMastery() { return 100; }
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) { return 72000; }
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return false; }
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return false; }

    /** Stand-in internal: the last gate before onPressed (Tensura's skills pay their magicule cost here). */
    public boolean payActivationCost(ManasSkillInstance instance, LivingEntity entity, int mode) { return true; }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {}
    /** Called every tick while the key stays down; false stops the holding (onRelease still follows on release). */
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) { return false; }
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, int keyNumber) {}
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {}
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {}
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {}
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {}
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {}

    /** The owner is about to take damage; false cancels it. */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) { return true; }
    /** The owner is about to damage the target; false cancels it. */
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target, DamageSource source, Changeable<Float> amount) { return true; }
    /** An effect is about to be added to the owner; false (or an emptied value) blocks it. */
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, @Nullable Entity source, Changeable<MobEffectInstance> effect) { return true; }

    /** A modifier that applies while the skill's key is held. */
    public void addHeldAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        heldModifiers.add(new HeldModifier(attribute, new AttributeModifier(id, amount, operation)));
    }

    public void addHeldAttributeModifiers(ManasSkillInstance instance, LivingEntity entity) {
        for (HeldModifier held : heldModifiers) {
            AttributeInstance attribute = entity.getAttribute(held.attribute());
            if (attribute == null) continue;
            attribute.removeModifier(held.modifier().id());
            attribute.addTransientModifier(held.modifier());
        }
    }

    public void removeAttributeModifiers(ManasSkillInstance instance, LivingEntity entity) {
        for (HeldModifier held : heldModifiers) {
            AttributeInstance attribute = entity.getAttribute(held.attribute());
            if (attribute != null) attribute.removeModifier(held.modifier().id());
        }
    }
}
