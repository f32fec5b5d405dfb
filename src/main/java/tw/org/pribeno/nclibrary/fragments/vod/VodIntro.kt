/*
 * Shows one on-demand program's detail page: poster, title, metadata, like and bookmark state,
 * comments and a recommendation list. It responds both to on-screen clicks and to text commands
 * passed to complexControl. Each network call runs on a background thread through APIHelper, and
 * its result is applied on the UI thread through runOnUiThread. Like and bookmark state live in
 * isLike and isBookmark, are reported to IntroPresenter, and are guarded by the likeThreading and
 * bookmarkThreading flags so a new request is refused while one is in flight. Playback goes
 * through start, which asks the server for permission, may go through purchase, and then loads PPt
 * data before switching to VodPlayer.
 */
package tw.org.pribeno.nclibrary.fragments.vod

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

import java.util.Locale

import kotlin.concurrent.thread

import org.json.JSONException
import org.json.JSONObject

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
import tw.org.pribeno.nclibrary.model.PPt
import tw.org.pribeno.nclibrary.model.PPtTimer
import tw.org.pribeno.nclibrary.model.Program
import tw.org.pribeno.nclibrary.model.VodPPt
import tw.org.pribeno.nclibrary.model.VodPPtTimer
import tw.org.pribeno.nclibrary.tool.DebugLog

/**
 * The fragment is its own click listener and also implements the remote-control interfaces, so
 * buttons and commands end up in the same action methods.
 */
class VodIntro : MainBaseFragment(), IInteractControl, IDetail, View.OnClickListener {
    /**
     * Must be set before onCreate's view work. Only instance sets it, and the arguments bundle
     * does not carry it.
     */
    internal lateinit var program: Program
    /**
     * Assigned on a background thread in loadInteraction after a successful response, then read in
     * the UI block posted right after.
     */
    internal lateinit var interaction: Interaction
    /**
     * Null until the first successful loadMessages. While it is null, showMessages does nothing.
     */
    internal var comment: Comment? = null
    /**
     * Chooses whether like() sends Withdraw or Like. Only loadInteraction overwrites it.
     */
    internal var isLike = false
    /**
     * Chooses whether bookmark() adds or removes. loadBookmark and bookmark both overwrite it from
     * server responses.
     */
    internal var isBookmark = false
    internal lateinit var introPresenter: IntroPresenter
    internal val TAG = javaClass.simpleName
    internal lateinit var adapter: EpgListAdapter
    /**
     * True while loadInteraction or a like request is running. like() returns early while it is
     * set.
     */
    internal var likeThreading = false
    /**
     * True only while bookmark() has a request in flight. loadBookmark does not touch it.
     */
    internal var bookmarkThreading = false

    /**
     * The on-page message list, which holds at most eight rows. It is assigned in onViewCreated
     * before any load starts.
     */
    private lateinit var layoutMessageListView: LinearLayout
    /**
     * Set when the message dialog is first built and kept afterwards. loadMessageToView checks
     * isShown before filling it.
     */
    private var layoutMessageListInDialog: LinearLayout? = null

    /**
     * The four labels are read once in onCreate, and changeState swaps between them.
     */
    private lateinit var buttonLabelLike: String
    private lateinit var buttonLabelDislike: String
    private lateinit var buttonLabelFavorite: String
    private lateinit var buttonLabelCancelFavorite: String

