// Stand-in for matisse: the image loader of matisse's own gallery (the system picker here needs none).
package com.zhihu.matisse.engine;

/**
 * Declares no methods; the library's interface has methods to load thumbnails, images and animated
 * GIFs.
 */
public interface ImageEngine {
}
