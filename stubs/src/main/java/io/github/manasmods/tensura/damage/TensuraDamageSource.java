// Stand-in for Tensura's TensuraDamageSource (not served): the extra state Tensura gives damage sources (resistance bypass, spiritual damage); a DamageSource carries it when it implements this.
package io.github.manasmods.tensura.damage;

public interface TensuraDamageSource {
    void tensura$setResistanceBypassLevel(float level);

    void tensura$setSpiritual();
}