    companion object {
        /**
         * The Bundle is attached empty. The program travels only through the field.
         */
        fun instance(program: Program): VodIntro {
            val fragment = VodIntro()
            val args = Bundle()
            fragment.arguments = args
            fragment.program = program
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapter exists before onViewCreated attaches it to the recommendation list.
        // activity!! requires the fragment to be attached at this point.
        adapter = EpgListAdapter(activity!!)
        introPresenter = IntroPresenter(activity)

        buttonLabelLike = getStringRes(R.string.button_intro_like)
        buttonLabelDislike = getStringRes(R.string.button_intro_dislike)
        buttonLabelFavorite = getStringRes(R.string.button_intro_favorite)
        buttonLabelCancelFavorite = getStringRes(R.string.button_intro_cancel_favorite)
    }

    override fun initView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_vod_intro, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        layoutMessageListView = findViewById(R.id.layoutMessageList)
        val recommendList = view.findViewById<EpgListView>(R.id.extraRecommendList)
        recommendList.setAdapter(adapter)

        DebugLog.i(TAG, "program: $program")

        // SIZE_ORIGINAL makes Glide keep the image's own pixel size instead of fitting it to the
        // ImageView's measured size.
        Glide.with(this)
            .load(program.posterUrl)
            .apply(RequestOptions().override(com.bumptech.glide.request.target.Target.SIZE_ORIGINAL))
            .into(view.findViewById<AppCompatImageView>(R.id.imagePoster))
        // Raises the poster card above sibling views it overlaps, so it is drawn on top.
        view.findViewById<CardView>(R.id.posterLayout).bringToFront()
        view.findViewById<TextView>(R.id.textTitle).text = program.title
        // Builds one line of three label/value pairs joined with full-width colons and bars. The
        // duration passes through setTimeStr, e.g. 5400 seconds gives "1 <hour> 30 <minute>".
        view.findViewById<TextView>(R.id.textDetailIntro).text =
            String.format(Locale.getDefault(),
                          "%s：%s｜%s：%s｜%s：%s", getStringRes(R.string.label_intro_classic),
                          program.classification, getStringRes(R.string.label_intro_duration),
                          setTimeStr(program.duration), getStringRes(R.string.label_intro_type),
                          program.type)
        view.findViewById<TextView>(R.id.textDetailActor).text =
            String.format(Locale.getDefault(), "%s", program.actor)
        // When there is no synopsis the text is set to null, which a TextView shows as empty.
        view.findViewById<TextView>(R.id.textDetail).text =
            program.synopsis?.content

        // The four loads below each start their own background request, and their results arrive
        // on the UI thread in any order.
        initButton()
        loadInteraction()
        loadBookmark()
        loadMessages()
        loadRecommendVod()

        // Puts initial focus on the play button so key or remote navigation starts there.
        view.findViewById<FrameButton>(R.id.buttonStart).requestFocus()
    }

    /**
     * Refreshes only the server-backed likes, bookmark and comments. Header text and
     * recommendations stay as first loaded.
     */
    override fun restore() {
        super.restore()
        loadInteraction()
        loadBookmark()
        loadMessages()
    }

    /**
     * Maps a remote command string to the same action as the matching button, and an unrecognised
     * string does nothing. The comment command carries its own text instead of opening the input
     * dialog.
     */
    override fun complexControl(controlEvents: String) {
        when {
            controlEvents == Command.infoDetail.command   -> showDetail()
            controlEvents == Command.infoMessage.command  -> showMessages()
            controlEvents == Command.infoStart.command    -> start()
            controlEvents == Command.infoLike.command     -> like()
            controlEvents == Command.infoBookmark.command -> bookmark()
            // This case is checked last and uses contains rather than equality, because the
            // command carries its text after a colon. Everything after the first colon is sent:
            // for "<command>:a:b" the comment is "a:b". Without a colon nothing is sent.
            controlEvents.contains(Command.infoComment.command) -> {
                val command = controlEvents.split(":", limit = 2)
                if (command.size > 1) {
                    val message = command[1]
                    comment(message)
                }
            }
        }
    }

    /**
     * All six buttons share this fragment as listener, and onClick tells them apart by comparing
     * view identity.
     */
    private fun initButton() {
        val listener = this
        val buttonShowDetail = view!!.findViewById<Button>(R.id.buttonShowDetail)
        val buttonShowMoreMessage = view!!.findViewById<Button>(R.id.buttonShowMoreMessage)
        val buttonStart = view!!.findViewById<FrameButton>(R.id.buttonStart)
        val buttonLike = view!!.findViewById<FrameButton>(R.id.buttonLike)
        val buttonBookmark = view!!.findViewById<FrameButton>(R.id.buttonBookmark)
        val buttonComment = view!!.findViewById<FrameButton>(R.id.buttonComment)

        setOnClickListener(listener, buttonShowDetail, buttonShowMoreMessage, buttonStart, buttonLike, buttonBookmark,
                           buttonComment)
    }

