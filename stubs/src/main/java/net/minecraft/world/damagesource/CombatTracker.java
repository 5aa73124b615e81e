// Stand-in for Minecraft's CombatTracker (not served): remembers the damage an entity took, to word its death message.
package net.minecraft.world.damagesource;

import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class CombatTracker {
    private static final Map<String, String> DEATH_TEXT = Map.of(
            "generic", "%1$s died", "genericKill", "%1$s was killed", "magic", "%1$s was killed by magic",
            "mob", "%1$s was slain by %2$s", "player", "%1$s was slain by %2$s", "onFire", "%1$s burned to death",
            "wither", "%1$s withered away");
    private final LivingEntity mob;
    private DamageSource lastSource;

    public CombatTracker(LivingEntity mob) { this.mob = mob; }

    /**
     * Only the last source is kept and the damage amount is ignored, unlike Minecraft, which keeps
     * a list of combat entries to word the death message.
     */
    public void recordDamage(DamageSource source, float damage) { lastSource = source; }

    public Component getDeathMessage() {
        String victim = mob.getDisplayName().getString();
        if (lastSource == null) return Component.literal(victim + " died");
        Entity killer = lastSource.getEntity();
        String text = DEATH_TEXT.get(lastSource.getMsgId());
        if (text == null) text = killer == null ? "%1$s died" : "%1$s was killed by %2$s";
        else if (killer != null && !text.contains("%2$s")) text += " whilst fighting %2$s";
        return Component.literal(String.format(text, victim, killer == null ? "" : killer.getDisplayName().getString()));
    }
}
