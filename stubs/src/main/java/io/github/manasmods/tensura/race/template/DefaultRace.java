// Stand-in for Tensura's DefaultRace (not served): a Tensura race template: default stats, magicule/aura ranges, intrinsic skills and evolutions.
package io.github.manasmods.tensura.race.template;

import com.mojang.datafixers.util.Pair;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Gives races a default setup from their config. When a race is set, each positive config stat
 * replaces the matching attribute's base value. Maximum magicule and maximum aura are each drawn
 * uniformly from their config range. The existence is then refilled to those maxima, and health is
 * restored. Intrinsic skills missing from the entity's storage are learned as fresh default
 * instances, while evolution requirements and progress are empty by default.
 */
public abstract class DefaultRace extends ManasRace {
    public enum Difficulty { EASY, INTERMEDIATE, HARD }

    protected DefaultRace(Difficulty difficulty) {}

    public abstract RaceConfig.Default getDefaultConfig();

    public Pair<Double, Double> getBaseAuraRange() { return Pair.of(getDefaultConfig().getMinAura(), getDefaultConfig().getMaxAura()); }
    public Pair<Double, Double> getBaseMagiculeRange() { return Pair.of(getDefaultConfig().getMinMagicule(), getDefaultConfig().getMaxMagicule()); }

    public ResourceLocation getRaceIcon() {
        ResourceLocation id = getRegistryName();
        return id == null ? null : ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "icons/races/" + id.getPath());
    }

    public MutableComponent getRaceDescription() {
        ResourceLocation id = getRegistryName();
        return Component.translatable(id == null ? "manascore.race.unknown.description" : id.getNamespace() + ".race." + id.getPath() + ".description");
    }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) { return List.of(); }
    public List<TensuraSkill> getIntrinsicLearnable(ManasRaceInstance instance, LivingEntity entity) { return List.of(); }

    /** Learns every intrinsic skill the entity lacks. */
    public void learnIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        for (ManasSkill skill : getIntrinsicSkills(instance, entity)) {
            if (storage.getSkill(skill).isEmpty()) storage.learnSkill(skill.createDefaultInstance());
        }
    }

    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance instance, LivingEntity entity) { return Map.of(); }
    public float getEvolutionProgress(ManasRaceInstance instance, LivingEntity entity, ManasRace evolution) { return 0.0F; }

    /** On top of the race's modifiers: the config's stats become base values, magicule and aura are rolled in their ranges, and the existence is filled. */
    @Override
    public void onRaceSet(ManasRaceInstance instance, LivingEntity entity) {
        super.onRaceSet(instance, entity);
        RaceConfig.Default config = getDefaultConfig();
        setBase(entity, Attributes.MAX_HEALTH, config.getMaxHealth());
        setBase(entity, TensuraAttributes.MAX_SPIRITUAL_HEALTH, config.getMaxSpiritualHealth());
        setBase(entity, Attributes.ATTACK_DAMAGE, config.getAttack());
        setBase(entity, Attributes.ATTACK_SPEED, config.getAttackSpeed());
        setBase(entity, Attributes.KNOCKBACK_RESISTANCE, config.getKnockbackResistance());
        setBase(entity, Attributes.MOVEMENT_SPEED, config.getMovementSpeed());
        EnergyHelper.setMaxMagicule(entity, roll(entity, getBaseMagiculeRange()));
        EnergyHelper.setMaxAura(entity, roll(entity, getBaseAuraRange()));
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setMagicule(EnergyHelper.getMaxMagicule(entity));
        existence.setAura(EnergyHelper.getMaxAura(entity));
        existence.setEP(EnergyHelper.getMaxEP(entity));
        existence.setSpiritualHealth(entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
        existence.markDirty();
        entity.setHealth(entity.getMaxHealth());
    }

    private static double roll(LivingEntity entity, Pair<Double, Double> range) {
        return range.getFirst() + entity.getRandom().nextDouble() * (range.getSecond() - range.getFirst());
    }

    private static void setBase(LivingEntity entity, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null && value > 0.0D) instance.setBaseValue(value);
    }
}
