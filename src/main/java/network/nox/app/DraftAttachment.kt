/*
 * Attachment record with extension functions that write it to and read it from JSONObject.
 */
package network.nox.app

import org.json.JSONObject

data class DraftAttachment(
    val id: String,
    val name: String,
    val kind: String
)

fun DraftAttachment.toJson(): JSONObject = JSONObject().put("id", id).put("name", name).put("kind", kind)

/**
 * optString yields empty strings for absent keys rather than throwing.
 */
fun JSONObject.toDraftAttachment(): DraftAttachment = DraftAttachment(optString("id"), optString("name"), optString("kind"))
