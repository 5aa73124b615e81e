// Stand-in for Minecraft's LivingEntity (not served): health, damage and death, effects, attributes, equipment.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

public abstract class LivingEntity extends Entity {
    // Damage types that armour does not reduce (the game's bypasses_armor tag, as far as the stand-ins use it).
    private static final Set<String> BYPASSES_ARMOR = Set.of("magic", "genericKill", "onFire", "wither");
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final CombatTracker combatTracker = new CombatTracker(this);
    private float health;
    private float absorptionAmount;
    private float lastHurt;
    protected boolean dead;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.MAX_ABSORPTION).add(Attributes.SCALE).add(Attributes.JUMP_STRENGTH);
    }

    // --- attributes

    public AttributeMap getAttributes() { return attributes; }
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return getAttribute(attribute).getValue(); }
    public float getScale() { return (float) getAttributeValue(Attributes.SCALE); }
    @Override public float getBbWidth() { return super.getBbWidth() * getScale(); }
    @Override public float getBbHeight() { return super.getBbHeight() * getScale(); }

    // --- health

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.clamp(health, 0.0F, getMaxHealth()); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public float getAbsorptionAmount() { return absorptionAmount; }
    public void setAbsorptionAmount(float amount) { this.absorptionAmount = Math.clamp(amount, 0.0F, (float) getAttributeValue(Attributes.MAX_ABSORPTION)); }
    public boolean isDeadOrDying() { return health <= 0.0F; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0.0F; }
    public CombatTracker getCombatTracker() { return combatTracker; }

    public void heal(float amount) {
        LivingHealEvent event = NeoForge.EVENT_BUS.post(new LivingHealEvent(this, amount));
        if (!event.isCanceled() && event.getAmount() > 0.0F && health > 0.0F) setHealth(health + event.getAmount());
    }

    public void kill() { hurt(damageSources().genericKill(), Float.MAX_VALUE); }

    // --- damage and death

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // In the game, hurt also lets a raised shield block the hit, knocks the target back from
        // the attacker and records who hurt it; none of that happens here.
        if (isInvulnerableTo(source) || level().isClientSide() || isDeadOrDying()) return false;
        if (isFire(source) && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (event.isCanceled()) return false;
        amount = event.getAmount();
        if (amount <= 0.0F) return false;
        // After a hit the entity is briefly invulnerable: only a harder blow lands, and only the difference counts.
        if (invulnerableTime > 10 && !source.is(DamageTypes.GENERIC_KILL)) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
        } else {
            invulnerableTime = 20;
            actuallyHurt(source, amount);
        }
        lastHurt = amount;
        hurtMarked = true;
        // No totem of undying is checked before death here, as the game does.
        if (isDeadOrDying()) die(source);
        return true;
    }

    protected void actuallyHurt(DamageSource source, float amount) {
        float original = amount;
        // Armour items lose no durability here, and protection enchantments do not lower the
        // damage, unlike the game.
        if (!BYPASSES_ARMOR.contains(source.getMsgId())) {
            float armor = (float) getAttributeValue(Attributes.ARMOR), toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
            float effective = Math.clamp(armor - amount / (2.0F + toughness / 4.0F), armor * 0.2F, 20.0F);
            amount *= 1.0F - effective / 25.0F;
        }
        MobEffectInstance resistance = getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (resistance != null && !source.is(DamageTypes.GENERIC_KILL))
            amount = Math.max(amount * (25 - (resistance.getAmplifier() + 1) * 5) / 25.0F, 0.0F);
        float absorbed = Math.min(amount, absorptionAmount);
        setAbsorptionAmount(absorptionAmount - absorbed);
        amount -= absorbed;
        combatTracker.recordDamage(source, amount);
        if (amount > 0.0F) setHealth(health - amount);
        // Only the Post event is sent here; NeoForge also posts LivingDamageEvent.Pre first, and
        // its handlers can change the damage.
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, original, amount));
    }

    private static boolean isFire(DamageSource source) { return source.getMsgId().equals("onFire"); }

    /** Posts LivingDeathEvent; unless it is canceled the entity is dead (and removed, except players: they respawn). */
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
        // The entity is removed at once here, without drops or experience; the game keeps a dead
        // mob for its death animation, removes it after about 20 ticks and drops its loot.
        if (!(this instanceof Player)) remove(RemovalReason.KILLED);
    }

    public boolean canAttack(LivingEntity target) {
        return target.isAlive() && !target.isInvulnerable() && !target.isSpectator()
                && !(target instanceof Player player && player.getAbilities().invulnerable);
    }

    public void knockback(double strength, double x, double z) {
        // No LivingKnockBackEvent is posted here, so NeoForge handlers cannot change or cancel
        // knockback as they can in the game.
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        hurtMarked = true;
        Vec3 motion = getDeltaMovement(), push = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(motion.x / 2.0 - push.x, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y, motion.z / 2.0 - push.z);
    }

    // --- effects

    public boolean canBeAffected(MobEffectInstance effect) { return true; }

    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }

    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        MobEffectEvent.Applicable.Result result = NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(this, effect, source)).getResult();
        if (result == MobEffectEvent.Applicable.Result.DO_NOT_APPLY || result == MobEffectEvent.Applicable.Result.DEFAULT && !canBeAffected(effect)) return false;
        MobEffect kind = effect.getEffect().value();
        MobEffectInstance current = activeEffects.get(kind);
        if (current == null) {
            activeEffects.put(kind, effect);
            kind.addAttributeModifiers(attributes, effect.getAmplifier());
            kind.onEffectStarted(this, effect.getAmplifier());
            return true;
        }
        if (!current.update(effect)) return false;
        kind.removeAttributeModifiers(attributes);
        kind.addAttributeModifiers(attributes, current.getAmplifier());
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect.value()); }
    @Nullable public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect.value()); }
    public java.util.Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = activeEffects.remove(effect.value());
        if (removed != null) effect.value().removeAttributeModifiers(attributes);
        return removed != null;
    }

    public boolean removeAllEffects() {
        if (activeEffects.isEmpty()) return false;
        for (MobEffect kind : List.copyOf(activeEffects.keySet())) {
            activeEffects.remove(kind);
            kind.removeAttributeModifiers(attributes);
        }
        return true;
    }

    protected void tickEffects() {
        for (Map.Entry<MobEffect, MobEffectInstance> entry : List.copyOf(activeEffects.entrySet())) {
            if (activeEffects.get(entry.getKey()) != entry.getValue() || entry.getValue().tick(this)) continue;
            activeEffects.remove(entry.getKey());
            entry.getKey().removeAttributeModifiers(attributes);
        }
    }

    // --- equipment

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    // --- ticking

    @Override
    public void tick() {
        super.tick();
        if (!isRemoved() && !isDeadOrDying()) tickEffects();
        if (health > getMaxHealth()) setHealth(getMaxHealth());
        if (absorptionAmount > getAttributeValue(Attributes.MAX_ABSORPTION)) setAbsorptionAmount(absorptionAmount);
        if (!isRemoved()) aiStep();
    }

    /** Movement and AI run here in the game; the stand-in has neither, subclasses add their own behaviour. */
    public void aiStep() {}

    // --- saving

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
        tag.putFloat("AbsorptionAmount", absorptionAmount);
        tag.put("attributes", attributes.save());
        // NeoForge saves the libraries' data attachments with the entity: ManasCore's skills and race, Tensura's existence.
        SkillAPI.save(this, tag);
        RaceAPI.save(this, tag);
        TensuraStorages.save(this, tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        attributes.load(tag.getList("attributes", Tag.TAG_COMPOUND));
        if (tag.contains("Health")) setHealth(tag.getFloat("Health"));
        setAbsorptionAmount(tag.getFloat("AbsorptionAmount"));
        SkillAPI.load(this, tag);
        RaceAPI.load(this, tag);
        TensuraStorages.load(this, tag);
    }
}
