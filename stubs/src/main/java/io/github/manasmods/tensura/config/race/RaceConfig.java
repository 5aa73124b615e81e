// Stand-in for Tensura's RaceConfig (not served): race stat configuration; Default holds a race's default stats.
package io.github.manasmods.tensura.config.race;

public class RaceConfig {
    /** A race's default stats; DefaultRace applies them as base attribute values when the race is set. */
    public abstract static class Default {
        public abstract double getMinAura();
        public abstract double getMaxAura();
        public abstract double getMinMagicule();
        public abstract double getMaxMagicule();
        /** Height in blocks; 0 keeps the entity's own. */
        public abstract double getSize();
        public abstract double getMaxHealth();
        public abstract double getMaxSpiritualHealth();
        public abstract double getAttack();
        public abstract double getAttackSpeed();
        public abstract double getKnockbackResistance();
        public abstract double getMovementSpeed();
        public abstract double getSwimSpeed();
    }
}
