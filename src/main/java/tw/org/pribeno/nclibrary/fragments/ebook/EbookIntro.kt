/*
 * Shows an e-book's intro page: poster, title, director and type line, synopsis, like, bookmark,
 * comment and read buttons, a message list and a recommendation list. instance() must set program
 * before the view is created. onViewCreated then fills the fixed text and starts background loads
 * with thread{}, and each load hands its results back through runOnUiThread. On-screen clicks go
 * through onClick and remote command strings go through complexControl, and both route to the same
 * actions. Shared flags guard against overlapping requests, and isLike and isBookmark hold the
 * last server state, which is also pushed to introPresenter.
 */
package tw.org.pribeno.nclibrary.fragments.ebook

import android.graphics.Point
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.CardView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import org.json.JSONObject
import java.util.Locale
import kotlin.concurrent.thread
import tw.org.pribeno.nclibrary.R
import tw.org.pribeno.nclibrary.apis.APIHelper
import tw.org.pribeno.nclibrary.apis.EpgType
import tw.org.pribeno.nclibrary.apis.InteractOption
import tw.org.pribeno.nclibrary.connector.socket.Command
import tw.org.pribeno.nclibrary.connector.socket.presenter.IntroPresenter
import tw.org.pribeno.nclibrary.custom.adapter.EpgListAdapter
import tw.org.pribeno.nclibrary.custom.view.EpgListView
import tw.org.pribeno.nclibrary.custom.view.FrameButton
import tw.org.pribeno.nclibrary.custom.view.InteractionInfo
import tw.org.pribeno.nclibrary.fragments.MainBaseFragment
import tw.org.pribeno.nclibrary.interfaces.IDetail
import tw.org.pribeno.nclibrary.interfaces.IInteractControl
import tw.org.pribeno.nclibrary.model.Comment
import tw.org.pribeno.nclibrary.model.Epg
import tw.org.pribeno.nclibrary.model.Interaction
import tw.org.pribeno.nclibrary.model.Message
import tw.org.pribeno.nclibrary.model.Program
import tw.org.pribeno.nclibrary.tool.DebugLog

class EbookIntro : MainBaseFragment(), IInteractControl, IDetail, View.OnClickListener{

    internal val TAG = javaClass.simpleName

    /**
     * Latest parsed comments response. It stays null until loadMessages first succeeds, and
     * showMessages does nothing while it is null.
     */
    internal var comment : Comment?=null
    private lateinit var layoutMessageListView : LinearLayout
    /**
     * Set by showMessages to the dialog's message list and never cleared afterwards, so
     * loadMessageToView checks isShown to tell whether that dialog is still on screen.
     */
    private var layoutMessageListInDialog : LinearLayout?=null

    /**
     * Lateinit and set only by instance(). onViewCreated reads it at once, so a fragment created
     * any other way fails there.
     */
    internal lateinit var program: Program
    /**
     * Assigned only when a Total interaction request succeeds.
     */
    internal lateinit var interaction: Interaction
    /**
     * Decides whether like() sends Like or Withdraw. It is refreshed from the server by
     * loadInteraction rather than flipped locally.
     */
    internal var isLike = false
    /**
     * Decides whether bookmark() adds or removes. It is set from the bookmarkExist and add/remove
     * responses.
     */
    internal var isBookmark = false
    internal lateinit var adapter : EpgListAdapter
    private lateinit var buttonLabelLike: String
    private lateinit var buttonLabelDislike: String
    private lateinit var buttonLabelFavorite: String
    private lateinit var buttonLabelCancelFavorite: String
    internal lateinit var introPresenter : IntroPresenter
    /**
     * True while a like-related request is in flight; like() returns early while it is set. After
     * a successful like it stays true until the loadInteraction that follows finishes.
     */
    internal var likeThreading = false
    internal var bookmarkThreading = false
    /**
     * True only while the continue-reading dialog from start() is open; complexControl ignores
     * every command during that time.
     */
    internal var requesting = false

