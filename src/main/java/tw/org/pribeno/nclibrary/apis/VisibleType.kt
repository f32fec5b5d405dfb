package tw.org.pribeno.nclibrary.apis

/**
 * type is the path segment that Msg.list sends after "/type/".
 */
enum class VisibleType(val type: String) {
    Public("visible")
}
