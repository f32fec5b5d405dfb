/*
 * Shows a titled grid of recommended books and opens a book's intro when its cell is clicked.
 * After the view is created it either reuses the list cached in DataManager or fetches it on a
 * worker thread, caches it, then binds it to the grid on the UI thread. The type name must arrive
 * through instance(), because onCreate reads it from the arguments before any view exists. The
 * nested adapter keeps its own copy of the books and routes clicks through the Main activity it
 * was built with.
 */
package tw.org.pribeno.nclibrary.fragments.epglist

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import kotlin.concurrent.thread
import tw.org.pribeno.nclibrary.R
import tw.org.pribeno.nclibrary.apis.APIHelper
import tw.org.pribeno.nclibrary.apis.EpgType
import tw.org.pribeno.nclibrary.custom.adapter.EpgGridAdapter
import tw.org.pribeno.nclibrary.custom.view.EpgGridView
import tw.org.pribeno.nclibrary.data.DataManager
import tw.org.pribeno.nclibrary.fragments.MainBaseFragment
import tw.org.pribeno.nclibrary.fragments.vlibrary.BookIntro
import tw.org.pribeno.nclibrary.model.Book
import tw.org.pribeno.nclibrary.model.BookRecommend
import tw.org.pribeno.nclibrary.Main

class BookRecommendList : MainBaseFragment() {

    companion object {
        private const val KEY_TYPE = "type"

        /**
         * Arguments are the only way the type name reaches onCreate; it is stored with
         * putSerializable and read back with getString.
         */
        fun instance(epgTypeName: String): BookRecommendList {
            val f = BookRecommendList()
            val args = Bundle()
            args.putSerializable(KEY_TYPE, epgTypeName)
            f.arguments = args
            return f
        }
    }

    private lateinit var adapter: BookRecommendAdapter
    private lateinit var epgTypeName: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both non-null assertions throw if the fragment was built without instance() or has no
        // host activity.
        epgTypeName = arguments!!.getString(KEY_TYPE)!!
        adapter = BookRecommendAdapter(activity!!)
    }


    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_epg_list_book_recommend, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The title is the type name given to instance(), not a string resource.
        requireView().findViewById<TextView>(R.id.textTitle).text = epgTypeName
        loadRecommendList()
    }

    @SuppressLint("SetTextI18n")
    private fun loadRecommendList() {

        // A cached list from an earlier load skips the network call and the progress dialog
        // entirely.
        val data = DataManager.bookRecommendPrograms
        if (data != null) {
            adapter.refresh(data)
            requireView().findViewById<EpgGridView>(R.id.epgListView).setAdapter(adapter)
            // Focus is posted so that it runs after the grid has handled the new adapter.
            requireView().findViewById<EpgGridView>(R.id.epgListView).post {
                requireView().findViewById<EpgGridView>(R.id.epgListView).requestFocus()
            }
        } else {
            // The network call runs off the UI thread, and every view access inside is wrapped in
            // runOnUiThread.
            thread {
                showProgressDialog(getStringRes(R.string.progress_message_load_book_recommend_data))
                val response = APIHelper.instance().metadataList(EpgType.BookRecommend.type)
                if (response.success) {
                    val bookRecommend = BookRecommend(response)
                    // Caching here lets later visits take the fast branch above.
                    DataManager.bookRecommendPrograms = bookRecommend.bookList

                    runOnUiThread {
                        requireView().findViewById<EpgGridView>(R.id.epgListView).visibility = View.VISIBLE
                        requireView().findViewById<EpgGridView>(R.id.epgListView).setAdapter(adapter)
                        adapter.refresh(bookRecommend.bookList)
                        requireView().findViewById<EpgGridView>(R.id.epgListView).post {
                            requireView().findViewById<EpgGridView>(R.id.epgListView).requestFocus()
                        }

                    }
                } else {
                    // On failure the grid is never given an adapter.
                    toast(response.errorBody)
                }

                // The dialog is dismissed on both success and failure.
                dismissDialog()
            }
        }
    }

    class BookRecommendAdapter(private val activity: Main) : EpgGridAdapter(activity) {

        /**
         * refresh copies into this private list, so its clear() never empties the list held in
         * DataManager.
         */
        private var bookList: ArrayList<Book> = arrayListOf()

        fun refresh(list: ArrayList<Book>) {
            bookList.clear()
            bookList.addAll(list)
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return bookList.size
        }

        override fun onCreateViewHolder(inflater: LayoutInflater, container: ViewGroup): EpgViewHolder {
            val view = inflater.inflate(R.layout.recycler_item_program, container, false)
            val holder = EpgViewHolder(view)
            // The play icon is disabled in every book cell.
            holder.itemView.findViewById<View>(R.id.imagePlay).isEnabled = false
            return holder
        }

        override fun onBindViewHolder(holder: EpgViewHolder, position: Int) {
            // Reads the holder's own position rather than the position parameter.
            val book = bookList[holder.position]

            Glide.with(activity).load(book.posterUrl)
                .listener(ResourceLoadFinishListener(holder.progressBar))
                .apply(RequestOptions().override(Target.SIZE_ORIGINAL))
                .into(holder.imagePoster)
            holder.textTip.text = book.title


            // The lambda captures this cell's book, so a reused holder is rebound with its new
            // book on the next bind.
            holder.itemView.setOnClickListener {
                activity.changeFragment(BookIntro.instance(book), true)
            }
        }
    }

}