    /**
     * Identifies the button by comparing it with the looked-up like and bookmark views. When state
     * is true it shows the undo label (dislike or cancel favourite) with border icons; otherwise
     * it shows the action label with normal icons.
     */
    internal fun changeState(button: FrameButton,
                             state: Boolean) {
        when (button) {
            view!!.findViewById<FrameButton>(R.id.buttonLike) -> {
                if (state) {
                    button.setText(buttonLabelDislike)
                    button.setDrawableStartDefault(ContextCompat.getDrawable(button.context,
                                                                             R.drawable.ic_like_border_black))
                    button.setDrawableStartPressed(ContextCompat.getDrawable(button.context,
                                                                             R.drawable.ic_like_border_white))
                } else {
                    button.setText(buttonLabelLike)
                    button.setDrawableStartDefault(ContextCompat.getDrawable(button.context,
                                                                             R.drawable.ic_like_normal_black))
                    button.setDrawableStartPressed(ContextCompat.getDrawable(button.context,
                                                                             R.drawable.ic_like_normal_white))
                }
            }
            view!!.findViewById<FrameButton>(R.id.buttonBookmark) -> {
                if (state) {
                    button.setText(buttonLabelCancelFavorite)
                    button.setDrawableStartDefault(ContextCompat.getDrawable(button.context,
                                                                             R.drawable.ic_collection_border_black))
                    button.setDrawableStartPressed(ContextCompat.getDrawable(button.context,
                                                                             R.drawable.ic_collection_border_white))
                } else {
                    button.setText(buttonLabelFavorite)
                    button.setDrawableStartDefault(ContextCompat.getDrawable(button.context,
                                                                             R.drawable.ic_collection_normal_black))
                    button.setDrawableStartPressed(ContextCompat.getDrawable(button.context,
                                                                             R.drawable.ic_collection_normal_white))
                }
            }
        }
        // Runs for any button passed in, which ends the disabled state set by loadInteraction or
        // loadBookmark.
        button.isEnabled = true
    }

    internal fun loadInteraction() {
        // Set before the request so a like tap during the totals reload is refused by like().
        likeThreading = true
        val buttonLike = view!!.findViewById<FrameButton>(R.id.buttonLike)
        // The button stays disabled until changeState runs on a successful response.
        buttonLike.isEnabled = false
        thread {
            // InteractOption.Total returns the like state together with the like, playlist and
            // view counts read below.
            val response = APIHelper.instance().interact(program.pid, InteractOption.Total)

            if (response.success) {
                interaction = Interaction(response)
                isLike = interaction.likeInfo.hasLike
                // The presenter is told the new state from the background thread, before the UI
                // block runs.
                introPresenter.like(isLike)

                runOnUiThread {
                    val button = view!!.findViewById<FrameButton>(R.id.buttonLike)
                    button?.also {
                        changeState(button, isLike)
                    }
                    // The playlist count is what the view shows as the favourite count.
                    val textDetailInteraction = view!!.findViewById<InteractionInfo>(R.id.textDetailInteraction)
                    textDetailInteraction?.apply {
                        setLikeCount(interaction.likeInfo.likeCount)
                        setFavoriteCount(interaction.playListCount)
                        setViewCount(interaction.viewCount)
                    }
                }
            }

            // Cleared whether or not the response succeeded, so like() is accepted again in both
            // cases.
            likeThreading = false
        }
    }

    /**
     * Shares no flag with bookmark(). It only disables the button and re-enables it through
     * changeState when a response succeeds.
     */
    private fun loadBookmark() {
        val buttonBookmark = view!!.findViewById<FrameButton>(R.id.buttonBookmark)
        buttonBookmark.isEnabled = false
        thread {
            val response = APIHelper.instance().bookmarkExist(program.pid)

            if (response.success) {
                val responseJSON = JSONObject(response.body)
                // optString returns "" for a missing key, so only a Result of exactly "1" counts
                // as bookmarked.
                isBookmark = responseJSON.optString("Result") == "1"
                introPresenter.favorite(isBookmark)

                runOnUiThread {
                    val button = view!!.findViewById<FrameButton>(R.id.buttonBookmark)
                    button?.also {
                        changeState(button, isBookmark)
                    }
                }
            }
        }
    }

    /**
     * Keeps the parsed Comment in the field so showMessages can build its dialog from it without
     * another request.
     */
    internal fun loadMessages() {
        thread {
            val response = APIHelper.instance().interact(program.pid, InteractOption.CommentsInfo)

            if (response.success) {
                comment = Comment(response)

                runOnUiThread {
                    // Reads the field just assigned on the background thread above.
                    loadMessageToView(comment!!.messageList)
                }
            }
        }
    }

