/*
 * Decides whether a business name matches a blocked list of chain names despite accents,
 * punctuation, spacing and small misspellings. isProhibited reduces the name to lowercase ASCII
 * words and tests each alias as a substring of all the words joined together. It then compares the
 * alias with runs of consecutive words built by windows, allowing a small edit distance measured
 * by editDistance.
 */
package com.tortania.in2;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class MotorChainNamePolicy {

    /**
     * Text for callers to show when isProhibited returns true.
     */
    static final String REJECTION_MESSAGE =
            "recuerde que las cadenas comerciales con presencia internacional o de amplio "
                    + "alcance nacional, no son entradas válidas en la competencia.";

    /**
     * Each entry gives the most consecutive words one spelling may span, then its spellings. The
     * spellings are already in the lowercase, spaceless form that words produces, so they compare
     * directly.
     */
    private static final List<ChainName> CHAINS = Arrays.asList(
            new ChainName(1, "mcdonalds", "mcdonald", "macdonalds"),
            new ChainName(2, "pizzahut"),
            new ChainName(2, "maxipali"),
            new ChainName(1, "pali"),
            new ChainName(1, "perifericos"),
            new ChainName(2, "megasuper"),
            new ChainName(2, "burgerking"),
            new ChainName(1, "walmart", "wallmart"),
            new ChainName(3, "masxmenos", "masmenos")
    );

    private MotorChainNamePolicy() {
    }

    /**
     * Empty, null or punctuation-only input is allowed. Aliases of four letters skip the substring
     * test and must equal one window exactly, because a looser test on so short a spelling would
     * catch unrelated names.
     */
    static boolean isProhibited(String businessName) {
        List<String> words = words(businessName);
        if (words.isEmpty()) {
            return false;
        }

        StringBuilder compact = new StringBuilder();
        for (String word : words) {
            compact.append(word);
        }
        String fullName = compact.toString();

        for (ChainName chain : CHAINS) {
            for (String alias : chain.aliases) {
                if (alias.length() > 4 && fullName.contains(alias)) {
                    return true;
                }
                // A window joins one up to wordCount consecutive words, so "mas x menoz" yields
                // "masxmenoz", which is one edit from "masxmenos", and "pizahut" is taken alone.
                for (int wordCount = 1; wordCount <= chain.wordCount; wordCount++) {
                    for (String window : windows(words, wordCount)) {
                        if (matches(window, alias)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Aliases of ten or more letters tolerate two edits, and other aliases over four letters
     * tolerate one. The length check runs first: a nine-letter alias against an eleven-letter
     * window already differs by two, so no distance is computed.
     */
    private static boolean matches(String value, String alias) {
        if (value.equals(alias)) {
            return true;
        }
        if (alias.length() <= 4) {
            return false;
        }
        int allowedDistance = alias.length() >= 10 ? 2 : 1;
        return Math.abs(value.length() - alias.length()) <= allowedDistance
                && editDistance(value, alias) <= allowedDistance;
    }

    /**
     * Strips combining marks after decomposition, lowercases, turns an ampersand into the word y
     * and collapses every other non-alphanumeric run into one space. Café & Té becomes the words
     * cafe, y and te.
     */
    private static List<String> words(String value) {
        String clean = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replace('&', 'y')
                .replaceAll("[^a-z0-9]+", " ")
                .trim();
        if (clean.isEmpty()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(clean.split("\\s+")));
    }

    /**
     * Joins each run of wordCount consecutive words. The words a, b and c with a count of two give
     * ab and bc, and a count above the list size gives nothing.
     */
    private static List<String> windows(List<String> words, int wordCount) {
        List<String> values = new ArrayList<>();
        if (wordCount == 1) {
            values.addAll(words);
            return values;
        }
        for (int start = 0; start + wordCount <= words.size(); start++) {
            StringBuilder value = new StringBuilder();
            for (int offset = 0; offset < wordCount; offset++) {
                value.append(words.get(start + offset));
            }
            values.add(value.toString());
        }
        return values;
    }

    /**
     * Levenshtein distance kept in two rolling rows that swap after each character of left, so
     * previous holds the final row when the loop ends. Kitten against sitting gives three.
     */
    private static int editDistance(String left, String right) {
        int[] previous = new int[right.length() + 1];
        int[] current = new int[right.length() + 1];
        for (int index = 0; index <= right.length(); index++) {
            previous[index] = index;
        }
        for (int leftIndex = 1; leftIndex <= left.length(); leftIndex++) {
            current[0] = leftIndex;
            for (int rightIndex = 1; rightIndex <= right.length(); rightIndex++) {
                int substitution = left.charAt(leftIndex - 1) == right.charAt(rightIndex - 1) ? 0 : 1;
                current[rightIndex] = Math.min(
                        Math.min(current[rightIndex - 1] + 1, previous[rightIndex] + 1),
                        previous[rightIndex - 1] + substitution);
            }
            int[] temporary = previous;
            previous = current;
            current = temporary;
        }
        return previous[right.length()];
    }

    private static final class ChainName {
        final int wordCount;
        final List<String> aliases;

        ChainName(int wordCount, String... aliases) {
            this.wordCount = wordCount;
            this.aliases = Arrays.asList(aliases);
        }
    }
}
