package network.nox.app

import androidx.compose.runtime.MutableState
import kotlin.math.max

private fun readComment(commentState: MutableState<String>): String = commentState.value
private fun setComment(commentState: MutableState<String>, v: String) { commentState.value = v }
private fun readShowComments(commentsState: MutableState<Boolean>): Boolean = commentsState.value
private fun setShowComments(commentsState: MutableState<Boolean>, v: Boolean) { commentsState.value = v }
private fun readReplyTo(replyState: MutableState<String>): String = replyState.value
private fun setReplyTo(replyState: MutableState<String>, v: String) { replyState.value = v }
private fun readReportDetails(reportState: MutableState<String>): String = reportState.value
private fun setReportDetails(reportState: MutableState<String>, v: String) { reportState.value = v }
private fun readReportTarget(targetState: MutableState<Pair<String, String>?>): Pair<String, String>? = targetState.value
private fun setReportTarget(targetState: MutableState<Pair<String, String>?>, v: Pair<String, String>?) { targetState.value = v }

private fun toggleLike(onUpdate: (SocialPost) -> Unit, p: SocialPost) {
    val nowLiked = !p.liked
    // Clamp at zero so unliking a post whose count is already 0 shows 0, not -1.
    onUpdate(p.copy(liked = nowLiked, likes = max(0, p.likes + if (nowLiked) 1 else -1)))
}

// A post accepts only one poll vote from the current user.
private fun voteOnPoll(p: SocialPost, onUpdate: (SocialPost) -> Unit, option: String) {
    // A blank vote means the user has not voted yet; any other value blocks a second vote.
    if (p.myPollVote.isNotBlank()) return
    // An option missing from pollVotes starts at 0, so its first vote stores 1. The map is
    // replaced, not changed in place.
    onUpdate(
        p.copy(
            myPollVote = option,
            pollVotes = p.pollVotes + (option to ((p.pollVotes[option] ?: 0) + 1))
        )
    )
}
