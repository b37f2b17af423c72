/*
 * Loads a chat's messages from NoxApi using the current session token.
 */
package network.nox.app

import androidx.compose.runtime.MutableState

internal suspend fun fetchChatMessages(chat: ChatRow, sessionToken: MutableState<String>): List<ChatMessage> =
    NoxApi.messages(chat.id, sessionToken.value)
