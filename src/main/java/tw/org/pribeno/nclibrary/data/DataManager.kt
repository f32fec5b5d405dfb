/*
 * Caches shared lists in a companion object. Each load function calls APIHelper.metadataList for
 * one EpgType and waits for the response. A successful response is wrapped in Epg or
 * BookRecommend, and the resulting list is stored. Callers read and write the public fields
 * directly, and nothing here synchronises access.
 */
package tw.org.pribeno.nclibrary.data

import android.graphics.Bitmap
import tw.org.pribeno.nclibrary.apis.APIHelper
import tw.org.pribeno.nclibrary.apis.EpgType
import tw.org.pribeno.nclibrary.model.Book
import tw.org.pribeno.nclibrary.model.BookRecommend
import tw.org.pribeno.nclibrary.model.Epg
import tw.org.pribeno.nclibrary.model.MenuItem
import tw.org.pribeno.nclibrary.model.Program
import tw.org.pribeno.nclibrary.tool.DebugLog

class DataManager {
    companion object {
        const val TAG = "DataManager"

        /**
         * Each cache stays null until assigned, and a failed load leaves the previous value in
         * place.
         */
        var menuItems: List<MenuItem>? = null
        var vodPrograms: ArrayList<Program>? = null
        var eBookPrograms: ArrayList<Program>? = null
        var bookRecommendPrograms: ArrayList<Book>? = null

        var qrCodeAddress: String? = null
        var qrCodeBitmap: Bitmap? = null

        /**
         * 解除快取資料
         */
        fun release() {
            // Only menuItems is cleared here, so the program lists and the QR code fields keep
            // their values.
            menuItems = null
        }

        /**
         * 快取VOD資料
         */
        fun loadVodData() {
            val vodResponse = APIHelper.instance().metadataList(EpgType.VodMovieAll.type, true)
            // On failure nothing is assigned, so vodPrograms keeps any list stored by an earlier
            // successful load, or stays null.
            if (vodResponse.success) {
                val epg = Epg(vodResponse)
                vodPrograms = epg.programList
                DebugLog.d(TAG, "load Vod Data success..")
            } else {
                DebugLog.w(TAG, "load Vod Data failed..")
            }
        }

        /**
         * 快取EBook資料
         */
        fun loadEBookData() {
            val vodResponse = APIHelper.instance().metadataList(EpgType.EBookAll.type, true)
            if (vodResponse.success) {
                val epg = Epg(vodResponse)
                eBookPrograms = epg.programList
                DebugLog.d(TAG, "load EBook Data success..")
            } else {
                DebugLog.w(TAG, "load EBook Data failed..")
            }
        }

        /**
         * 快取BookRecommend資料
         */
        fun loadBookRecommendData() {
            // Unlike the VOD and eBook loads, this call leaves out the second boolean argument.
            val response = APIHelper.instance().metadataList(EpgType.BookRecommend.type)
            if (response.success) {
                val bookRecommend = BookRecommend(response)
                bookRecommendPrograms = bookRecommend.bookList
                DebugLog.d(TAG, "load BookRecommend Data success..")
            } else {
                DebugLog.w(TAG, "load BookRecommend Data failed..")
            }
        }
    }
}