    /**
     * Needs an attached activity because of activity!!. The four labels are read once here and
     * reused by changeState.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = EpgListAdapter(activity!!)
        introPresenter = IntroPresenter(activity)
        buttonLabelLike = getStringRes(R.string.button_intro_like)
        buttonLabelDislike = getStringRes(R.string.button_intro_dislike)
        buttonLabelFavorite = getStringRes(R.string.button_intro_favorite)
        buttonLabelCancelFavorite = getStringRes(R.string.button_intro_cancel_favorite)
    }

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_ebook_intro, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        layoutMessageListView = view.findViewById(R.id.layoutMessageList)
        val extraRecommendList = view.findViewById<EpgListView>(R.id.extraRecommendList)
        extraRecommendList.setAdapter(adapter)

        DebugLog.i(TAG,"program: $program")

        // The size requested from Glide is the poster view's width and height as read at this
        // point.
        Glide.with(activity!!)
                .load(program.posterUrl)
                .apply(RequestOptions().override(view.findViewById<AppCompatImageView>(R.id.imagePoster).width, view.findViewById<AppCompatImageView>(R.id.imagePoster).height))
                .into(view.findViewById<AppCompatImageView>(R.id.imagePoster))

        view.findViewById<CardView>(R.id.posterLayout).bringToFront()
        view.findViewById<TextView>(R.id.textTitle).text = program.title
        // Produces "director｜label：type" with the full-width separators in the pattern.
        view.findViewById<TextView>(R.id.textDetailIntro).text = String.format(Locale.getDefault(), "%s｜%s：%s",
                program.director,
                getStringRes(tw.org.pribeno.nclibrary.R.string.label_intro_type),
                program.type
        )

        // A program with no synopsis leaves this text null.
        view.findViewById<TextView>(R.id.textDetail).text = program.synopsis?.content

        initButton()

        // Each load runs on its own thread, so the order in which they finish and update the UI is
        // not fixed.
        loadInteraction()
        loadBookmark()
        loadMessages()
        loadRecommendEBook()

        // focus the start button
        view.findViewById<FrameButton>(R.id.buttonStart).requestFocus()
    }

    /**
     * Refreshes like, bookmark and message state only; the recommendation list is not reloaded.
     */
    override fun restore() {
        super.restore()
        loadInteraction()
        loadBookmark()
        loadMessages()
    }

    //-----IInteractControl
    override fun complexControl(controlEvents: String) {
        if(requesting) return
        // The exact-match commands are tested first, and the comment command is matched by
        // contains last, so the exact commands take priority.
        when{
            controlEvents == Command.infoDetail.command -> showDetail()
            controlEvents == Command.infoMessage.command -> showMessages()
            controlEvents == Command.infoStart.command -> start()
            controlEvents == Command.infoLike.command -> like()
            controlEvents == Command.infoBookmark.command -> bookmark()
            // "<comment command>:<text>"
            controlEvents.contains(Command.infoComment.command)-> {
                // Everything after the first colon is posted, so "cmd:a:b" sends "a:b". A payload
                // with no colon posts nothing.
                val s = controlEvents.split(":", limit = 2)
                if(s.size > 1) {
                    comment(s[1])
                }
            }
        }
    }
    //-----IInteractControl end

    //-----Button interaction control, download info, like, bookmark, comment
    private fun initButton(){
        // Registers this fragment as the click listener for all six buttons; onClick tells them
        // apart.
        setOnClickListener(this,
                view!!.findViewById<Button>(R.id.buttonShowDetail),
                view!!.findViewById<Button>(R.id.buttonShowMoreMessage),
                view!!.findViewById<FrameButton>(R.id.buttonStart),
                view!!.findViewById<FrameButton>(R.id.buttonLike),
                view!!.findViewById<FrameButton>(R.id.buttonBookmark),
                view!!.findViewById<FrameButton>(R.id.buttonComment))
    }

    /**
     * Matches the button by comparing it with freshly found views. A true state means the item is
     * already liked or bookmarked, so the label offers the reverse action, such as dislike or
     * cancel favorite. Any button passed in ends up enabled, including one that matches neither
     * case.
     */
    internal fun changeState(button : FrameButton, state: Boolean){
        when(button) {
            view!!.findViewById<FrameButton>(R.id.buttonLike)-> {
                if (state){
                    button.setText(buttonLabelDislike)
                    button.setDrawableStartDefault(ContextCompat.getDrawable(button.context,R.drawable.ic_like_border_black))
                    button.setDrawableStartPressed(ContextCompat.getDrawable(button.context,R.drawable.ic_like_border_white))
                }else {
                    button.setText(buttonLabelLike)
                    button.setDrawableStartDefault(ContextCompat.getDrawable(button.context,R.drawable.ic_like_normal_black))
                    button.setDrawableStartPressed(ContextCompat.getDrawable(button.context,R.drawable.ic_like_normal_white))
                }
            }
            view!!.findViewById<FrameButton>(R.id.buttonBookmark)->{
                if(state){
                    button.setText(buttonLabelCancelFavorite)
                    button.setDrawableStartDefault(ContextCompat.getDrawable(button.context,R.drawable.ic_collection_border_black))
                    button.setDrawableStartPressed(ContextCompat.getDrawable(button.context,R.drawable.ic_collection_border_white))
                }else{
                    button.setText(buttonLabelFavorite)
                    button.setDrawableStartDefault(ContextCompat.getDrawable(button.context,R.drawable.ic_collection_normal_black))
                    button.setDrawableStartPressed(ContextCompat.getDrawable(button.context,R.drawable.ic_collection_normal_white))
                }
            }
        }
        button.isEnabled = true
    }

