// Stand-in for Tensura's existence storage (not served): the values behind IExistence; starts full (magicule, aura, spiritual health at their maxima, EP at their sum).
package io.github.manasmods.tensura.storage.ep;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;

/**
 * Holds an entity's existence values, starting with magicule and aura at their maxima, EP at their
 * sum and spiritual health at its maximum. Setters for magicule, aura, EP and spiritual health
 * clamp at zero from below. Regeneration adds 1% of each maximum, scaled by the regeneration
 * attribute for magicule and aura, and caps the result at the maximum. Gained EP raises the
 * maximum EP and adds to the gained total.
 */
public class Existence implements IExistence {
    private double magicule, aura, ep, spiritualHealth, gainedEP;
    private Alignment alignment = Alignment.DEFAULT, originalAlignment = Alignment.DEFAULT;
    private boolean spiritualForm, demonLordSeed, trueDemonLord, skippingEPDrop;

    public Existence(LivingEntity entity) {
        magicule = EnergyHelper.getMaxMagicule(entity);
        aura = EnergyHelper.getMaxAura(entity);
        ep = magicule + aura;
        spiritualHealth = entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
    }

    @Override public double getMagicule() { return magicule; }
    @Override public void setMagicule(double magicule) { this.magicule = Math.max(0.0D, magicule); }
    @Override public double getAura() { return aura; }
    @Override public void setAura(double aura) { this.aura = Math.max(0.0D, aura); }
    @Override public double getEP() { return ep; }
    @Override public void setEP(double ep) { this.ep = Math.max(0.0D, ep); }

    @Override public double getGainedEP() { return gainedEP; }
    @Override public double getSpiritualHealth() { return spiritualHealth; }
    @Override public void setSpiritualHealth(double spiritualHealth) { this.spiritualHealth = Math.max(0.0D, spiritualHealth); }
    @Override public Alignment getAlignment() { return alignment; }
    @Override public void setAlignment(Alignment alignment) { this.alignment = alignment; }
    @Override public Alignment getOriginalAlignment() { return originalAlignment; }
    @Override public void setOriginalAlignment(Alignment alignment) { this.originalAlignment = alignment; }
    @Override public boolean isSpiritualForm() { return spiritualForm; }
    @Override public void setSpiritualForm(boolean spiritualForm) { this.spiritualForm = spiritualForm; }
    @Override public void setSkippingEPDrop(boolean skipping) { this.skippingEPDrop = skipping; }
    /** Stand-in internal: whether a killer gains no EP from this entity. */
    public boolean isSkippingEPDrop() { return skippingEPDrop; }
    @Override public boolean isDemonLordSeed() { return demonLordSeed; }
    @Override public void setDemonLordSeed(boolean seed) { this.demonLordSeed = seed; }
    @Override public boolean isTrueDemonLord() { return trueDemonLord; }
    @Override public void setTrueDemonLord(boolean trueDemonLord) { this.trueDemonLord = trueDemonLord; }
    private boolean trueHero;
    @Override public boolean isTrueHero() { return trueHero; }
    @Override public void setTrueHero(boolean trueHero) { this.trueHero = trueHero; }
    @Override public void setSpawnType(MobSpawnType spawnType) {}
    @Override public void markDirty() {}

    /** Stand-in internal (a kill): the EP gained raises the maximum EP (and the EP) and counts as gained. */
    public void gainEP(LivingEntity entity, double amount) {
        EnergyHelper.increaseMaxEP(entity, amount);
        gainedEP += amount;
    }

    /** Stand-in internal: once a second, magicule and aura regain 1% of their maxima (times the regeneration attributes), spiritual health 1%. */
    public void regenerate(LivingEntity entity) {
        magicule = regain(magicule, EnergyHelper.getMaxMagicule(entity), entity.getAttributeValue(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER));
        aura = regain(aura, EnergyHelper.getMaxAura(entity), entity.getAttributeValue(TensuraAttributes.AURA_REGENERATION_MULTIPLIER));
        spiritualHealth = regain(spiritualHealth, entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH), 1.0D);
    }

    private static double regain(double value, double max, double multiplier) { return value >= max ? value : Math.min(max, value + max * 0.01D * multiplier); }
}
