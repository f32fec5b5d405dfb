/*
 * Searches three in-memory catalogues held by DataManager by title and shows the matches as a
 * poster grid. A search starts either from the search button, which reads the edit box, or from a
 * control event that carries the keyword after a colon and also fills the edit box. search gathers
 * matches from the e-book, VOD and recommended-book lists, in that order, into EpgItem records. It
 * hands them to the inner adapter and moves focus to the grid, or shows a message when nothing
 * matches. Tapping a cell looks its pid up again in the catalogue chosen by the pid's first
 * character and opens that item's intro screen.
 */
package tw.org.pribeno.nclibrary.fragments.epglist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

import java.util.ArrayList
import java.util.Locale

import tw.org.pribeno.nclibrary.Main
import tw.org.pribeno.nclibrary.R
import tw.org.pribeno.nclibrary.connector.socket.Command
import tw.org.pribeno.nclibrary.custom.adapter.EpgGridAdapter
import tw.org.pribeno.nclibrary.custom.view.EpgGridView
import tw.org.pribeno.nclibrary.data.DataManager
import tw.org.pribeno.nclibrary.fragments.MainBaseFragment
import tw.org.pribeno.nclibrary.fragments.ebook.EbookIntro
import tw.org.pribeno.nclibrary.fragments.vlibrary.BookIntro
import tw.org.pribeno.nclibrary.fragments.vod.VodIntro

class EpgListSearch : MainBaseFragment(), View.OnClickListener {

    private val TAG = javaClass.simpleName

