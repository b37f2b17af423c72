package network.nox.app

import androidx.compose.runtime.MutableState

// جلب طلبات المراسلة من الخلفية (NoxApi).
private suspend fun fetchRequests(sessionToken: MutableState<String>): List<MessageRequestRow> =
    NoxApi.requests(sessionToken.value)
