/*
 * Declares an empty public final class in this package, with no fields, methods or behaviour.
 */
package com.galmevex.gpe2;

public final class JMT_DB$$ExternalSyntheticBackport0 {
}