    internal fun loadInteraction(){
        // Set before the button is disabled so that like() cannot start a request while the totals
        // are loading.
        likeThreading = true
        val button = view!!.findViewById<FrameButton>(R.id.buttonLike)
        button.isEnabled = false
        thread {
            // Total returns the like flag and the like, playlist and view counts used below.
            val response = APIHelper.instance().interact(program.pid, InteractOption.Total)
            if(response.success){
                interaction = Interaction(response)
                isLike = interaction.likeInfo.hasLike
                // The presenter is told the new like state from the worker thread, before the UI
                // is updated.
                introPresenter.like(isLike)
                runOnUiThread {
                    val button = view!!.findViewById<FrameButton>(R.id.buttonLike)
                    if (button != null) {
                        changeState(button,isLike)
                    }
                    view!!.findViewById<InteractionInfo>(R.id.textDetailInteraction)?.also{
                        it.setLikeCount(interaction.likeInfo.likeCount)
                        it.setFavoriteCount(interaction.playListCount)
                        it.setViewCount(interaction.viewCount)
                    }
                }
            }
            // Cleared whether or not the request succeeded. It is cleared once the UI update has
            // been posted, not once that update has run.
            likeThreading = false
        }
    }

    private fun loadBookmark(){
        // The button is re-enabled only through changeState after a successful response.
        view!!.findViewById<FrameButton>(R.id.buttonBookmark).isEnabled = false
        thread{
            val response = APIHelper.instance().bookmarkExist(program.pid)
            if(response.success){
                val json = JSONObject(response.body)
                // Only a "Result" of exactly "1" counts as bookmarked; any other value, or a
                // missing key, means not bookmarked.
                isBookmark = json.optString("Result") == "1"
                introPresenter.favorite(isBookmark)

                runOnUiThread {
                    view!!.findViewById<FrameButton>(R.id.buttonBookmark)?.also{
                        changeState(it,isBookmark)
                    }
                }
            }
        }
    }


    internal fun loadMessages(){
        thread {
            val response = APIHelper.instance().interact(program.pid,InteractOption.CommentsInfo)
            if(response.success){
                // Kept so that showMessages can later fill its dialog from the same list.
                comment = Comment(response)
                runOnUiThread { loadMessageToView(comment!!.messageList) }
            }
        }
    }

    /**
     * Rebuilds both message lists from scratch. For example, with 12 messages and the dialog
     * closed, the count reads "12" plus the unit label, and the loop breaks at i=8, so the page
     * gets 8 rows. With the dialog open, the loop runs to the end: the page still gets 8 rows and
     * the dialog gets all 12.
     */
    internal fun loadMessageToView(messageList : List<Message>){

        val commentCountView = view!!.findViewById<TextView>(R.id.textMessageCount)

        if (commentCountView!=null){
            commentCountView.text = String.format(Locale.getDefault(),
                    "%d%s",
                    messageList.size,
                    getStringRes(tw.org.pribeno.nclibrary.R.string.label_intro_message_unit)
            )
        }

        // Both lists are cleared first, so a repeated load never duplicates rows.
        layoutMessageListView.removeAllViews()
        layoutMessageListInDialog?.removeAllViews()
        // With an empty list, both lists stay cleared and the show-more button keeps whatever
        // visibility it had.
        if(messageList.isNotEmpty()) {
            // there are messages, so offer the button to show them all
            view!!.findViewById<Button>(R.id.buttonShowMoreMessage)?.apply {
                visibility = View.VISIBLE
            }
            val mainActivity = activity
            if (mainActivity != null) {
                for (i in messageList.indices) {
                    // the page shows at most 8 messages; an open dialog gets them all
                    if(i>=8 && layoutMessageListInDialog?.isShown != true) break
                    val item = messageList[i]
                    // The parent only supplies layout params, because attachToRoot is false.
                    val itemView = LayoutInflater.from(mainActivity).inflate(
                            R.layout.recycler_item_message,
                            mainActivity.findViewById(R.id.layoutMessageList),
                            false)
                    val textView = itemView.findViewById<TextView>(R.id.textMessage)
                    if (textView != null) {
                        textView.text = item.comment
                        // Page rows are held to a single line, while dialog rows below wrap
                        // freely.
                        textView.setSingleLine()
                        textView.maxLines = 1
                    }
                    if(i<8) layoutMessageListView.addView(itemView)
                    // also add to the dialog list while it is shown
                    if(layoutMessageListInDialog!=null && layoutMessageListInDialog!!.isShown){
                        val itemInDialog = LayoutInflater.from(mainActivity).inflate(
                                R.layout.recycler_item_message,
                                layoutMessageListView,
                                false)
                        val textInDialog = itemInDialog.findViewById<TextView>(R.id.textMessage)
                        if (textInDialog != null) {
                            textInDialog.text = item.comment
                        }
                        layoutMessageListInDialog!!.addView(itemInDialog)
                    }
                }
            }
        }
    }
    //-----Button interaction control end

