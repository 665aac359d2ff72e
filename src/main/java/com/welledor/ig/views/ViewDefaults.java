/*
 * Final class with no members, so it cannot be subclassed and provides nothing to call.
 */
package com.welledor.ig.views;

public final class ViewDefaults {
}
