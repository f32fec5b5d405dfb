/*
 * Wraps a recommendation response and exposes the books nested under bookList.book as Book
 * objects, which are built lazily on first access.
 */
package tw.org.pribeno.nclibrary.model

import org.json.JSONArray

data class BookRecommend(val response: Response) : APIModel(response) {

    /**
     * Any missing level, or a null source, gives null here and an empty book list below.
     */
    private val bookJson = source?.optJSONObject("bookList")

    private val bookListJSON: JSONArray? = bookJson?.optJSONArray("book")
    val bookList: ArrayList<Book> by lazy {
        ArrayList<Book>().apply {
            bookListJSON?.let {
                (0 until it.length()).forEach { j ->
                    add(Book(it.optJSONObject(j)))
                }
            }
        }
    }

    override fun toString(): String {
        return "[BookRecommend]: books count: ${bookList.size}\n" +
                "${bookList}"
    }
}
