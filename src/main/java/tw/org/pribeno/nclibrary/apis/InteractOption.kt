package tw.org.pribeno.nclibrary.apis

/**
 * What Interact asks about or does for a program; each but Total has its own endpoint.
 */
enum class InteractOption {
    Total,
    LikesInfo,
    Like,
    Withdraw,
    CommentsInfo
}
