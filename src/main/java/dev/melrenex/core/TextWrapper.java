/*
 * Greedily wraps words to a width measured by the caller, breaking words that are too wide on
 * their own; it also provides a rounding helper.
 */
package dev.melrenex.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

public final class TextWrapper {
    private TextWrapper() {
    }

    public static List<String> wrap(String source, int maxWidth, ToIntFunction<String> widthProbe) {
        // Blank input yields no lines rather than one empty line.
        if (source.isBlank()) {
            return List.of();
        }

        List<String> lines = new ArrayList<>();
        String line = "";

        for (String word : source.strip().split("\\s+")) {
            // The current line is flushed when adding a space and the word would go past maxWidth.
            if (!line.isEmpty() && widthProbe.applyAsInt(line + " " + word) > maxWidth) {
                lines.add(line);
                line = "";
            }

            // Split words that are too wide on their own at code point boundaries.
            while (widthProbe.applyAsInt(word) > maxWidth && word.codePointCount(0, word.length()) > 1) {
                int cut = word.offsetByCodePoints(0, 1);
                // The prefix grows one code point at a time while it fits, and at least one code
                // point is always cut, so the loop makes progress.
                while (cut < word.length()) {
                    int next = word.offsetByCodePoints(cut, 1);
                    if (widthProbe.applyAsInt(word.substring(0, next)) > maxWidth) {
                        break;
                    }
                    cut = next;
                }
                lines.add(word.substring(0, cut));
                word = word.substring(cut);
            }

            line = line.isEmpty() ? word : line + " " + word;
        }

        if (!line.isEmpty()) {
            lines.add(line);
        }
        return List.copyOf(lines);
    }

    /**
     * Rounds half up and then raises the result to at least 1; for example, 0.4 gives 1 and 2.5
     * gives 3.
     */
    public static double roundAtLeastOne(double value) {
        return Math.max(1L, Math.round(value));
    }
}
