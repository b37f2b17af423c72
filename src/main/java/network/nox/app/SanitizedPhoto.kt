/*
 * Carries image bytes together with their MIME type, width and height.
 */
package network.nox.app

data class SanitizedPhoto(val bytes: ByteArray, val mimeType: String, val width: Int, val height: Int)
