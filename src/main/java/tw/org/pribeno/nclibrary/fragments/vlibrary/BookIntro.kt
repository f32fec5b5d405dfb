/*
 * Shows one book's detail page (poster, QR image, title, type line, synopsis, like, favorite and
 * view counts, and the latest comments) and runs its like, bookmark, comment, start and detail
 * actions. The actions can come from button clicks or from command strings passed to
 * complexControl. Each network call runs on a background thread through APIHelper, and view
 * updates are posted back with runOnUiThread. The likeThreading and bookmarkThreading flags drop
 * repeat taps while a request is pending. After a change, the page re-fetches its state: a like or
 * bookmark calls loadInteraction, and a new comment also calls loadMessages. book must be set
 * through instance before the view is created.
 */
package tw.org.pribeno.nclibrary.fragments.vlibrary

import android.graphics.Point
import android.os.Bundle
import android.support.constraint.ConstraintSet
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.CardView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target.SIZE_ORIGINAL
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject
import android.support.constraint.ConstraintLayout
import tw.org.pribeno.nclibrary.R
import tw.org.pribeno.nclibrary.apis.APIHelper
import tw.org.pribeno.nclibrary.apis.InteractOption
import tw.org.pribeno.nclibrary.connector.socket.Command
import tw.org.pribeno.nclibrary.connector.socket.presenter.IntroPresenter
import tw.org.pribeno.nclibrary.custom.view.FrameButton
import tw.org.pribeno.nclibrary.custom.view.InteractionInfo
import tw.org.pribeno.nclibrary.fragments.MainBaseFragment
import tw.org.pribeno.nclibrary.interfaces.IDetail
import tw.org.pribeno.nclibrary.interfaces.IInteractControl
import tw.org.pribeno.nclibrary.model.Book
import tw.org.pribeno.nclibrary.model.Comment
import tw.org.pribeno.nclibrary.model.Interaction
import tw.org.pribeno.nclibrary.model.Message

class BookIntro : MainBaseFragment(), IInteractControl, IDetail, View.OnClickListener {

	/**
	 * Assigned in onViewCreated; loadMessageToView writes to it, so message loading must not start
	 * before the view exists.
	 */
	lateinit private var layoutMessageListView : LinearLayout
	/**
	 * Set only by instance(); a fragment built any other way throws on the first read of book in
	 * onViewCreated.
	 */
	lateinit var book : Book
	/**
	 * Null until showMessages opens the list dialog; loadMessageToView adds rows to it only while
	 * it is shown.
	 */
	private var layoutMessageListInDialog : LinearLayout? = null
	/**
	 * Assigned only after a successful Total fetch in loadInteraction; reading it earlier throws.
	 */
	lateinit var interaction : Interaction
	/**
	 * Null until the first successful CommentsInfo fetch; showMessages does nothing while it is
	 * null.
	 */
	var comment : Comment? = null

	// variables

	lateinit var introPresenter : IntroPresenter
	private lateinit var buttonLabelLike : String
	private lateinit var buttonLabelDislike : String
	private lateinit var buttonLabelFavorite : String
	private lateinit var buttonLabelCancelFavorite : String
	/**
	 * After a successful like request this stays true until the follow-up loadInteraction thread
	 * ends, so like() ignores taps for the whole round trip.
	 */
	var likeThreading = false
	var bookmarkThreading = false
	/**
	 * These two flags decide add versus remove and like versus withdraw; they are written on
	 * background threads.
	 */
	var isBookmark = false
	var isLike = false

	companion object {
		fun instance(book : Book) : BookIntro {
			val fragment = BookIntro()
			fragment.book = book
			return fragment
		}
	}

