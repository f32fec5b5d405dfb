/*
 * Wraps a comment-list response: it keeps the total count and turns the result array into Message
 * objects, lazily and in reversed order.
 */
package tw.org.pribeno.nclibrary.model

data class Comment(val response: Response) : APIModel(response) {

    /**
     * This is 0 when source is null, and optInt also gives 0 for a missing key.
     */
    val totalCounts = source?.optInt("totalNumber") ?: 0 //留言數
    private val result = source?.optJSONArray("result") //留言本體

    val messageList: ArrayList<Message> by lazy {
        ArrayList<Message>().apply {
            result?.let { jsonMessageArray ->
                (0 until jsonMessageArray.length()).forEach { i ->
                    jsonMessageArray.optJSONObject(i)?.let { jsonMessage ->
                        add(Message(jsonMessage))
                    }
                }
            }
            // Reverses the parsed order, so the last array entry comes first; null entries were
            // already skipped.
            reverse()
        }
    }
}
