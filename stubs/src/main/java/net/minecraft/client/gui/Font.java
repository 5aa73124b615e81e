// Stand-in for Minecraft's Font (not served): every character is one unit wide; lines wrap at spaces.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /**
     * Section-sign formatting codes count as characters here; Minecraft's Font gives them no
     * width.
     */
    public int width(String text) { return text == null ? 0 : text.codePointCount(0, text.length()); }

    /** The longest start of the text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        if (width(text) <= maxWidth) return text;
        return text.substring(0, text.offsetByCodePoints(0, Math.max(0, maxWidth)));
    }

    /** Word-wraps the text into lines at most maxWidth wide (breaking words that are longer). */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int width = Math.max(1, maxWidth);
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                if (line.length() > 0 && width(line.toString()) + 1 + width(word) > width) {
                    lines.add(FormattedCharSequence.forward(line.toString(), Style.EMPTY));
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                while (width(line.toString()) + width(word) > width) {
                    String head = plainSubstrByWidth(word, width - width(line.toString()));
                    lines.add(FormattedCharSequence.forward(line + head, Style.EMPTY));
                    line.setLength(0);
                    word = word.substring(head.length());
                }
                line.append(word);
            }
            lines.add(FormattedCharSequence.forward(line.toString(), Style.EMPTY));
        }
        return lines;
    }
}
