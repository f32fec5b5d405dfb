/*
 * Declares the interaction callbacks for liking, bookmarking, posting a comment and opening its
 * dialog.
 */
package tw.org.pribeno.nclibrary.interfaces

interface IInteractControl {

    fun showCommentDialog()

    /**
     * 按讚
     */
    fun like()

    /**
     * 加入收藏
     */
    fun bookmark()

    /**
     * 留言
     */
    fun comment(text: String)
}
