/*
 * A click listener that sets play focus on the bound PPt view holder.
 */
package tw.org.pribeno.nclibrary.fragments.vod

import android.view.View

internal class PPtAdapterClickListener(private val holder: VodPlayer.PPtAdapter.ViewHolder) :
    View.OnClickListener {

    override fun onClick(view: View) {
        holder.setPlayFocus(true)
    }
}
