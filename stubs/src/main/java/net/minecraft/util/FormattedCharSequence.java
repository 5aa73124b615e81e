// Stand-in for Minecraft's FormattedCharSequence (not served): a line of styled text ready to draw; here its plain text.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    /** Stand-in internal: the plain text of the sequence (what a drawing stand-in prints). */
    String text();

    /**
     * The style is dropped in this stub, unlike the game, which draws each character with it.
     */
    static FormattedCharSequence forward(String text, Style style) { return () -> text; }
}
