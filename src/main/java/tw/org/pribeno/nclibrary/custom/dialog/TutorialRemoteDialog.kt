/*
 * Shows a two-page tutorial dialog: one page holds the host:port text and a QR code built from
 * them, the other a web page in a WebView. Callers chain host() and port() and then call show(),
 * which creates the dialog through the base class and sizes its window. onShow binds the views,
 * lets the two radio buttons swap which page is visible, and builds the QR bitmap on a background
 * thread, caching it in DataManager. A checkbox mirrors a boolean in the SharedPreferences file
 * named after the package, and pressing close writes it back.
 */
package tw.org.pribeno.nclibrary.custom.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Point
import android.net.http.SslError
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import kotlin.concurrent.thread
import tw.org.pribeno.nclibrary.R
import tw.org.pribeno.nclibrary.data.DataManager
import tw.org.pribeno.nclibrary.tool.QRCodeGen

class TutorialRemoteDialog(context: Context) : BaseDialog(context) {


    override fun layoutResId(): Int = R.layout.dialog_tutorial_use_remote

    private lateinit var radioRemoteControl: RadioButton
    private lateinit var radioPrivacy: RadioButton
    private lateinit var layoutRemoteControl: View
    private lateinit var webPrivacy: WebView
    private lateinit var buttonChecked: CheckBox

    /**
     * host and port are only read in onShow, so they must be set before the dialog is shown; with
     * the defaults the label reads ":0".
     */
    private var host: String = ""
    private var port: Int = 0

    fun host(host: String): TutorialRemoteDialog {
        this.host = host
        return this
    }

    fun port(port: Int): TutorialRemoteDialog {
        this.port = port
        return this
    }

    /**
     * The window is sized after dialog.show(), once the dialog exists. The transparent background
     * lets the layout's own shape show through.
     */
    override fun show(): Dialog {
        dialog = super.create()
        dialog!!.show()

        dialog!!.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            val lp = dialog!!.window!!.attributes
            val p = Point()
            windowManager.defaultDisplay.getSize(p)
            // Nine tenths of the display width, so a 1080-pixel-wide display gives 972 pixels; the
            // height follows the content.
            lp.width = p.x * 9 / 10
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            attributes = lp
        }
        return dialog!!
    }

    override fun onShow() {
        val dialog = dialog!!
        radioRemoteControl = dialog.findViewById(R.id.radioRemoteControl)
        radioPrivacy = dialog.findViewById(R.id.radioPrivacy)
        layoutRemoteControl = dialog.findViewById(R.id.layoutRemoteControl)
        webPrivacy = dialog.findViewById(R.id.webPrivacy)
        // Size the privacy page to match the remote control layout once it is measured
        layoutRemoteControl.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself on its first call, so the copy runs once and later
                // layout passes cannot resize the WebView again.
                layoutRemoteControl.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val lp = webPrivacy.layoutParams
                lp.width = layoutRemoteControl.width
                lp.height = layoutRemoteControl.height
                webPrivacy.layoutParams = lp
            }
        })

        val onCheckChangeListener = CompoundButton.OnCheckedChangeListener { button, isChecked ->
            if (isChecked) {
                when (button) {
                    radioRemoteControl -> {
                        webPrivacy.visibility = View.GONE
                        layoutRemoteControl.visibility = View.VISIBLE
                    }
                    radioPrivacy -> {
                        layoutRemoteControl.visibility = View.GONE
                        webPrivacy.visibility = View.VISIBLE
                    }
                }
            }
        }
        radioRemoteControl.setOnCheckedChangeListener(onCheckChangeListener)
        radioPrivacy.setOnCheckedChangeListener(onCheckChangeListener)

        // Gaining focus performs a click, so moving focus onto a radio button is enough to switch
        // pages.
        val onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.performClick()
            }
        }
        radioRemoteControl.onFocusChangeListener = onFocusChangeListener
        radioPrivacy.onFocusChangeListener = onFocusChangeListener

        // WebView使用http內容問題
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webPrivacy.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        webPrivacy.webViewClient = object : WebViewClient() {
            // Any certificate error cancels the load instead of proceeding with the page.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                handler?.cancel()
            }

        }
        webPrivacy.loadUrl("https://portal.example/Privacy/")


        qrCodeProgress = dialog.findViewById(R.id.qrCodeProgress)
        qrCodeRemote = dialog.findViewById(R.id.qrCodeRemote)
        textHost = dialog.findViewById(R.id.textHost)
        buttonChecked = dialog.findViewById(R.id.buttonChecked)
        val context = dialog.context.applicationContext
        val shared = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        // The checkbox starts from the stored value, which is false when the key has never been
        // written.
        buttonChecked.isChecked = shared.getBoolean(Preference_NotAutoPrompt, false)


        // The checkbox state is saved only through this button; other ways of dismissing the
        // dialog leave the stored value unchanged.
        dialog.findViewById<View>(R.id.buttonClose).setOnClickListener {
            setAutoPrompt(buttonChecked.isChecked)
            dialog.dismiss()
        }

        // The same pixel size is used for the bitmap's width and height.
        val qrCodeSize = dialog.context.resources.getDimensionPixelSize(R.dimen.qrcodeSize)
        textHost.text = String.format("%s:%s", host, port)

        // QR generation runs off the main thread; the progress bar stays visible until the bitmap
        // is posted back.
        thread {
            var qrCodeBitmap = DataManager.qrCodeBitmap
            val address = String.format("ottv:%s,%s", host, port)
            // The cached bitmap is reused unless it is missing or was built for a different host
            // or port, and a new one replaces the cache in DataManager for later dialogs.
            if (null == qrCodeBitmap || address != DataManager.qrCodeAddress) {
                val qrCodeGen = QRCodeGen(address, qrCodeSize, qrCodeSize)
                qrCodeBitmap = qrCodeGen.gen()
                DataManager.qrCodeAddress = address
                DataManager.qrCodeBitmap = qrCodeBitmap
            }

            // post() runs the view updates on the UI thread, because views cannot be touched from
            // the worker thread.
            qrCodeRemote.post {
                qrCodeProgress.visibility = View.GONE
                qrCodeRemote.visibility = View.VISIBLE
                qrCodeRemote.setImageBitmap(qrCodeBitmap)
            }
        }
        // The base implementation runs only after every view above has been bound and wired.
        super.onShow()
    }

    private lateinit var qrCodeProgress: ProgressBar
    private lateinit var qrCodeRemote: ImageView

    private lateinit var textHost: TextView


    companion object {
        /**
         * The key is shared by the read in onShow and the write in setAutoPrompt, so both always
         * use the same preference entry.
         */
        const val Preference_NotAutoPrompt = "notAutoPrompt"
    }

    /**
     * apply() writes asynchronously, so the close button does not wait on disk.
     */
    private fun setAutoPrompt(notAutoPrompt: Boolean) {
        val context = root.context.applicationContext
        val shared = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        shared.edit().also {
            it.putBoolean(Preference_NotAutoPrompt, notAutoPrompt).apply()
        }
    }

}
