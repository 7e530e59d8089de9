/*
 * Declares PopularFilters as a public class with no fields or methods.
 */
package com.quanolor.event.network.commands.util;

public class PopularFilters {
}
