// Stand-in for Tensura's IExistence (not served): a living entity's existence: EP, magicule, aura, spiritual health, alignment and flags.
package io.github.manasmods.tensura.storage.ep;

import io.github.manasmods.tensura.storage.Alignment;
import net.minecraft.world.entity.MobSpawnType;

public interface IExistence {
    double getMagicule();
    void setMagicule(double magicule);
    double getAura();
    void setAura(double aura);
    /** Existence points: the entity's own value, apart from its current magicule and aura. */
    double getEP();
    void setEP(double ep);
    /** EP the entity gained from what it defeated. */
    double getGainedEP();
    double getSpiritualHealth();
    void setSpiritualHealth(double spiritualHealth);
    Alignment getAlignment();
    void setAlignment(Alignment alignment);
    Alignment getOriginalAlignment();
    void setOriginalAlignment(Alignment alignment);
    boolean isSpiritualForm();
    void setSpiritualForm(boolean spiritualForm);
    /** When set, the entity drops no EP to its killer. */
    void setSkippingEPDrop(boolean skipping);
    boolean isDemonLordSeed();
    void setDemonLordSeed(boolean seed);
    boolean isTrueDemonLord();
    void setTrueDemonLord(boolean trueDemonLord);
    /** Awakened as a True Hero. */
    boolean isTrueHero();
    void setTrueHero(boolean trueHero);
    /** How the entity came into the world (Tensura's EP rules differ for spawned and summoned entities). */
    void setSpawnType(MobSpawnType spawnType);
    /** Marks the existence changed (the game syncs it to the client; the stand-in has no client copy to update). */
    void markDirty();
}
