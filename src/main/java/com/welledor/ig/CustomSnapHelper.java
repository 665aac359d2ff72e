/*
 * A LinearSnapHelper subclass that adds no behaviour of its own.
 */
package com.welledor.ig;

import androidx.recyclerview.widget.LinearSnapHelper;

public class CustomSnapHelper extends LinearSnapHelper {
}
