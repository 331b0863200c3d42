/*
 * Declares an empty final class with no fields or methods.
 */
package com.galmevex.gpe2;

public final class DetailFragment$$ExternalSyntheticApiModelOutline0 {}
