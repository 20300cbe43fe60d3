/*
 * Holds a fixed two-level catalog of business categories, each owning an ordered list of store
 * types, and answers lookups against it. Lookups scan the lists linearly and return null when an
 * id is absent. isValidPair and processorCsv both build on storeType, so a store type counts only
 * under the category that lists it.
 */
package com.tortania.in2;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class BusinessCatalog {
    static final class StoreType {
        final int id;
        final String name;
        /**
         * Names are trimmed on construction, so labels taken from the catalog carry no leading or
         * trailing spaces.
         */
        StoreType(int id, String name) { this.id = id; this.name = name.trim(); }
    }
    static final class Category {
        final int id;
        final String name;
        final List<StoreType> storeTypes;
        Category(int id, String name, StoreType... storeTypes) {
            this.id = id;
            this.name = name.trim();
            this.storeTypes = Collections.unmodifiableList(Arrays.asList(storeTypes));
        }
    }

    /**
     * List order is the order categories() returns, so a caller that renders it shows Arte y hogar
     * first and Vehículos y mecánica last rather than sorting by id.
     */
    private static final List<Category> CATEGORIES = Collections.unmodifiableList(Arrays.asList(
            new Category(4, "Arte y hogar", type(13, "Arte, decoración y regalos"), type(46, "Artículos para el hogar"), type(40, "Ferretería"), type(43, "Mueblería")),
            new Category(1, "Comida bebida y antojos", type(1, "Restaurante"), type(2, "Comidas rápidas"), type(3, "Bar / cantina / taberna"), type(4, "Bar deportivo"), type(5, "Supermercado"), type(6, "Abastecedor/Abarrotes"), type(7, "Licorería"), type(8, "Panadería/Pastelería"), type(9, "Carnicería"), type(10, "Verdulería"), type(11, "Cafetería"), type(33, "Heladería")),
            new Category(5, "Hospedaje y compras", type(14, "Hospedaje"), type(45, "Joyería/relojería"), type(12, "Tienda"), type(41, "Zapatería")),
            new Category(6, "Mascotas", type(17, "Clínica veterinaria"), type(34, "Salud y belleza veterinaria")),
            new Category(3, "Medicina y estética", type(35, "Cuidado dental"), type(16, "Clínica/Hospital"), type(25, "Farmacia"), type(26, "Macrobiótica"), type(27, "Quiropráctica"), type(31, "Gimnasio"), type(28, "Clínica estética"), type(29, "Salón de Uñas"), type(30, "Peluquería")),
            new Category(2, "Vehículos y mecánica", type(18, "Gasolinera"), type(24, "Reparación de llantas"), type(32, "Lubricentro"), type(19, "Taller de motos"), type(20, "Repuestos para motos"), type(22, "Mecánica Rápida Motos"), type(21, "Repuestos para Autos"), type(23, "Mecánica Rápida Autos"), type(36, "Venta de vehículos usados"), type(37, "Venta de motocicletas"), type(38, "Venta de bicicletas"), type(39, "Ciclo"))));

    private static StoreType type(int id, String name) { return new StoreType(id, name); }
    private BusinessCatalog() {}
    static List<Category> categories() { return CATEGORIES; }
    /**
     * Linear scan that returns the first category with the id, or null; no category uses id 0, so
     * category(0) is always null.
     */
    static Category category(int id) { for (Category item : CATEGORIES) if (item.id == id) return item; return null; }
    /**
     * Searches only the store types of the given category: storeType(2, 18) returns Gasolinera,
     * while storeType(1, 18) is null because 18 is listed only under category 2.
     */
    static StoreType storeType(int categoryId, int storeTypeId) {
        Category category = category(categoryId);
        if (category == null) return null;
        for (StoreType typeItem : category.storeTypes) if (typeItem.id == storeTypeId) return typeItem;
        return null;
    }
    static boolean isValidPair(int categoryId, int storeTypeId) { return storeType(categoryId, storeTypeId) != null; }
    /**
     * Produces the pair as "categoryId,storeTypeId", so 2 and 18 give "2,18". Any pair that
     * isValidPair rejects throws IllegalArgumentException before a string is built.
     */
    static String processorCsv(int categoryId, int storeTypeId) {
        if (!isValidPair(categoryId, storeTypeId)) throw new IllegalArgumentException("invalid_category_store_type_pair");
        return categoryId + "," + storeTypeId;
    }
}