    /**
     * The count label uses the full list size, even though the page shows at most eight rows. For
     * example, 12 messages show "12" plus the unit, with 8 rows.
     */
    internal fun loadMessageToView(messageList: List<Message>) {
        val textMessageCount = view!!.findViewById<TextView>(R.id.textMessageCount)
        textMessageCount?.text =
            String.format(Locale.getDefault(), "%d%s", messageList.size,
                          getStringRes(R.string.label_intro_message_unit))

        // Both lists are emptied first so a reload replaces rows instead of appending to them.
        layoutMessageListView.removeAllViews()
        if (layoutMessageListInDialog != null) {
            layoutMessageListInDialog!!.removeAllViews()
        }
        // With an empty list, the show-more button keeps whatever visibility it had and both lists
        // stay empty.
        if (messageList.isNotEmpty()) {
            val button = view!!.findViewById<Button>(R.id.buttonShowMoreMessage)
            button?.visibility =
                View.VISIBLE

            // 頁面上最多顯示 8 則留言
            for (index in 0 until messageList.size) {
                // Checked on every pass. Once the fragment is detached, the remaining rows are
                // skipped.
                val activity = activity
                if (activity != null) {
                    // Returning ends the whole method, so the page list gets at most the first 8
                    // messages (indexes 0 to 7), and an open dialog list gets them all.
                    if (index >= 8 && layoutMessageListInDialog?.isShown != true) {
                        return
                    }
                    val message = messageList[index]
                    // The parent is passed only for layout parameters, and the row is added
                    // explicitly below.
                    val layout = LayoutInflater.from(activity)
                        .inflate(R.layout.recycler_item_message,
                                 activity.findViewById<LinearLayout>(R.id.layoutMessageList),
                                 false)

                    val textMessage = layout.findViewById<TextView>(R.id.textMessage)
                    textMessage?.apply {
                        text = message.comment
                        // Page rows are cut to one line. Dialog rows built below and in
                        // showMessages do not set this.
                        setSingleLine()
                        maxLines = 1
                    }

                    // Example: 10 messages with the dialog open puts indexes 0 to 7 on the page
                    // and in the dialog, while 8 and 9 go to the dialog only.
                    if (index < 8) layoutMessageListView.addView(layout)

                    // A second row is inflated because one view can have only one parent.
                    if (layoutMessageListInDialog != null && layoutMessageListInDialog!!.isShown) {
                        val layoutInDialog = LayoutInflater.from(activity)
                            .inflate(R.layout.recycler_item_message,
                                     layoutMessageListView,
                                     false)

                        val textMessageInDialog = layoutInDialog.findViewById<TextView>(R.id.textMessage)
                        textMessageInDialog?.text = message.comment

                        layoutMessageListInDialog!!.addView(layoutInDialog)
                    }
                }
            }
        }
    }

