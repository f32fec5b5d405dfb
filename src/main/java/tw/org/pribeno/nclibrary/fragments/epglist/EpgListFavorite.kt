/*
 * Lists the user's favorite programs from the bookmark API in a grid, hiding the category menu and
 * showing a remove-all button in its place. Loading and removing each run on a worker thread and
 * switch back to the UI thread before touching views. Remove-all first asks for confirmation. Only
 * a response whose JSON reports success empties the adapter.
 */
package tw.org.pribeno.nclibrary.fragments.epglist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.TextView
import kotlin.concurrent.thread
import org.json.JSONException
import org.json.JSONObject
import tw.org.pribeno.nclibrary.R
import tw.org.pribeno.nclibrary.apis.APIHelper
import tw.org.pribeno.nclibrary.custom.adapter.EpgGridAdapter
import tw.org.pribeno.nclibrary.custom.view.EpgGridView
import tw.org.pribeno.nclibrary.fragments.MainBaseFragment
import tw.org.pribeno.nclibrary.model.Epg

class EpgListFavorite : MainBaseFragment(), View.OnClickListener {

    companion object {
        fun instance(): EpgListFavorite {
            return EpgListFavorite()
        }
    }

    private lateinit var adapter: EpgGridAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapter starts empty and gets its data only when loadFavorite finishes.
        adapter = EpgGridAdapter(activity!!)
    }

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_epg_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.textTitle).text = getStringRes(R.string.button_tab_favorite)
        requireView().findViewById<HorizontalScrollView>(R.id.menuScroller).visibility = View.GONE
        requireView().findViewById<Button>(R.id.buttonRemoveAll).visibility = View.VISIBLE
        loadFavorite()
        // The load runs asynchronously, so the button gets focus first and the grid takes it later
        // when the data arrives.
        setOnClickListener(this, requireView().findViewById(R.id.buttonRemoveAll))
        requireView().findViewById<Button>(R.id.buttonRemoveAll).requestFocus()
    }

    override fun onClick(v: View?) {
        // when compares the clicked view against the looked-up button, so clicks from any other
        // view are ignored.
        when (v) {
            requireView().findViewById<Button>(R.id.buttonRemoveAll) -> {
                showConfirmDialog(getStringRes(R.string.message_remove_all_confirm), null) {
                    removeAllFavorite()
                }
            }
        }
    }

    private fun loadFavorite() {
        thread {
            showProgressDialog(getStringRes(R.string.progress_message_load_epg_data))
            val response = APIHelper.instance().bookmarkList(true)
            // The dialog closes before the result is checked, so it is dismissed on failure too.
            dismissDialog()
            if (response.success) {
                val epg = Epg(response)

                runOnUiThread {
                    requireView().findViewById<EpgGridView>(R.id.epgListView)?.visibility = View.VISIBLE
                    requireView().findViewById<EpgGridView>(R.id.epgListView)?.setAdapter(adapter)
                    adapter.refreshList(epg.programList)
                    requireView().findViewById<EpgGridView>(R.id.epgListView)?.post {
                        requireView().findViewById<EpgGridView>(R.id.epgListView)?.requestFocus()
                    }

                }
            } else {
                toast(response.errorBody)
            }
        }
    }

    private fun removeAllFavorite() {
        thread {
            val response = APIHelper.instance().bookmarkRemoveAll()
            var success = false
            if (response.success) {
                try {
                    val json = JSONObject(response.body)
                    // Success needs both a successful response and a JSON body whose "Result2"
                    // equals 1. A missing key yields -1, and malformed JSON is printed and treated
                    // as a failure.
                    success = json.optInt("Result2", -1) == 1
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                }
            }
            if (success) {
                runOnUiThread {
                    // Passing null clears the list, and setting the adapter again rebinds the grid
                    // to the emptied adapter.
                    adapter.refreshList(null)
                    requireView().findViewById<EpgGridView>(R.id.epgListView)?.setAdapter(adapter)
                }
                // The toast is issued from the worker thread right after the UI update is posted.
                toast(getStringRes(R.string.message_response_success))
            } else {
                toast(getStringRes(R.string.message_response_failed))
            }
        }
    }
}
