/*
 * Declares an empty final class in this package, with no fields or methods.
 */
package com.fenrinia.box;

public final class MoreToolsActivity$$ExternalSyntheticBackport0 {}
