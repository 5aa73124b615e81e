/*
 * Builds and serves a server-side menu for a player's stored Divine Blessings, and applies the
 * clicks that come back from it. open reads the active and enabled name lists from the skill
 * instance's tag and turns each active blessing into a toggle entry. It also adds bulk enable and
 * disable entries. handle parses a pipe-separated action, changes only the enabled list, writes it
 * back, marks the instance dirty and reopens the menu. Both methods share findInstance, so they
 * act on the same skill instance.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class DivineBlessingMenus {
    private DivineBlessingMenus() {}

    public static void open(ServerPlayer player) {
        Optional<ManasSkillInstance> instance = findInstance(player);
        // The pattern binding gives the concrete skill, whose duration and slot limit the entries
        // need; a found instance of any other skill type gets the same refusal as no instance.
        if (instance.isEmpty() || !(instance.get().getSkill() instanceof DivineBlessingSkill skill)) {
            player.sendSystemMessage(Component.literal("You do not possess a Divine Blessing authority.")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        ManasSkillInstance skillInstance = instance.get();
        CompoundTag tag = skillInstance.getOrCreateTag();
        List<String> active = DivineBlessingSkill.readStringList(tag, "DivineBlessingsActive");
        List<String> enabled = DivineBlessingSkill.readStringList(tag, "DivineBlessingsEnabled");

        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // With nothing active, only a placeholder whose action is "noop" is shown, so the bulk
        // entries never appear.
        if (active.isEmpty()) {
            entries.add(new TensuraListMenu.Entry("No active Blessings",
                    "Divine Prayer or observed phenomena can create one.", "noop", "minecraft:barrier"));
        } else {
            for (String blessing : active) {
                boolean on = enabled.contains(blessing);
                long remaining = DivineBlessingSkill.remainingBlessingTicks(tag, blessing, player.level().getGameTime());
                // A negative remaining time or a non-positive skill duration shows as permanent;
                // otherwise ticks are divided by 20 per second, so 1250 ticks reads "62s
                // remaining".
                String duration = remaining < 0L || skill.blessingDuration() <= 0L
                        ? "Permanent"
                        : (Math.max(0L, remaining / 20L) + "s remaining");
                // The action string embeds the blessing name so handle can look it up again in the
                // active list.
                entries.add(new TensuraListMenu.Entry((on ? "§aEnabled: " : "§cDisabled: ") + DivineBlessingSkill.pretty(blessing),
                        duration + " • click to " + (on ? "disable" : "enable"), "blessing|toggle|" + blessing,
                        on ? "minecraft:lime_dye" : "minecraft:gray_dye"));
            }
            entries.add(new TensuraListMenu.Entry("Enable All", "Activate every stored Blessing.",
                    "blessing|all|on", "minecraft:glowstone_dust"));
            entries.add(new TensuraListMenu.Entry("Disable All", "Keep the Blessings stored but suppress their effects.",
                    "blessing|all|off", "minecraft:gunpowder"));
        }

        // The subtitle counts occupied slots against the skill's maximum, for example "2/3
        // Blessing slots occupied".
        TensuraListMenu.open(player, TensuraListMenu.Kind.BLESSING, "Blessing Management",
                active.size() + "/" + skill.maxBlessingSlots() + " Blessing slots occupied • Escape closes", "blessings", entries);
    }

    public static boolean handle(ServerPlayer player, String action) {
        // The -1 limit keeps trailing empty fields, so "blessing|toggle|" yields an empty third
        // part that fails the active check instead of a short array.
        String[] parts = action == null ? new String[0] : action.split("\\|", -1);
        if (parts.length < 2 || !"blessing".equals(parts[0])) return false;
        Optional<ManasSkillInstance> instance = findInstance(player);
        if (instance.isEmpty()) return false;
        ManasSkillInstance skillInstance = instance.get();
        CompoundTag tag = skillInstance.getOrCreateTag();
        List<String> active = DivineBlessingSkill.readStringList(tag, "DivineBlessingsActive");
        List<String> enabled = DivineBlessingSkill.readStringList(tag, "DivineBlessingsEnabled");
        switch (parts[1]) {
            case "toggle" -> {
                // Only names present in the active list can be toggled, so a forged action can't
                // enable a blessing the player lacks.
                if (parts.length < 3 || !active.contains(parts[2])) return false;
                if (enabled.contains(parts[2])) enabled.remove(parts[2]);
                else enabled.add(parts[2]);
            }
            case "all" -> {
                if (parts.length < 3) return false;
                // Clearing first makes "on" replace the enabled list with exactly the active list,
                // with no duplicates. An unknown third value returns before writeStringList is
                // reached.
                enabled.clear();
                if ("on".equals(parts[2])) enabled.addAll(active);
                else if (!"off".equals(parts[2])) return false;
            }
            default -> { return false; }
        }
        DivineBlessingSkill.writeStringList(tag, "DivineBlessingsEnabled", enabled);
        skillInstance.markDirty();
        // Reopening rebuilds the menu from the tag just written, so the player sees the new
        // enabled states.
        open(player);
        return true;
    }

    // Prefers the Od Laguna skill over the plain Divine Blessing skill.
    private static Optional<ManasSkillInstance> findInstance(ServerPlayer player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Optional<ManasSkillInstance> odLaguna = storage.getSkill(ModSkills.OD_LAGUNA_LORD_OF_DIVINE_PROTECTION.get());
        return odLaguna.isPresent() ? odLaguna : storage.getSkill(ModSkills.DIVINE_BLESSING.get());
    }
}
