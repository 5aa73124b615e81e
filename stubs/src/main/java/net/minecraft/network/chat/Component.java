// Stand-in for Minecraft's Component (not served): chat text; renders to its plain text, styles kept.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.locale.Language;

public interface Component extends FormattedText {
    static MutableComponent literal(String text) { return new MutableComponent(text); }
    static MutableComponent empty() { return new MutableComponent(""); }
    static MutableComponent translatable(String key) { return new MutableComponent(Language.getInstance().getOrDefault(key)); } // resolved at once through the loaded language files (the game resolves it when shown)

    /** Stand-in internal: the component's own text, without siblings (the game keeps ComponentContents). */
    String getText();

    Style getStyle();

    List<Component> getSiblings();

    @Override
    default String getString() {
        StringBuilder out = new StringBuilder(getText());
        for (Component sibling : getSiblings()) out.append(sibling.getString());
        return out.toString();
    }

    default MutableComponent plainCopy() { return new MutableComponent(getText()); }

    default MutableComponent copy() {
        MutableComponent copy = plainCopy().setStyle(getStyle());
        for (Component sibling : getSiblings()) copy.append(sibling);
        return copy;
    }
}
