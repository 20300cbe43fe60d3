package com.tortania.in2;

import java.text.Normalizer;
import java.util.Locale;

final class BusinessTypeInference {
    static final class Match {
        final int categoryId; final int storeTypeId;
        Match(int categoryId, int storeTypeId) { this.categoryId = categoryId; this.storeTypeId = storeTypeId; }
    }

    /**
     * Rules are tried in order and the first matching keyword wins. Specific phrases must stay
     * above general ones, such as "repuestos de moto" before "repuestos" and "taller de motos"
     * before "taller". Keywords must be lowercase ASCII without accents to match normalize output.
     * Keywords with surrounding spaces match whole words only; one with a leading space matches a
     * word's start, so " dent" takes "dental" but not "independiente".
     */
    private static final Object[][] RULES = new Object[][]{
            {"veterinaria|veterinario| vet ", 6, 17},
            {"farmacia", 3, 25}, {" dent|odont", 3, 35}, {"clinica|hospital|medico|medical", 3, 16},
            {"gimnasio| gym |fitness", 3, 31}, {" unas | nails ", 3, 29}, {"peluqueria|barberia|salon de belleza", 3, 30},
            {"gasolinera|servicentro", 2, 18}, {"llantas|llantera", 2, 24}, {"lubricentro|lubricantes", 2, 32},
            {"taller de motos|moto taller", 2, 19}, {"repuestos de moto|repuestos para moto", 2, 20},
            {"repuestos|autopartes", 2, 21}, {"taller|mecanica", 2, 23}, {"bicicleta|ciclo", 2, 39},
            {"ferreteria", 4, 40}, {"muebleria|muebles", 4, 43}, {"decoracion|regalos", 4, 13},
            {"panaderia|pasteleria", 1, 8}, {"carniceria", 1, 9}, {"verduleria|frutas y verduras", 1, 10},
            {"cafeteria| cafe ", 1, 11}, {"heladeria|helados", 1, 33}, {"licorera|licoreria", 1, 7},
            {"supermercado|super mercado", 1, 5}, {"abastecedor|abarrotes|pulperia|mini super|minisuper", 1, 6},
            {" bar |cantina|taberna", 1, 3}, {" soda |restaurante|restaurant", 1, 1}, {"comida rapida|comidas rapidas", 1, 2},
            {"hotel|hospedaje|cabinas", 5, 14}, {"joyeria|relojeria", 5, 45}, {"zapateria|calzado", 5, 41}
    };
    private BusinessTypeInference() {}

    static Match infer(String rawName) {
        // Padding lets space-bounded keywords match at either end, e.g. "Bar El Sol" becomes " bar
        // el sol ".
        String name = " " + normalize(rawName) + " ";
        for (Object[] rule : RULES) {
            String[] keywords = String.valueOf(rule[0]).split("\\|");
            for (String keyword : keywords) if (name.contains(keyword)) return new Match((Integer) rule[1], (Integer) rule[2]);
        }
        return null;
    }
    private static String normalize(String value) {
        // Decomposing and dropping marks turns "Peluquería" into "peluqueria" and "Uñas" into
        // "unas". Null is treated as empty, which matches no rule.
        String plain = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        // Runs of other characters collapse to one space, so "Bar-Café!" becomes "bar cafe".
        return plain.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
    }
}