    /**
     * Shows related recommendations, falls back to the hot list when that list is empty, and hides
     * the section when the request fails.
     */
    private fun loadRecommendVod() {
        // 載入相關推薦影片，清單為空時改抓熱門推薦影片
        thread {
            val response = APIHelper.instance().metadataRecommendList(program.pid)
            if (response.success) {
                val programList = Epg(response).programList

                runOnUiThread {

                    // activity 不為 null 即繼續執行，否則放棄操作
                    activity?.also {
                        // When the fragment is detached, neither the refresh nor the fallback
                        // happens.
                        if (programList.size > 0) {
                            // 相關推薦影片清單非空，刷新畫面
                            adapter.refreshList(programList)

                        } else {
                            // 相關推薦影片清單為空，改抓熱門推薦影片
                            loadHotRecommendVod(adapter)
                        }
                    }
                }

            } else {
                // 發生錯誤，忽略並隱藏相關推薦影片清單
                DebugLog.w(TAG, "load extraRecommendList failed")
                runOnUiThread {
                    val recommendListRoot: LinearLayout? = view!!.findViewById(R.id.extraRecommendListRoot)
                    recommendListRoot?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Takes the adapter as a parameter and requests the VodMovieRecommend list. A failed request
     * is only logged, so the section keeps its current contents.
     */
    internal fun loadHotRecommendVod(adapter: EpgListAdapter) {

        val epgType = EpgType.VodMovieRecommend
        thread {
            val response = APIHelper.instance().metadataList(epgType.type, true)
            if (response.success) {
                val programList = Epg(response).programList

                runOnUiThread {

                    // 熱門影片清單非空，刷新畫面
                    if (programList.size > 0) {
                        adapter.refreshList(programList)

                    } else {
                        // 熱門影片清單為空，隱藏清單
                        val recommendListRoot: LinearLayout? = view!!.findViewById(R.id.extraRecommendListRoot)
                        // Hides the whole recommendation section, not just the list inside it.
                        recommendListRoot?.visibility =
                            View.GONE
                    }
                }

            } else {
                // 發生錯誤，忽略
                DebugLog.w(TAG, "load hotVodList failed")
            }
        }
    }

    /**
     * Compares the clicked view by identity with each button. The comment button opens the input
     * dialog rather than posting directly.
     */
    override fun onClick(v: View?) {
        when (v) {
            view!!.findViewById<Button>(R.id.buttonShowDetail) -> {
                showDetail()
            }
            view!!.findViewById<Button>(R.id.buttonShowMoreMessage) -> {
                showMessages()
            }
            view!!.findViewById<FrameButton>(R.id.buttonStart) -> {
                start()
            }
            view!!.findViewById<FrameButton>(R.id.buttonLike) -> {
                like()
            }
            view!!.findViewById<FrameButton>(R.id.buttonBookmark) -> {
                bookmark()
            }
            view!!.findViewById<FrameButton>(R.id.buttonComment) -> {
                showCommentDialog()
            }
        }
    }

    /**
     * checkBusy comes from the base fragment and runs before the flag test. isLike is not flipped
     * here; the server's new state comes back through loadInteraction.
     */
    override fun like() {
        if (checkBusy()) {
            return
        }

        if (likeThreading) {
            return
        }
        likeThreading = true

        thread {
            val response = APIHelper.instance().interact(program.pid,
                                                         when {
                                                             isLike -> InteractOption.Withdraw
                                                             else   -> InteractOption.Like
                                                         })

            if (response.success) {
                runOnUiThread {
                    // loadInteraction sets likeThreading again and clears it when its own request
                    // ends, so the flag stays set across the reload.
                    loadInteraction()
                }

            } else {
                toast(getStringRes(R.string.message_response_failed))
                // Cleared here only on failure. On success, loadInteraction clears it.
                likeThreading = false
            }
        }
    }

    /**
     * Unlike like(), this updates isBookmark from the response body instead of reloading the
     * state, then refreshes the counts.
     */
    override fun bookmark() {
        if (checkBusy()) {
            return
        }

        if (bookmarkThreading) {
            return
        }
        bookmarkThreading = true

        thread {
            val response = when {
                !isBookmark -> APIHelper.instance().bookmarkAdd(program.pid)
                else        -> APIHelper.instance().bookmarkRemove(program.pid)
            }

            if (response.success) {
                val responseJson = JSONObject(response.body)
                // After an add, the item counts as bookmarked unless Result is "0", so a missing
                // key counts as bookmarked. After a remove, it stays bookmarked unless Result2 is
                // exactly "1". For example, a remove answered without Result2 gives "" != "1",
                // which is true.
                isBookmark = when {
                    !isBookmark -> responseJson.optString("Result") != "0"
                    else        -> responseJson.optString("Result2") != "1"
                }
                introPresenter.favorite(isBookmark)

                runOnUiThread {
                    val button = view!!.findViewById<FrameButton>(R.id.buttonBookmark)
                    button?.also {
                        changeState(button, isBookmark)
                    }
                    // Reloads the totals so the favourite count matches the new state.
                    loadInteraction()
                }

            } else {
                toast(getStringRes(R.string.message_response_failed))
            }
            // Cleared after both success and failure.
            bookmarkThreading = false
        }
    }

    /**
     * The text typed into the dialog is handed to comment, the same path the remote comment
     * command uses.
     */
    override fun showCommentDialog() {
        if (checkBusy()) {
            return
        }

        showInputDialog(getStringRes(R.string.button_intro_message_hint)) {
            comment(it)
        }
    }

    /**
     * Has no busy check and no in-flight flag, so repeated calls post repeated comments. On
     * success it reloads both the counts and the message list.
     */
    override fun comment(text: String) {
        thread {
            val response = APIHelper.instance().commentAdd(program.pid, text)

            if (response.success) {
                runOnUiThread {
                    loadInteraction()
                    loadMessages()
                }
            } else {
                toast(getStringRes(R.string.message_response_failed))
            }
        }
    }

    /**
     * Asks the server whether this program may play and acts on its permission value. Any message
     * collected along the way is shown once at the end, and an empty message shows nothing.
     */
    override fun start() {

        if (checkBusy()) {
            return
        }

        thread {
            val response = APIHelper.instance().smsAvailable(program.pid)
            var message = ""
            if (response.success) {
                try {
                    val checkJSON = JSONObject(response.body)
                    // 999 is the default when the key is absent, and that case is treated as a
                    // failed response below.
                    val permission = checkJSON.optInt("permission", 999)

                    if (permission != 999) {
                        when (permission) {
                            // This branch runs on the background thread. It loads PPt data
                            // synchronously under a progress dialog and switches to the player
                            // only on the UI thread.
                            0 -> {
                                activity?.let { it ->
                                    showProgressDialog(getStringRes(R.string.progress_message_load_epg_data))
                                    val ppt = getAllPPt()
                                    val pptTimer = getAllPPtTimer()
                                    dismissDialog()
                                    it.runOnUiThread {
                                        it.changeFragment(VodPlayer.instance(program,
                                                                             ppt,
                                                                             pptTimer),
                                                          true)
                                    }
                                }
                            }
                            1 -> {
                                // Price and duration stay strings because both are sent back
                                // unchanged to purchase.
                                val p = checkJSON.optString("price", "")
                                val d = checkJSON.optString("duration", "")

                                // A price that does not parse as a number skips both paths and
                                // leaves the message empty, so nothing is shown. For example, "0"
                                // buys at once because 0.0 < 1, while "30" asks for confirmation
                                // first.
                                p.toDoubleOrNull()?.also {
                                    if (it < 1) {
                                        purchase(p, d)
                                    } else {
                                        showConfirmDialog(
                                                getStringRes(R.string.message_intro_need_purchase) + "\n"
                                                        + getStringRes(R.string.message_intro_purchase_price) + "：" + p + "\n"
                                                        + getStringRes(R.string.message_intro_purchase_date) + "：" + d,
                                                R.string.confirm
                                        ) {
                                            purchase(p, d)
                                        }
                                    }
                                }
                            }
                            // A permission value other than 0, 1 or 2 leaves the message empty and
                            // does nothing.
                            2 -> {
                                message = getStringRes(R.string.message_intro_purchase_denied)
                            }
                        }
                    } else {
                        message = getStringRes(R.string.message_response_failed)
                    }

                } catch (e: JSONException) {
                    // A body that is not valid JSON ends here with the parser's message appended.
                    message = getStringRes(R.string.message_response_failed) + ": " + e.message
                }

            } else {
                // The server's "error" field becomes the message. If the fragment is detached, the
                // message stays empty and no dialog appears.
                if (activity != null) {
                    try {
                        message = JSONObject(response.errorBody).optString("error", "")
                    } catch (e: JSONException) {
                        message = getStringRes(R.string.message_response_failed) + ": " + e.message
                    }
                }
            }
            if (message.isNotEmpty()) {
                showMessageDialog(message)
            }
        }
    }

    /**
     * On success it calls start again, which queries permission afresh and acts on the new answer.
     */
    internal fun purchase(price: String,
                          duration: String) {
        thread {
            val response = APIHelper.instance().smsPurchase(program.pid, price, duration)

            if (response.success) {
                start()
            } else {
                val message = try {
                    JSONObject(response.errorBody).optString("error", "")
                } catch (e: JSONException) {
                    getStringRes(R.string.message_response_failed) + ": " + e.message
                }
                // The failure prefix is added here on top of whatever the message already holds.
                showMessageDialog(getStringRes(R.string.message_response_failed) + ": " + message)
            }
        }
    }

    /**
     * Shows the synopsis in a message dialog, or an empty string when there is none.
     */
    override fun showDetail() {
        if (checkBusy()) {
            return
        }

        val detailText = program.synopsis?.content ?: ""
        showMessageDialog(detailText, true)
    }

    /**
     * Does nothing until a Comment has loaded. The dialog lists every message with no eight-row
     * limit, and its list is remembered so later loadMessageToView calls refresh it.
     */
    override fun showMessages() {
        if (checkBusy()) {
            return
        }

        comment?.also {
            showCustomDialog(R.layout.dialog_message_list) {
                // Inside this block "it" is the dialog, which is why the messages are read from
                // the field below.
                layoutMessageListInDialog = it.findViewById(R.id.layoutMessageList)

                val messageList = comment!!.messageList

                if (messageList.isNotEmpty()) {
                    for (message in messageList) {
                        val layout = LayoutInflater.from(activity)
                            .inflate(R.layout.recycler_item_message,
                                     view!!.findViewById<LinearLayout>(R.id.layoutMessageList),
                                     false)

                        val textMessage = layout.findViewById<TextView>(R.id.textMessage)
                        textMessage?.text = message.comment

                        layoutMessageListInDialog!!.addView(layout)
                    }
                }

                // 調整對話框大小
                val window = it.window
                if (window != null) {
                    val lp = window.attributes

                    val p = Point()
                    window.windowManager.defaultDisplay.getSize(p)

                    // The width is half the display width, e.g. 960 px on a 1920 px display. The
                    // height is 90% of the poster height dimension.
                    lp.width = p.x * 1 / 2
                    lp.height = resources.getDimensionPixelOffset(R.dimen.intro_poster_height) * 9 / 10
                    window.attributes = lp
                }
            }
        }
    }

    /**
     * Runs its request on the calling thread, so it must be called off the UI thread, as start
     * does. It returns the first entry whose vodId matches this program, or null when none matches
     * or the request fails.
     */
    internal fun getAllPPt(): PPt? {
        var ppt: PPt? = null
        val response = APIHelper.instance().metadataList(EpgType.PPt.type)

        if (response.success) {
            val vodPPT = VodPPt(response)

            for (element in vodPPT.pptList) {
                if (element.vodId == program.pid) {
                    ppt = element
                    break
                }
            }
        }
        return ppt
    }

    /**
     * Keeps only timer entries for this program, ordered by programTime. The list stays empty when
     * the request fails.
     */
    internal fun getAllPPtTimer(): List<PPtTimer> {
        val pptTimerInfo = mutableListOf<PPtTimer>()
        val ppttimer: VodPPtTimer
        val response = APIHelper.instance().metadataList(EpgType.PPtTimer.type)
        if (response.success) {
            ppttimer = VodPPtTimer(response)

            runOnUiThread {
                try {
                    pptTimerInfo.addAll(ppttimer.pptTimerList
                                            .filter { it.programId == program.pid }
                                            .sortedBy { it.programTime })

                } catch (e: NoSuchElementException) {
                    DebugLog.e(TAG, "PPtTimer exception with: " + e.message)
                    e.printStackTrace()
                }
            }
        }
        return pptTimerInfo
    }

    /**
     * Splits a number of seconds into hours, minutes and seconds and leaves out zero parts. Forms
     * without hours start with a space. The result is never null, and 0 or a negative value gives
     * "".
     */
    fun setTimeStr(duration: Int): String? {
        var durationStr = ""
        var seconds = duration
        val hour = seconds / 3600

        seconds %= 3600
        val minute = seconds / 60

        seconds %= 60
        val second = seconds

        // For example, 3725 gives "1 <hour> 2 <minute> 5 <second>", 3605 gives "1 <hour> 5
        // <second>", and 90 gives " 1 <minute> 30 <second>".
        if (second > 0) {
            if (minute > 0) {
                if (hour > 0)
                    durationStr = hour.toString() + " " + getStringRes(R.string.label_duration_hour) +
                            " " + minute + " " + getStringRes(R.string.label_duration_minute) + " " + second +
                            " " + getStringRes(R.string.label_duration_second)
                else
                    durationStr = " " + minute + " " + getStringRes(R.string.label_duration_minute) +
                            " " + second + " " + getStringRes(R.string.label_duration_second)
            } else if (hour > 0)
                durationStr = hour.toString() + " " + getStringRes(R.string.label_duration_hour) +
                        " " + second + " " + getStringRes(R.string.label_duration_second)
            else
                durationStr = " " + second +
                        " " + getStringRes(R.string.label_duration_second)
        } else {
            // With no leftover seconds, 7200 gives "2 <hour>" and 600 gives " 10 <minute>".
            if (minute > 0) {
                if (hour > 0)
                    durationStr = hour.toString() + " " + getStringRes(R.string.label_duration_hour) +
                            " " + minute + " " + getStringRes(R.string.label_duration_minute)
                else
                    durationStr = " " + minute + " " + getStringRes(R.string.label_duration_minute)
            } else if (hour > 0)
                durationStr = hour.toString() + " " + getStringRes(R.string.label_duration_hour)
        }

        return durationStr
    }

}
