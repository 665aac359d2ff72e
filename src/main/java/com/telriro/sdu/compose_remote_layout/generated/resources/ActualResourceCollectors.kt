/*
 * Provides the platform `actual` lookups from resource name to drawable, font, plural string,
 * string array and string resources. Each property reads its own lazily created mutable map and
 * exposes it only as a read-only Map, so every read of a property returns the same map instance.
 */
package com.telriro.sdu.compose_remote_layout.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The map is built empty on the first read of the matching property, and later reads reuse it.
 */
private val allDrawableResourcesDelegate = lazy { mutableMapOf<String, DrawableResource>() }

/**
 * Typed as Map, so this getter offers callers no mutating methods even though the backing map is
 * mutable.
 */
public actual val Res.allDrawableResources: Map<String, DrawableResource>
  get() = allDrawableResourcesDelegate.value

private val allFontResourcesDelegate = lazy { mutableMapOf<String, FontResource>() }

public actual val Res.allFontResources: Map<String, FontResource>
  get() = allFontResourcesDelegate.value

private val allPluralStringResourcesDelegate = lazy { mutableMapOf<String, PluralStringResource>() }

public actual val Res.allPluralStringResources: Map<String, PluralStringResource>
  get() = allPluralStringResourcesDelegate.value

private val allStringArrayResourcesDelegate = lazy { mutableMapOf<String, StringArrayResource>() }

public actual val Res.allStringArrayResources: Map<String, StringArrayResource>
  get() = allStringArrayResourcesDelegate.value

private val allStringResourcesDelegate = lazy { mutableMapOf<String, StringResource>() }

public actual val Res.allStringResources: Map<String, StringResource>
  get() = allStringResourcesDelegate.value
