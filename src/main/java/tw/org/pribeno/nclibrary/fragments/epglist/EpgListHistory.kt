/*
 * Shows a user's history in three horizontal rows (videos, e-books and books). A background thread
 * makes three history requests in turn and turns each successful reply into a list of EpgItem. It
 * then switches to the UI thread to hide empty rows, give each non-empty row its own
 * EpgMigrateAdapter, and focus the first non-empty row. Clicking an item finds the matching
 * program in DataManager by the item's pid and opens its intro fragment.
 */
package tw.org.pribeno.nclibrary.fragments.epglist

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

import kotlin.concurrent.thread

import tw.org.pribeno.nclibrary.R
import tw.org.pribeno.nclibrary.apis.APIHelper
import tw.org.pribeno.nclibrary.custom.adapter.EpgGridAdapter
import tw.org.pribeno.nclibrary.custom.adapter.EpgListAdapter
import tw.org.pribeno.nclibrary.custom.view.EpgListView
import tw.org.pribeno.nclibrary.data.DataManager
import tw.org.pribeno.nclibrary.fragments.MainBaseFragment
import tw.org.pribeno.nclibrary.fragments.ebook.EbookIntro
import tw.org.pribeno.nclibrary.fragments.vlibrary.BookIntro
import tw.org.pribeno.nclibrary.fragments.vod.VodIntro
import tw.org.pribeno.nclibrary.model.EpgItem
import tw.org.pribeno.nclibrary.model.HistoryBookApi
import tw.org.pribeno.nclibrary.model.HistoryVodApi
import tw.org.pribeno.nclibrary.tool.DebugLog

// 新 歷史列表
class EpgListHistory : MainBaseFragment() {

    /**
     * Log tag for the request-failure messages; it takes the runtime class's simple name.
     */
    private val TAG = javaClass.simpleName