    private lateinit var adapter: EpgMigrateAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The adapter is created once for each fragment instance, so it outlives view recreation.
        // It is lateinit, so this must run before onViewCreated or search use it.
        adapter = EpgMigrateAdapter(activity!!)
    }

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_epg_list_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The grid gets the adapter while it is still empty; rows appear only after a search
        // succeeds.
        requireView().findViewById<EpgGridView>(R.id.epgListView)?.also {
            it.setAdapter(adapter)
        }

        setOnClickListener(this
                , requireView().findViewById<Button>(R.id.buttonSearch))
    }

    override fun complexControl(controlEvents: String) {
        runOnUiThread {
            // Only the search command is handled, and it may appear anywhere in the event string.
            // An event with no colon after it is ignored.
            if (controlEvents.contains(Command.search.command)) {
                // The keyword is everything after the first colon, so "x:abc:def" searches for
                // "abc:def".
                val events = controlEvents.split(":", limit = 2)
                if (events.size > 1) {
                    val keyWord = events[1]
                    // Copying the keyword into the box keeps it in step, so a later button press
                    // repeats the same search.
                    requireView().findViewById<EditText>(R.id.editSearch)?.also { editSearch ->
                        editSearch.setText(keyWord)
                    }
                    search(keyWord)
                }
            }
        }
    }

    override fun onClick(v: View?) {
        when (v) {
            requireView().findViewById<Button>(R.id.buttonSearch) -> {
                val keyWord = requireView().findViewById<EditText>(R.id.editSearch)?.text.toString()
                search(keyWord)
            }
        }
    }

    private fun search(keyWord: String) {
        // An empty keyword does nothing: no dialog, and earlier results stay. A keyword of only
        // spaces is not empty and is searched.
        if (keyWord.isEmpty()) {
            return
        }

        showProgressDialog(getStringRes(R.string.progress_message_searching_programs))

        // Matching is a case-insensitive substring test, so "cat" matches both "Catalog" and
        // "Wildcat". A null catalogue is skipped, and a title found in two catalogues yields two
        // rows.
        val resultList = ArrayList<EpgItem>()
        DataManager.eBookPrograms?.forEach {
            if (it.title.contains(keyWord, true)) {
                resultList.add(EpgItem(it.pid, it.posterUrl, it.title))
            }
        }
        DataManager.vodPrograms?.forEach {
            if (it.title.contains(keyWord, true)) {
                resultList.add(EpgItem(it.pid, it.posterUrl, it.title))
            }
        }
        DataManager.bookRecommendPrograms?.forEach {
            if (it.title.contains(keyWord, true)) {
                resultList.add(EpgItem(it.pid, it.posterUrl, it.title))
            }
        }

        // With no match, the grid and the count label still show the previous search's results.
        if (resultList.size > 0) {
            requireView().findViewById<TextView>(R.id.textSearchCount)?.also { textSearchCount ->
                textSearchCount.text = String.format(Locale.getDefault()
                        , getStringRes(R.string.label_search_result_count)
                        , resultList.size)
            }

            // The adapter copies the list into its own, so resultList is not kept.
            adapter.refreshHistoryList(resultList)
            requireView().findViewById<EpgGridView>(R.id.epgListView)?.also {
                it.setAdapter(adapter)
                // Posting the focus request lets it run after the grid has taken the new rows.
                it.post { requireView().findViewById<EpgGridView>(R.id.epgListView)?.requestFocus() }
            }
            dismissDialog()
        } else {
            showMessageDialog(getStringRes(R.string.message_search_no_result))
        }
    }

    /**
     * Flattens the three catalogue types down to the fields the grid and the click lookup need.
     */
    private data class EpgItem(val pid: String, val posterUrl: String, val title: String)

    private inner class EpgMigrateAdapter(private val activity: Main) : EpgGridAdapter(activity) {

        /**
         * Owned by the adapter and replaced wholesale on each refresh; getItemCount and binding
         * read only this list.
         */
        private val historyList : ArrayList<EpgItem> = ArrayList()

        fun refreshHistoryList(list: ArrayList<EpgItem>) {
            historyList.clear()
            historyList.addAll(list)

            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return historyList.size
        }

        override fun onCreateViewHolder(inflater: LayoutInflater, container: ViewGroup): EpgGridAdapter.EpgViewHolder {
            val view = inflater.inflate(R.layout.recycler_item_program, container, false)
            val holder = EpgGridAdapter.EpgViewHolder(view)
            // The play icon is disabled on every cell, because the cells here only open intro
            // screens.
            holder.itemView.findViewById<View>(R.id.imagePlay).isEnabled = false
            return holder
        }

        override fun onBindViewHolder(holder: EpgViewHolder, position: Int) {
            val epgItem = historyList[holder.position]

            Glide.with(activity)
                    .load(epgItem.posterUrl)
                    .listener(ResourceLoadFinishListener(holder.progressBar))
                    .apply(RequestOptions().override(Target.SIZE_ORIGINAL))
                    .into(holder.imagePoster)

            holder.textTip.text = epgItem.title

            // Each bind sets a fresh listener that captures this row's item, so a recycled holder
            // opens the right program.
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The pid prefix tells which catalogue the item belongs to.
                    when {
                        // A pid starting with "1" is looked up among VOD programs, "6" among
                        // e-books and "2" among recommended books. Any other prefix, or a pid no
                        // longer in its catalogue, makes the tap do nothing.
                        epgItem.pid.startsWith("1", true) -> {
                            val program = DataManager.vodPrograms?.find { it.pid == epgItem.pid }

                            if (program != null) {
                                activity.changeFragment(VodIntro.instance(program), true)
                            }
                        }

                        epgItem.pid.startsWith("6", true) -> {
                            val program = DataManager.eBookPrograms?.find { it.pid == epgItem.pid }

                            if (program != null) {
                                activity.changeFragment(EbookIntro.instance(program), true)
                            }
                        }

                        epgItem.pid.startsWith("2", true) -> {
                            val book = DataManager.bookRecommendPrograms?.find { it.pid == epgItem.pid }

                            if (book != null) {
                                activity.changeFragment(BookIntro.instance(book), true)
                            }
                        }
                    }
                }
            })
        }
    }

    companion object {
        private const val KEY_TYPE = "type"

        /**
         * Returns a new fragment with an empty argument bundle.
         */
        fun instance(): EpgListSearch {
            val fragment = EpgListSearch()

            val bundle = Bundle()
            fragment.arguments = bundle

            return fragment
        }
    }
}
