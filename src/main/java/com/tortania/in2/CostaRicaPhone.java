/*
 * Converts Costa Rican phone numbers between the eight-digit local form and the +506-prefixed
 * stored form.
 */
package com.tortania.in2;

final class CostaRicaPhone {
    private static final String PREFIX = "+506";

    private CostaRicaPhone() {}

    static String forDisplay(String phoneDb) {
        String value = compact(phoneDb);
        if (PREFIX.equals(value)) return "";
        // Only +506 followed by exactly eight digits is shortened, so "+50688887777" shows as
        // "88887777"; anything else comes back trimmed but unchanged.
        return value.matches("\\+506\\d{8}") ? value.substring(PREFIX.length()) : value;
    }

    static String normalize(String input) {
        String value = compact(input);
        if (value.matches("\\d{8}")) return PREFIX + value;
        if (value.matches("\\+506\\d{8}")) return value;
        // Only outer whitespace is trimmed, so "8888 7777" yields an empty string, which isValid
        // treats as invalid.
        return "";
    }

    static boolean isValid(String input) { return !normalize(input).isEmpty(); }
    private static String compact(String input) { return input == null ? "" : input.trim(); }
}
