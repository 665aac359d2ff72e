@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package com.telriro.sdu.compose_remote_layout.generated.resources

import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

/**
 * Resource accessors for this module. Every path is resolved under
 * composeResources/com.telriro.sdu.compose_remote_layout.generated.resources/.
 */
public object Res {
  /**
   * Functions and types.
   * For convenience put them into the single object.
   */
  public object string

  public object array

  public object plurals

  public object drawable

  public object font

  /**
   * Function to read raw resource file content by path.
   *
   * @param path relative resource path with
   * file extension
   */
  public suspend fun readBytes(path: String): ByteArray =
    readResourceBytes("composeResources/com.telriro.sdu.compose_remote_layout.generated.resources/" + path)

  /**
   * Function to get resource uri by relative path.
   *
   * @param path relative resource path with
   * file extension
   */
  public fun getUri(path: String): String =
    getResourceUri("composeResources/com.telriro.sdu.compose_remote_layout.generated.resources/" + path)
}
