// Stand-in for Minecraft's MutableComponent (not served): a Component with its text, style and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text) {
        this.text = text;
    }

    @Override public String getText() { return text; }
    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) { return append(Component.literal(text)); }
    public MutableComponent withStyle(UnaryOperator<Style> change) { return setStyle(change.apply(style)); }
    public MutableComponent withStyle(ChatFormatting... formats) { return setStyle(style.applyFormats(formats)); }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && c.text.equals(text) && c.style.equals(style) && c.siblings.equals(siblings);
    }

    @Override public int hashCode() { return java.util.Objects.hash(text, style, siblings); }
    /**
     * Gives only the plain text, unlike the game, whose toString prints the contents, siblings and
     * style in a debug form.
     */
    @Override public String toString() { return getString(); }
}
