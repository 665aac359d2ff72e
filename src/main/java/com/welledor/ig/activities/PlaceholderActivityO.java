/*
 * An empty final class with no fields or methods, so it can't be subclassed.
 */
package com.welledor.ig.activities;

public final class PlaceholderActivityO {
}
