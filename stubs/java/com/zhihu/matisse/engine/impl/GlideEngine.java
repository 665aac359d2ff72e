// Stand-in for matisse: the Glide image loader the app names (the system picker here needs none).
package com.zhihu.matisse.engine.impl;

import com.zhihu.matisse.engine.ImageEngine;

/**
 * Loads nothing here; the library's GlideEngine loads the gallery's images through Glide.
 */
public class GlideEngine implements ImageEngine {
}