	private val TAG = javaClass.simpleName

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		introPresenter = IntroPresenter(activity)
		// Labels are cached once here so changeState can swap them without further resource
		// lookups.
		buttonLabelLike = getStringRes(R.string.button_intro_like)
		buttonLabelDislike = getStringRes(R.string.button_intro_dislike)
		buttonLabelFavorite = getStringRes(R.string.button_intro_favorite)
		buttonLabelCancelFavorite = getStringRes(R.string.button_intro_cancel_favorite)
	}

	override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View? {
		return inflater.inflate(R.layout.fragment_vlibrary_intro, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		layoutMessageListView = findViewById(R.id.layoutMessageList)
		// SIZE_ORIGINAL makes Glide load the image at its source size rather than the target
		// view's size.
		Glide.with(this)
				.load(book.posterUrl)
				.apply(RequestOptions().override(SIZE_ORIGINAL))
				.into(getView()!!.findViewById<AppCompatImageView>(R.id.imagePoster)!!)
		getView()!!.findViewById<CardView>(R.id.posterLayout)!!.bringToFront()
		Glide.with(this)
				.load(book.ipadProgramUrl)
				.apply(RequestOptions().override(SIZE_ORIGINAL))
				.into(getView()!!.findViewById<ImageView>(R.id.imageQRCode)!!)
		val textTitle = getView()!!.findViewById<TextView>(R.id.textTitle)!!
		textTitle.text = book.title
		val textDetailIntro = getView()!!.findViewById<TextView>(R.id.textDetailIntro)!!
		// With director "A", label "Type" and type "B", the text is "A｜Type：B", using full-width
		// separators.
		textDetailIntro.text = String.format(
				Locale.getDefault(),
				"%s｜%s：%s",
				book.director,
				getStringRes(R.string.label_intro_type),
				book.type)
		val textDetail = getView()!!.findViewById<TextView>(R.id.textDetail)!!
		textDetail.text = book.synopsis

		// The loads disable the like and bookmark buttons. Only changeState enables them again,
		// and it runs only after a successful response.
		initButton()
		loadInteraction()
		loadBookmark()
		loadMessages()
		getView()!!.findViewById<Button>(R.id.buttonStart)!!.requestFocus()
	}

	/**
	 * Only server-backed state is fetched again here; the title, synopsis and images set in
	 * onViewCreated stay as they are.
	 */
	override fun restore() {
		super.restore()
		loadInteraction()
		loadBookmark()
		loadMessages()
	}

	override fun complexControl(controlEvents: String) {
		when {
			// These exact matches call the same handlers as the buttons, except for comments,
			// which are posted directly without the input dialog.
			controlEvents == Command.infoDetail.command -> showDetail()
			controlEvents == Command.infoMessage.command -> showMessages()
			controlEvents == Command.infoStart.command -> start()
			controlEvents == Command.infoLike.command -> like()
			controlEvents == Command.infoBookmark.command -> bookmark()
			// Exact commands are matched first; anything containing the comment command is split
			// at the first ':' and everything after it is posted, so "x:abc:def" sends
			// "abc:def". A command with no colon is ignored.
			controlEvents.contains(Command.infoComment.command) -> {
				val data = controlEvents.split(":", limit = 2)
				if (data.size > 1) {
					comment(data[1])
				}
			}
		}
	}

	private fun initButton() {
		val listener = this
		// This routes clicks from all six buttons to onClick below.
		setOnClickListener(
				listener,
				getView()!!.findViewById(R.id.buttonShowDetail),
				getView()!!.findViewById(R.id.buttonShowMoreMessage),
				getView()!!.findViewById(R.id.buttonStart),
				getView()!!.findViewById(R.id.buttonLike),
				getView()!!.findViewById(R.id.buttonBookmark),
				getView()!!.findViewById(R.id.buttonComment)
		)
	}

	/**
	 * @brief method to change state of button
	 *
	 * @param button target button to change state.
	 * @param state new state.
	 */
	internal fun changeState(button: FrameButton, state : Boolean) {
		// The given view is compared with the like and bookmark buttons found by id. Any other
		// button skips the restyle but is still enabled.
		when (button) {
			getView()!!.findViewById<FrameButton>(R.id.buttonLike) -> {
				// true means already liked, so the button offers the dislike label with the border
				// icons; false restores the like label with the normal icons.
				if (state) {
					button.setText(buttonLabelDislike)
					button.setDrawableTopDefault(ContextCompat.getDrawable(button.context, R.drawable.ic_like_border_black))
					button.setDrawableTopPressed(ContextCompat.getDrawable(button.context, R.drawable.ic_like_border_white))
				} else {
					button.setText(buttonLabelLike)
					button.setDrawableTopDefault(ContextCompat.getDrawable(button.context, R.drawable.ic_like_normal_black))
					button.setDrawableTopPressed(ContextCompat.getDrawable(button.context, R.drawable.ic_like_normal_white))
				}
			}
			getView()!!.findViewById<FrameButton>(R.id.buttonBookmark) -> {
				if (state) {
					button.setText(buttonLabelCancelFavorite)
					button.setDrawableTopDefault(ContextCompat.getDrawable(button.context, R.drawable.ic_collection_border_black))
					button.setDrawableTopPressed(ContextCompat.getDrawable(button.context, R.drawable.ic_collection_border_white))
				} else {
					button.setText(buttonLabelFavorite)
					button.setDrawableTopDefault(ContextCompat.getDrawable(button.context, R.drawable.ic_collection_normal_black))
					button.setDrawableTopPressed(ContextCompat.getDrawable(button.context, R.drawable.ic_collection_normal_white))
				}
			}
		}
		// This is the one place the like and bookmark buttons become enabled again after a load
		// disables them.
		button.isEnabled = true
	}

	/**
	 * @brief method to load interaction information of this book.
	 */
	internal fun loadInteraction() {
		// This is set here as well because loadInteraction also runs after like, bookmark, comment
		// and restore.
		likeThreading = true
		val button = getView()!!.findViewById<FrameButton>(R.id.buttonLike)
		button.isEnabled = false
		// isLike and interaction are written on this worker thread; views are touched only inside
		// runOnUiThread.
		thread {
			val response = APIHelper.instance().interact(book.pid, InteractOption.Total)
			if (response.success) {
				interaction = Interaction(response)
				isLike = interaction.likeInfo.hasLike
				introPresenter.like(isLike)
				runOnUiThread {
					getView()!!.findViewById<FrameButton>(R.id.buttonLike)?.let {
						changeState(it, isLike)
					}
					getView()!!.findViewById<InteractionInfo>(R.id.textDetailInteraction)?.let {
						it.setLikeCount(interaction.likeInfo.likeCount)
						it.setFavoriteCount(interaction.playListCount)
						it.setViewCount(interaction.viewCount)
					}
				}
			}
			// Cleared whether or not the fetch succeeded, so a failed refresh still lets like()
			// run again.
			likeThreading = false
		}
	}

	/**
	 * @brief method to check whether this book is bookmarked.
	 */
	private fun loadBookmark() {
		val button = getView()!!.findViewById<FrameButton>(R.id.buttonBookmark)
		button.isEnabled = false
		thread {
			val response = APIHelper.instance().bookmarkExist(book.pid)
			if (response.success) {
				val data = JSONObject(response.body)
				// Only an exact "1" counts as bookmarked; a missing field or any other value
				// counts as not bookmarked.
				isBookmark = data.optString("Result") == "1"
				introPresenter.favorite(isBookmark)
				runOnUiThread {
					if (getView()!!.findViewById<FrameButton>(R.id.buttonBookmark) != null) {
						changeState(getView()!!.findViewById(R.id.buttonBookmark), isBookmark)
					}
				}
			}
		}
	}

	/**
	 * @brief method to load messages of this book.
	 */
	internal fun loadMessages() {
		thread {
			val response = APIHelper.instance().interact(book.pid, InteractOption.CommentsInfo)
			if (response.success) {
				comment = Comment(response)
				runOnUiThread {
					val messageList = comment!!.messageList
					// With two messages the synopsis is capped at 11 lines, and with three or more
					// at 9. In those cases the divider's bottom is also tied to the top of the
					// message count. With zero or one message the layout is unchanged.
					if (messageList.size > 1) {
						val rootView = getView()!!.findViewById<ConstraintLayout>(R.id.rootConstraintLayout)
						if (rootView != null) {
							val detailView = getView()!!.findViewById<TextView>(R.id.textDetail)
							if (detailView != null) {
								detailView.maxLines = if (messageList.size == 2) 11 else 9
							}
							// This copies the current constraints, changes one connection, and
							// applies the result back to the root layout.
							ConstraintSet().apply {
								clone(rootView)
								connect(R.id.textDividerDetail, ConstraintSet.BOTTOM, R.id.textMessageCount, ConstraintSet.TOP)
								applyTo(rootView)
							}
						}
					}
					// This runs for any count, including zero, so an empty result still clears the
					// lists and shows "0".
					loadMessageToView(messageList)
				}
			}
		}
	}

	/**
	 * @brief method to load messages to view in layout.
	 *
	 * @param messageList list of message. see{@link Message}
	 */
	internal fun loadMessageToView(messageList : List<Message>) {
		// For example, five messages give "5" followed by the unit label.
		getView()!!.findViewById<TextView>(R.id.textMessageCount)?.let {
			it.text = String.format(
					Locale.getDefault(),
					"%d%s",
					messageList.size,
					getStringRes(R.string.label_intro_message_unit))
		}

		// Both lists are cleared first, so reloading does not duplicate rows.
		layoutMessageListView.removeAllViews()
		layoutMessageListInDialog?.removeAllViews()
		if (messageList.isEmpty()) {
			return
		}

		// Shown once any message exists; nothing here hides it again.
		getView()!!.findViewById<Button>(R.id.buttonShowMoreMessage)?.let {
			it.visibility = View.VISIBLE
		}

		for (index in messageList.indices) {
			activity?.let{
				// Because let is inline, this return leaves loadMessageToView, not just the
				// lambda, so the loop stops: the page shows at most the first three messages, and an
				// open dialog gets them all.
				if (index >= 3 && layoutMessageListInDialog?.isShown != true) {
					return
				}
				//--- load messages to layout ----
				val message = messageList[index]
				// The parent is passed only for layout params; attachToRoot is false, so the row
				// is added by hand below.
				val messageView = LayoutInflater.from(it).inflate(
						R.layout.recycler_item_message,
						it.findViewById(R.id.layoutMessageList),
						false
				)
				messageView.findViewById<TextView>(R.id.textMessage)?.let { textView ->
					textView.text = message.comment
					// Page rows are cut to one line; dialog rows below keep their full text.
					textView.setSingleLine()
					textView.maxLines = 1
				}
				// Rows at index 3 or later reach this point only while the dialog is shown, so
				// they go to the dialog only.
				if (index < 3) layoutMessageListView.addView(messageView)

				//--- load messages to dialog view ----
				layoutMessageListInDialog?.let { layout ->
					if (layout.isShown) {
						val inflater = LayoutInflater.from(it)
						val messageViewInDialog = inflater.inflate(
								R.layout.recycler_item_message,
								layoutMessageListView,
								false
						)
						messageViewInDialog.findViewById<TextView>(R.id.textMessage)?.let { textView ->
							textView.text = message.comment
						}
						layout.addView(messageViewInDialog)
					}
				}
			}
		}
	}

	/**
	 * Views are compared with the buttons found by id. The comment button opens an input dialog
	 * instead of posting text directly.
	 */
	override fun onClick(v: View?) {
		when (v) {
			getView()!!.findViewById<Button>(R.id.buttonShowDetail) -> showDetail()
			getView()!!.findViewById<Button>(R.id.buttonShowMoreMessage) -> showMessages()
			getView()!!.findViewById<Button>(R.id.buttonStart) -> start()
			getView()!!.findViewById<FrameButton>(R.id.buttonLike) -> like()
			getView()!!.findViewById<FrameButton>(R.id.buttonBookmark) -> bookmark()
			getView()!!.findViewById<FrameButton>(R.id.buttonComment) -> showCommentDialog()
		}
	}

	override fun like() {
		// checkBusy comes from the base fragment; when it returns true, the action is dropped.
		if (checkBusy()) {
			return
		}
		if (likeThreading) {
			return
		}
		likeThreading = true
		thread {
			// The current isLike state selects the request: Withdraw if the book is liked, Like if
			// it is not.
			val response = APIHelper.instance().interact(
					book.pid,
					if (isLike) InteractOption.Withdraw else InteractOption.Like
			)
			if (response.success) {
				runOnUiThread {
					// The flag stays set here; loadInteraction sets isLike again and clears the
					// flag when its fetch ends.
					loadInteraction()
				}
			} else {
				toast(getStringRes(R.string.message_response_failed))
				// Only the failure path clears the flag here, because success hands that off to
				// loadInteraction.
				likeThreading = false
			}
		}
	}

	override fun bookmark() {
		if (checkBusy()) {
			return
		}
		if (bookmarkThreading) {
			return
		}
		bookmarkThreading = true
		thread {
			// Not bookmarked means add; bookmarked means remove.
			val response = if (!isBookmark)
				APIHelper.instance().bookmarkAdd(book.pid)
			else
				APIHelper.instance().bookmarkRemove(book.pid)
			if (response.success) {
				val data = JSONObject(response.body)
				// After an add, any Result other than "0" (including a missing field) counts as
				// bookmarked. After a remove, Result2 is read instead: "1" counts as removed, and
				// any other value leaves it bookmarked.
				isBookmark = if (!isBookmark) {
					data.optString("Result") != "0"
				} else {
					data.optString("Result2") != "1"
				}
				// The presenter hears the new state before the button is restyled on the UI
				// thread.
				introPresenter.favorite(isBookmark)
				runOnUiThread {
					if (getView()!!.findViewById<FrameButton>(R.id.buttonBookmark) != null) {
						changeState(getView()!!.findViewById(R.id.buttonBookmark), isBookmark)
					}
					// Refreshed so the favorite count shown in the interaction info matches the
					// change.
					loadInteraction()
				}
			} else {
				toast(getStringRes(R.string.message_response_failed))
			}
			// Cleared after both success and failure, so the next tap is accepted either way.
			bookmarkThreading = false
		}
	}

	override fun showCommentDialog() {
		if (checkBusy()) {
			return
		}
		// The dialog callback receives the typed text and posts it through comment().
		showInputDialog(getStringRes(R.string.button_intro_message_hint)) {
			comment(it)
		}
	}

	/**
	 * @brief method to add comment to program.
	 *
	 * @param text - comment content.
	 */
	override fun comment(text : String) {
		// There is no busy check here. showCommentDialog checks before the button path, while
		// complexControl calls this directly.
		thread {
			val response = APIHelper.instance().commentAdd(book.pid, text)
			if (response.success) {
				runOnUiThread {
					loadInteraction()
					// Both are reloaded: the counts through loadInteraction and the message list
					// through loadMessages.
					loadMessages()
				}
			} else {
				toast(getStringRes(R.string.message_response_failed))
			}
		}
	}

	/**
	 * @breif method to start this book.
	 *
	 */
	override fun start() {
		if (checkBusy()) {
			return
		}
		// Opens the reader for the same book through the activity's changeFragment.
		activity?.changeFragment(BookReader.instance(book), true)
	}

	/**
	 * @breif method to display detail information of this program.
	 *
	 */
	override fun showDetail() {
		if (checkBusy()) {
			return
		}
		// Shows the full synopsis, which the page may cut to 9 or 11 lines.
		showMessageDialog(book.synopsis, true)
	}

	/**
	 * @brief method to display messages of this book.
	 */
	override fun showMessages() {
		if (checkBusy()) {
			return
		}
		// Does nothing until loadMessages has stored a successful result in comment.
		if (comment != null) {
			showCustomDialog(R.layout.dialog_message_list) {dialog ->
				layoutMessageListInDialog = dialog.findViewById(R.id.layoutMessageList)
				// The dialog lists every message with no three-row cap. Keeping its layout lets
				// later loadMessageToView calls refresh it while it is shown.
				val messageList = comment!!.messageList
				if (messageList.isNotEmpty()) {
					for (message in messageList) {
						val messageView = LayoutInflater.from(activity).inflate(
								R.layout.recycler_item_message,
								getView()!!.findViewById(R.id.layoutMessageList),
								false
						)
						messageView.findViewById<TextView>(R.id.textMessage).text = message.comment
						layoutMessageListInDialog!!.addView(messageView)
					}
				}
				dialog.window?.let {
					val lp = it.attributes
					val p = Point()
					it.windowManager.defaultDisplay.getSize(p)
					// The dialog is half the screen width, for example 960 px on a 1920 px wide
					// display. Its height is nine tenths of the poster-height dimension,
					// multiplied before dividing, so 500 px gives 450.
					lp.width = p.x / 2
					lp.height = resources.getDimensionPixelOffset(R.dimen.intro_poster_height) * 9 / 10
					it.attributes = lp
				}
			}
		}
	}
}
