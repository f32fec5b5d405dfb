package tw.org.pribeno.nclibrary.apis

/**
 * Message Options Enum.
 * Contains:
 * Read: Change message type to read.
 * Delete: Delete specific message.
 * DeletaAll: Delete all messages.
 */
enum class MessageOptions(val option: String) {
    /**
     * The option string, not the enum name, is sent as the "type" field by Msg.option.
     */
    Read("read"),
    Delete("delete"),
    DeletaAll("deleteall")
}