    /**
     * Inflates with attachToRoot false; the caller is left to attach the returned view.
     */
    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_epg_history, container, false)
    }

    /**
     * The fragment's view exists here, so the title lookup and the later view!! calls can find the
     * layout's children.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        this.view!!.findViewById<TextView>(R.id.textTitle).text = getStringRes(R.string.button_tab_history)
        loadHistoryList()
    }

    @SuppressLint("SetTextI18n")
    private fun loadHistoryList() {
        // These lists are filled only on the worker thread. They are read only in the
        // runOnUiThread block, which is queued after all three requests have returned.
        val vodList = ArrayList<EpgItem>()
        val eBookList = ArrayList<EpgItem>()
        val bookList = ArrayList<EpgItem>()

        // The three requests run one after another on a single thread. A failed request only logs
        // an error and leaves its list empty; the next request still runs.
        thread {
            showProgressDialog(getStringRes(R.string.progress_message_load_history_data))
            val response = APIHelper.instance().arcRecent()
            if (response.success) {
                val historyVod = HistoryVodApi(response)
                for (it in historyVod.videoList) {
                    vodList.add(EpgItem(it.pid, it.posterUrl, it.title))
                }
            } else {
                DebugLog.e(TAG, "load vod history failed..")
            }

            val ebookResponse = APIHelper.instance().ebookHistoryList()
            if (ebookResponse.success) {
                // The e-book and book replies are both parsed with HistoryBookApi and read through
                // its bookList.
                val historyBook = HistoryBookApi(ebookResponse)
                for (it in historyBook.bookList) {
                    eBookList.add(EpgItem(it.pid, it.posterUrl, it.title))
                }
            } else {
                DebugLog.e(TAG, "load eBook history failed..")
            }

            val bookResponse = APIHelper.instance().bookHistoryList()
            if (bookResponse.success) {
                val historyBook = HistoryBookApi(bookResponse)
                for (it in historyBook.bookList) {
                    bookList.add(EpgItem(it.pid, it.posterUrl, it.title))
                }
            } else {
                DebugLog.e(TAG, "load book history failed..")
            }

            // Example: if there are 0 videos, 3 e-books and 2 books, the video row is set to GONE
            // and the other two rows are shown. Focus then goes to the e-book list.
            runOnUiThread {
                // VOD
                if (vodList.size == 0) {
                    view!!.findViewById<LinearLayout>(R.id.vodListRoot)?.visibility = View.GONE
                } else {
                    view!!.findViewById<LinearLayout>(R.id.vodListRoot)?.visibility = View.VISIBLE
                    // Each load builds a new adapter for the row. refreshList fills it after it is
                    // attached to the list view.
                    val adapter = EpgMigrateAdapter()
                    view!!.findViewById<EpgListView>(R.id.vodListView)?.setAdapter(adapter)
                    adapter.refreshList(vodList)
                }

                // EBook
                if (eBookList.size == 0) {
                    view!!.findViewById<LinearLayout>(R.id.eBookListRoot)?.visibility = View.GONE
                } else {
                    view!!.findViewById<LinearLayout>(R.id.eBookListRoot)?.visibility = View.VISIBLE
                    val adapter = EpgMigrateAdapter()
                    view!!.findViewById<EpgListView>(R.id.eBookListView)?.setAdapter(adapter)
                    adapter.refreshList(eBookList)
                }

                // Book
                if (bookList.size == 0) {
                    view!!.findViewById<LinearLayout>(R.id.bookListRoot)?.visibility = View.GONE
                } else {
                    view!!.findViewById<LinearLayout>(R.id.bookListRoot)?.visibility = View.VISIBLE
                    val adapter = EpgMigrateAdapter()
                    view!!.findViewById<EpgListView>(R.id.bookListView)?.setAdapter(adapter)
                    adapter.refreshList(bookList)
                }

                // Set Focus
                if (vodList.size > 0) {
                    // The post queues requestFocus on the UI thread, so it runs only after this
                    // block has finished setting adapters and visibility.
                    view!!.findViewById<EpgListView>(R.id.vodListView)?.post(object : Runnable {
                        override fun run() {
                            view!!.findViewById<EpgListView>(R.id.vodListView)?.requestFocus()
                        }
                    })
                } else if (eBookList.size > 0) {
                    view!!.findViewById<EpgListView>(R.id.eBookListView)?.post(object : Runnable {
                        override fun run() {
                            view!!.findViewById<EpgListView>(R.id.eBookListView)?.requestFocus()
                        }
                    })
                } else if (bookList.size > 0) {
                    view!!.findViewById<EpgListView>(R.id.bookListView)?.post(object : Runnable {
                        override fun run() {
                            view!!.findViewById<EpgListView>(R.id.bookListView)?.requestFocus()
                        }
                    })
                }
            }
            // Called on the worker thread right after the UI block is queued.
            dismissDialog()
        }
    }

    /**
     * Inner class, so onBindViewHolder can reach the fragment's mainActivity. It reuses
     * EpgListAdapter's view holder and the program item layout.
     */
    inner class EpgMigrateAdapter : EpgListView.Adapter<EpgListAdapter.EpgViewHolder>() {

        /**
         * The adapter's own copy of the items. refreshList clears it and copies the given list in,
         * so later changes to the caller's list don't reach the adapter.
         */
        private val historyList = ArrayList<EpgItem>()

        fun refreshList(list: ArrayList<EpgItem>) {
            this.historyList.clear()
            this.historyList.addAll(list)
            this.notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return historyList.size
        }

        override fun onCreateViewHolder(inflater: LayoutInflater, container: ViewGroup): EpgListAdapter.EpgViewHolder {
            val view = inflater.inflate(R.layout.recycler_item_program, container, false)
            return EpgListAdapter.EpgViewHolder(view)
        }

        /**
         * Loads the poster at its source size (SIZE_ORIGINAL) into the holder's image. The load
         * listener is built from the holder's progress bar.
         */
        override fun onBindViewHolder(holder: EpgListAdapter.EpgViewHolder, position: Int) {
            val epgItem = historyList[position]
            Glide.with(mainActivity)
                .load(epgItem.posterUrl)
                .listener(EpgGridAdapter.ResourceLoadFinishListener(holder.progressBar))
                .apply(RequestOptions().override(Target.SIZE_ORIGINAL))
                .into(holder.imagePoster)
            holder.textTip.text = epgItem.title

            // The first character of the pid picks the lookup: "1" searches vodPrograms, "6"
            // searches eBookPrograms, and "2" searches bookRecommendPrograms. For example, a pid
            // starting with "6" opens EbookIntro only if an e-book with the same pid is found. A
            // null list, no match, or any other prefix makes the click do nothing.
            holder.itemView.setOnClickListener {
                mainActivity.let { activity ->
                    // The pid prefix tells which kind of program the item is
                    when {
                        epgItem.pid.startsWith("1", true) -> {
                            DataManager.vodPrograms?.find { program -> program.pid == epgItem.pid }?.let { program ->
                                activity.changeFragment(VodIntro.instance(program), true)
                            }
                        }

                        epgItem.pid.startsWith("6", true) -> {
                            DataManager.eBookPrograms?.find { eBook -> eBook.pid == epgItem.pid }?.let { eBook ->
                                activity.changeFragment(EbookIntro.instance(eBook), true)
                            }
                        }

                        epgItem.pid.startsWith("2", true) -> {
                            DataManager.bookRecommendPrograms?.find { book -> book.pid == epgItem.pid }?.let { book ->
                                activity.changeFragment(BookIntro.instance(book), true)
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        private const val KEY_TYPE = "type"

        /**
         * Returns a new fragment with an empty arguments Bundle.
         */
        fun instance(): EpgListHistory {
            return EpgListHistory().apply {
                arguments = Bundle()
            }
        }
    }
}
