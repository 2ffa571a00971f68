package org.braretec.chatModer;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.Locale;

/**
 * Text cleanup shared by the filters. normalize keeps letter case and repeated letters, because the
 * all-caps and repeated-character heuristics read them; tokenize gives the lower-cased words.
 */
public final class Preprocessor {

    private Preprocessor() {
    }

    /**
     * Null gives "". Applies NFKC, drops § colour codes, zero-width and control characters,
     * collapses whitespace runs to one space and trims.
     */
    public static String normalize(String text) {
        if (text == null) return "";
        String s = Normalizer.normalize(text, Normalizer.Form.NFKC);
        s = s.replaceAll("(?i)§[0-9a-fk-orx]", "");
        s = s.replaceAll("[\\u200B-\\u200D\\u2060\\uFEFF]", "");
        // Whitespace is collapsed before control characters go, so a tab or newline still
        // separates words.
        s = s.replaceAll("\\s+", " ");
        s = s.replaceAll("\\p{Cc}", "");
        return s.trim();
    }

    /** Lower-cased words: split on every character that is not a letter or digit. */
    public static String[] tokenize(String text) {
        if (text == null) return new String[0];
        return Arrays.stream(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{Nd}]+"))
                .filter(t -> !t.isEmpty())
                .toArray(String[]::new);
    }
}
