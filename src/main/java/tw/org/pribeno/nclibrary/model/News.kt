package tw.org.pribeno.nclibrary.model

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale

data class News(private val response: Response) : APIModel(response, null) {
  private val newsListJson = source?.optJSONObject("MessageList")

  /**
   * Built once on first access. Only items with priority 1 or 2 whose create time is before their
   * expiry time are kept, in array order.
   */
  val newsList: List<NewsItem> by lazy {
    val newsList = mutableListOf<NewsItem>()
    val displayItems = newsListJson?.optJSONArray("message")
    displayItems?.run {
      val localDateFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
      0.until(length()).forEach { i ->
        val newsItem = NewsItem(jsonObj = optJSONObject(i))
        // Only priority 1 or 2 items created before their expiry time are kept
        if (newsItem.priority == 1 || newsItem.priority == 2) {
          // An item with a blank or malformed time is skipped; the others are kept.
          val createTime = localDateFmt.parse(newsItem.createTime, ParsePosition(0))?.time ?: return@forEach
          val expireTime = localDateFmt.parse(newsItem.expireTime, ParsePosition(0))?.time ?: return@forEach
          if (createTime < expireTime) {
            newsList.add(newsItem)
          }
        }
      }
    }
    newsList
  }
}