    //-----Recommend list controller

    private fun loadRecommendEBook(){
        thread{
            // Asks for suggestions tied to this program. An empty result falls back to the general
            // recommended list, and a failed request hides the whole section.
            val result = APIHelper.instance().ebookSuggestionList(program.pid)
            if(result.success) {
                val programList = Epg(result).programList
                runOnUiThread {
                    // Skips the update if the fragment has been detached while the request ran.
                    if(activity!=null) {
                        if (programList.size > 0) {
                            adapter.refreshList(programList)
                        } else {
                            loadHotRecommendEBook(adapter)
                        }
                    }
                }
            }else{
                DebugLog.w(TAG,"load extraRecommendList failed")
                // hide the recommend list on failure
                runOnUiThread{
                    view!!.findViewById<LinearLayout>(R.id.extraRecommendListRoot).also {
                        it.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Fetches the list for the EBookRecommend type. An empty list hides the section, but a failed
     * request is only logged and leaves the section as it was.
     */
    internal fun loadHotRecommendEBook(adapter: EpgListAdapter){
        val epgType = EpgType.EBookRecommend
        thread{
            val result = APIHelper.instance().metadataList(epgType.type,true)
            if(result.success) {
                val programList = Epg(result).programList
                runOnUiThread {
                    if(programList.size > 0) adapter.refreshList(programList)
                    else{
                        // hide the recommend list when there is nothing to show
                        view!!.findViewById<LinearLayout>(R.id.extraRecommendListRoot).also {
                            it.visibility = View.GONE
                        }
                    }
                }
            }else{
                DebugLog.w(TAG,"load hotEbookList failed")
            }
        }
    }

    /**
     * The comment button opens an input dialog, whereas the remote comment command posts its text
     * directly.
     */
    override fun onClick(v: View?) {
        when(v){
            view!!.findViewById<Button>(R.id.buttonShowDetail) -> showDetail()
            view!!.findViewById<Button>(R.id.buttonShowMoreMessage) -> showMessages()
            view!!.findViewById<FrameButton>(R.id.buttonStart) -> start()
            view!!.findViewById<FrameButton>(R.id.buttonLike) -> like()
            view!!.findViewById<FrameButton>(R.id.buttonBookmark) -> bookmark()
            view!!.findViewById<FrameButton>(R.id.buttonComment) -> showCommentDialog()
        }
    }

    //-----Control option , from IInteractControl
    override fun like(){
        // checkBusy runs first, then the in-flight flag stops a second tap from sending a
        // duplicate like.
        if(checkBusy()) return
        if(likeThreading) return
        likeThreading = true
        thread{
            // When the program is already liked, the request withdraws the like.
            val response = APIHelper.instance().interact(program.pid, if(isLike) InteractOption.Withdraw else InteractOption.Like)
            if(!response.success) {
                toast(getStringRes(R.string.message_response_failed))
                // Reset only on failure. On success, the loadInteraction below re-reads the like
                // state and clears the flag when it finishes.
                likeThreading = false
            }else runOnUiThread {
                loadInteraction()
            }
        }
    }

    /**
     * The current isBookmark picks between add and remove. On success, the new state comes from
     * the response body and the button is redrawn.
     */
    override fun bookmark(){
        if(checkBusy()) return
        if(bookmarkThreading) return
        bookmarkThreading = true
        thread{
            val response = if(!isBookmark) APIHelper.instance().bookmarkAdd(program.pid) else APIHelper.instance().bookmarkRemove(program.pid)
            if(response.success) {
                val json = JSONObject(response.body)
                // After an add, any "Result" except "0" counts as bookmarked. After a remove, the
                // state stays bookmarked unless "Result2" is "1", the removal's success. A missing
                // key reads as "" through optString, which means bookmarked after either.
                isBookmark = if(!isBookmark) json.optString("Result") != "0" else json.optString("Result2") != "1"
                introPresenter.favorite(isBookmark)
                runOnUiThread {
                    view!!.findViewById<FrameButton>(R.id.buttonBookmark)?.also{
                        changeState(it,isBookmark)
                    }
                    // Reloaded so that the favorite count shown in the interaction info follows
                    // the change.
                    loadInteraction()
                }
            }else {
                toast(getStringRes(R.string.message_response_failed))
            }
            // Cleared after either outcome, once the UI work has been posted.
            bookmarkThreading = false
        }
    }

    // asks for a comment text and posts it
    override fun showCommentDialog() {
        if(checkBusy()) return
        showInputDialog(getStringRes(tw.org.pribeno.nclibrary.R.string.button_intro_message_hint)){
            comment(it)
        }
    }

    /**
     * Has no busy check or in-flight guard, so each call posts its text. A successful post reloads
     * the totals and the messages, which also refreshes an open message dialog.
     */
    override fun comment(text : String){
        thread{
            val response = APIHelper.instance().commentAdd(program.pid,text)
            if(response.success){
                runOnUiThread{
                    loadInteraction()
                    loadMessages()
                }
            }else{
                toast(getStringRes(R.string.message_response_failed))
            }
        }
    }

    override fun start() {
        if(checkBusy()) return

        // ask the server for the last read page so reading can be resumed
        thread{
            val result = APIHelper.instance().ebookLastRecordPage(program.pid)
            if(result.success){
                val json = JSONObject(result.body)
                // optString gives an empty string when "page_url" is missing, which is handled the
                // same way as an empty page_url.
                val recordUrl = json.optString("page_url")

                runOnUiThread{
                    if(recordUrl.isNotEmpty()) {
                        // Blocks remote commands until the user answers the yes/no dialog.
                        requesting = true
                        showConfirmDialog(
                            getStringRes(R.string.message_intro_continued_read) ,
                            R.string.yes,
                            {
                                requesting = false
                                activity?.also {
                                    it.changeFragment(EBookReader.instance(program, recordUrl), true)
                                }
                            },
                            R.string.no,
                            {
                                requesting = false
                                activity?.also {
                                    // An empty page URL opens the reader from the beginning.
                                    it.changeFragment(EBookReader.instance(program, ""), true)
                                }
                            }
                        )
                    }else {
                        activity?.also {
                            it.changeFragment(EBookReader.instance(program, ""), true)
                        }
                    }
                }
            }else{
                // On a failed request, the reader is not opened.
                toast(getStringRes(R.string.message_response_failed))
            }
        }
    }

    override fun showDetail(){
        if(checkBusy()) return
        // A missing synopsis shows an empty dialog instead of failing.
        showMessageDialog(program.synopsis?.content ?: "", true)
    }

    override fun showMessages(){
        if(checkBusy()) return
        // Lists every message with no cap of 8. It stores the dialog's list view so that later
        // loads through loadMessageToView can refill it while it is shown.
        if(comment!=null) showCustomDialog(R.layout.dialog_message_list) {
            layoutMessageListInDialog = it.findViewById(R.id.layoutMessageList)
            val messageList = comment!!.messageList
            if(messageList.isNotEmpty()){
                for(message in messageList){
                    val messageView = LayoutInflater.from(activity!!).inflate(R.layout.recycler_item_message,view!!.findViewById<LinearLayout>(R.id.layoutMessageList),false)
                    val textMessage = messageView.findViewById<TextView>(R.id.textMessage)
                    textMessage.text = message.comment
                    layoutMessageListInDialog!!.addView(messageView)
                }
            }
            if (it.window != null) {
                val layoutParams = it.window.attributes
                val point = Point()
                it.window.windowManager.defaultDisplay.getSize(point)
                // Half the display width, so 1920 px gives 960 px.
                layoutParams.width = point.x / 2
                // The height is 90% of the poster height dimension. Multiplying before dividing
                // keeps precision: 405 px gives 3645 / 10 = 364 px.
                layoutParams.height = 9 * resources.getDimensionPixelOffset(R.dimen.intro_poster_height) / 10
                it.window.attributes = layoutParams
            }
        }
    }
    //-----End Control option

    companion object {
        /**
         * The program is assigned straight to the field, not through the fragment's arguments
         * bundle.
         */
        fun instance(program: Program) : EbookIntro{
            val fragment = EbookIntro()
            fragment.program = program
            return fragment
        }
    }
}
