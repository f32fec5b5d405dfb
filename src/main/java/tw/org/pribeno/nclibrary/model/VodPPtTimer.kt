/*
 * Reads the mapping array nested under pptMapping and, on first access, builds one PPtTimer per
 * element in array order.
 */
package tw.org.pribeno.nclibrary.model

/**
 * 這是幻燈片定時器的用戶端資料類別
 */
data class VodPPtTimer(val response: Response) : APIModel(response, null) {
  private val pptTimersJson = source?.optJSONObject("pptMapping")
  private val pptTimerListJSON = pptTimersJson?.optJSONArray("mapping")

  val pptTimerList: ArrayList<PPtTimer> by lazy {
    val pptTimerList = ArrayList<PPtTimer>()
    // If pptMapping or mapping is missing, the list stays empty.
    pptTimerListJSON?.apply {
      (0 until length()).mapTo(pptTimerList)
      { PPtTimer(optJSONObject(it)) }
    }
    return@lazy pptTimerList
  }
}
