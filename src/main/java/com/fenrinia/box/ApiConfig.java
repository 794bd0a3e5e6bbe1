/*
 * Builds backend request addresses by appending an action to one base.
 */
package com.fenrinia.box;

final class ApiConfig {
    private static final String ADMIN = "https://box.catalog.example/server/Admin/";

    static String app(String action) { return ADMIN + action; }
}
