// Stand-in for Minecraft's GuiGraphics (not served): shapes, textures and items draw nothing; each text drawn is
// shown to the local player as a line (the same text at the same spot twice in one frame shows once: it looks the same).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashSet;
import java.util.Set;
import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final Set<String> drawn = new HashSet<>();

    /** Stand-in internal: one frame's drawing for that client. */
    public GuiGraphics(Minecraft minecraft) { this.minecraft = minecraft; }

    public PoseStack pose() { return pose; }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {}

    public void hLine(int minX, int maxX, int y, int color) {}

    public void vLine(int x, int minY, int maxY, int color) {}

    public void renderItem(ItemStack stack, int x, int y) {}

    public int drawString(Font font, @Nullable String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) return 0;
        text(text, x, y);
        return x + font.width(text);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) { return drawString(font, text.text(), x, y, color, dropShadow); }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) { return drawString(font, text.getString(), x, y, color, dropShadow); }

    public void drawCenteredString(Font font, String text, int x, int y, int color) { drawString(font, text, x - font.width(text) / 2, y, color, true); }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) { drawCenteredString(font, text.getString(), x, y, color); }

    private void text(String text, int x, int y) {
        if (text.isEmpty()) return;
        int[] at = pose.apply(x, y);
        if (drawn.add(at[0] + "," + at[1] + ":" + text)) show(text);
    }

    /** Stand-in internal: a line the local player sees. */
    public void show(String line) {
        if (minecraft.player instanceof ServerPlayer player) player.connection.show(line);
    }
}
