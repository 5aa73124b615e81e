// Stand-in for Minecraft's EditBox (not served): a one-line text field with a cursor, length limit, hint and responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * A one-line text field that, unlike the game's, has no selection, clipboard, input filter or
 * read-only mode.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int textColor = 0xE0E0E0;
    @Nullable private Component hint;
    @Nullable private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        onValueChange();
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            cursorPos = Math.min(cursorPos, length);
            onValueChange();
        }
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void setHint(Component hint) { this.hint = hint; }

    public void setTextColor(int color) { textColor = color; }

    @Override public boolean charTyped(char codePoint, int modifiers) {
        if (!visible || !isFocused()) return false;
        if (codePoint == '§' || codePoint < ' ' || codePoint == 127) return false;
        if (value.length() < maxLength) {
            value = value.substring(0, cursorPos) + codePoint + value.substring(cursorPos);
            cursorPos++;
            onValueChange();
        }
        return true;
    }

    /**
     * Only single-character deletes and cursor moves are handled; the game's Ctrl shortcuts and
     * Shift selection are not.
     */
    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible || !isFocused()) return false;
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> { if (cursorPos > 0) { value = value.substring(0, cursorPos - 1) + value.substring(cursorPos); cursorPos--; onValueChange(); } }
            case GLFW.GLFW_KEY_DELETE -> { if (cursorPos < value.length()) { value = value.substring(0, cursorPos) + value.substring(cursorPos + 1); onValueChange(); } }
            case GLFW.GLFW_KEY_LEFT -> cursorPos = Math.max(0, cursorPos - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursorPos = Math.min(value.length(), cursorPos + 1);
            case GLFW.GLFW_KEY_HOME -> cursorPos = 0;
            case GLFW.GLFW_KEY_END -> cursorPos = value.length();
            default -> { return false; }
        }
        return true;
    }

    /**
     * The whole value is drawn, not only the part that fits the box as in the game.
     */
    @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!value.isEmpty()) graphics.drawString(font, value, getX() + 4, getY() + (height - 8) / 2, textColor, true);
        else if (hint != null && !isFocused()) graphics.drawString(font, hint, getX() + 4, getY() + (height - 8) / 2, textColor, false);
    }

    private void onValueChange() { if (responder != null) responder.accept(value); }
}
