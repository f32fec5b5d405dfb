/*
 * Reads the ppt array nested under pptList and, on first access, turns each element into a PPt.
 */
package tw.org.pribeno.nclibrary.model

/**
 * 這是幻燈片的用戶端資料類別
 */
data class VodPPt(val response: Response) : APIModel(response, null) {
  private val pptsJson = source?.optJSONObject("pptList")
  private val pptListJSON = pptsJson?.optJSONArray("ppt")

  val pptList: ArrayList<PPt> by lazy {
    val pptList = ArrayList<PPt>()
    // If either level is missing, the list stays empty.
    pptListJSON?.apply {
      (0 until length()).mapTo(pptList)
      { PPt(optJSONObject(it)) }
    }
    return@lazy pptList
  }
}
