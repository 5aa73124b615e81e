// Stand-in for Tensura's EnergyHelper (not served): an entity's maximum magicule and aura (its attributes) and maximum EP (their sum).
package io.github.manasmods.tensura.util;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;

public final class EnergyHelper {
    private EnergyHelper() {}

    public static double getMaxMagicule(LivingEntity entity) { return entity.getAttributeValue(TensuraAttributes.MAX_MAGICULE); }
    public static double getMaxAura(LivingEntity entity) { return entity.getAttributeValue(TensuraAttributes.MAX_AURA); }
    public static double getMaxEP(LivingEntity entity) { return getMaxMagicule(entity) + getMaxAura(entity); }

    public static double getBaseMaxMagicule(LivingEntity entity) { return entity.getAttribute(TensuraAttributes.MAX_MAGICULE).getBaseValue(); }
    public static double getBaseMaxAura(LivingEntity entity) { return entity.getAttribute(TensuraAttributes.MAX_AURA).getBaseValue(); }
    public static double getBaseMaxEP(LivingEntity entity) { return getBaseMaxMagicule(entity) + getBaseMaxAura(entity); }

    /** Sets the base maximum; the current magicule is cut down to the new maximum. */
    public static void setMaxMagicule(LivingEntity entity, double value) {
        setBase(entity, TensuraAttributes.MAX_MAGICULE, value);
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setMagicule(Math.min(existence.getMagicule(), getMaxMagicule(entity)));
    }

    /** Sets the base maximum; the current aura is cut down to the new maximum. */
    public static void setMaxAura(LivingEntity entity, double value) {
        setBase(entity, TensuraAttributes.MAX_AURA, value);
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setAura(Math.min(existence.getAura(), getMaxAura(entity)));
    }

    /** Sets the base maximum EP by scaling the base maximum magicule and aura together (half each when both are 0); the EP moves by as much. */
    public static void setBaseMaxEP(LivingEntity entity, double value) {
        double magicule = getBaseMaxMagicule(entity), aura = getBaseMaxAura(entity), total = magicule + aura, target = Math.max(0.0D, value);
        setMaxMagicule(entity, total <= 0.0D ? target / 2 : magicule * target / total);
        setMaxAura(entity, total <= 0.0D ? target / 2 : aura * target / total);
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setEP(existence.getEP() + target - total);
    }

    public static void increaseMaxEP(LivingEntity entity, double amount) { setBaseMaxEP(entity, getBaseMaxEP(entity) + amount); }
    public static void multiplyMaxEP(LivingEntity entity, double factor) { setBaseMaxEP(entity, getBaseMaxEP(entity) * factor); }

    private static void setBase(LivingEntity entity, Holder<Attribute> attribute, double value) { entity.getAttribute(attribute).setBaseValue(Math.max(0.0D, value)); }
}
