package tw.org.pribeno.nclibrary.apis

/**
 * type is the path segment that Msg.list sends for the message type.
 */
enum class MessageType(val type: String) {
    All("all")
}
