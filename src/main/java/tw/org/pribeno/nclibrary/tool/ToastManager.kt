/*
 * Shows short toasts, either as plain text or as a centered white rounded card. The most recent
 * toast is kept in a shared field, so each new call cancels the one still showing instead of
 * queueing behind it.
 */
package tw.org.pribeno.nclibrary.tool

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.CardView
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast

import tw.org.pribeno.nclibrary.R

class ToastManager {
    companion object {
        /**
         * Shared by both methods; it holds the last toast created and stays set after that toast
         * disappears.
         */
        var toast: Toast? = null

        fun toast(context: Context, message: String) {
            if (toast != null)
                toast!!.cancel()

            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT)
            toast?.show()
        }

        fun toastPretty(context: Context, message: String) {
            if (toast != null)
                toast!!.cancel()

            // create round rect view as layout
            val cardLayout = CardView(context)
            cardLayout.radius = 10f
            cardLayout.setCardBackgroundColor(Color.WHITE)

            // create textview as the child of layout
            val textMessage = TextView(context)
            // Padding and text size come from library dimension resources; the size is read in
            // pixels and applied with COMPLEX_UNIT_PX so it is not scaled twice.
            val padding = context.resources.getDimensionPixelSize(R.dimen.normalMargin)
            textMessage.setTextColor(Color.BLACK)
            textMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context.resources.getDimension(R.dimen.defaultBigTextSize))
            textMessage.setPadding(padding, padding, padding, padding)
            cardLayout.addView(textMessage)

            // set message to textview
            textMessage.text = message

            // toast the layout as view
            toast = Toast(context).apply {
                view = cardLayout
                setGravity(Gravity.CENTER, 0, 0)
            }
            toast!!.show()
        }
    }
}
