/*
 * Builds the tagged store name: the trimmed name gets exactly one leading marker, IN2- for a new
 * request or REV-IN2- for a revision, replacing any markers it already had.
 */
package com.tortania.in2;

final class SubmissionSource {
    static final String PREFIX = "IN2-";
    static final String REVISION_PREFIX = "REV-" + PREFIX;

    private SubmissionSource() {
    }

    static String tagStoreName(String nombreComercial) {
        return tagStoreName(nombreComercial, false);
    }

    static String tagStoreName(String nombreComercial, boolean revision) {
        String base = nombreComercial == null ? "" : nombreComercial.trim();
        String prefix = revision ? REVISION_PREFIX : PREFIX;
        // Example: " rev-in2- in2-Tienda " becomes IN2-Tienda, and a null name yields just IN2-.
        return prefix + stripKnownPrefixes(base);
    }

    // Removes any number of leading prefixes, case-insensitively.
    private static String stripKnownPrefixes(String value) {
        String cleaned = value;
        boolean changed;
        // Each removal shortens the string, so the loop ends. Trimming after each cut lets markers
        // separated by spaces all be removed.
        do {
            changed = false;
            if (cleaned.regionMatches(true, 0, REVISION_PREFIX, 0, REVISION_PREFIX.length())) {
                cleaned = cleaned.substring(REVISION_PREFIX.length()).trim();
                changed = true;
            } else if (cleaned.regionMatches(true, 0, PREFIX, 0, PREFIX.length())) {
                cleaned = cleaned.substring(PREFIX.length()).trim();
                changed = true;
            }
        } while (changed);
        return cleaned;
    }
}
