/*
 * Shows a landscape's server likes count on the card and sends the user's like or dislike.
 * newInstance stores the item as JSON under "item". onCreate hands that item to the view model and
 * routes both its info and like load states to update. The host must call bindView with the
 * inflated section before anything draws. onDestroy releases the model and forgets the view.
 */
package cardview

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.android.ext.setVisibleOrGone
import app.data.Bundle2
import app.landscape.card.LandscapeServerInfoModel
import app.settings.LandscapeViewItem
import app.ui.intent.toMap
import i18n.Localizer
import loading.LoadState
import yo.app.R

/**
 * The landscape card's server section: the landscape's likes count as the server tells it, with
 * like and dislike buttons where the landscape can be liked ([LandscapeServerInfoModel]).
 */
class ServerInfoFragment : Fragment() {
    private lateinit var model: LandscapeServerInfoModel
    private var boundView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = ViewModelProvider(this).get(LandscapeServerInfoModel::class.java)
        model.setInfoListener { update(it) }
        model.setLikeListener { update(it) }
        // requireArguments throws when the fragment was made without newInstance's arguments.
        model.applyArgs(Bundle2(requireArguments().toMap()))
    }

    fun bindView(view: View) {
        boundView = view
        val like = view.findViewById<Button>(R.id.server_info_like)
        like.text = Localizer.translate("Like")
        like.setOnClickListener { model.sendLike(true) }
        val dislike = view.findViewById<Button>(R.id.server_info_dislike)
        dislike.text = Localizer.translate("Dislike")
        dislike.setOnClickListener { model.sendLike(false) }
        // Draws once right away with the default state, so the spinner starts hidden and the
        // buttons follow isLikable.
        update(LoadState.DEFAULT)
    }

    private fun update(state: LoadState) {
        // States arriving before bindView or after onDestroy are dropped.
        val view = boundView ?: return
        val loading = state == LoadState.PROGRESS
        view.findViewById<ProgressBar>(R.id.server_info_progress).setVisibleOrGone(loading)
        // A null anywhere in this chain hides the count view and clears its text.
        val likes = model.landscapeItem.landscapeInfo?.serverInfo?.likesCount
        val count = view.findViewById<TextView>(R.id.server_info_likes)
        count.setVisibleOrGone(likes != null)
        count.text = likes?.toString()
        // Both buttons hide during PROGRESS and whenever the landscape is not likable.
        view.findViewById<Button>(R.id.server_info_like).setVisibleOrGone(model.isLikable && !loading)
        view.findViewById<Button>(R.id.server_info_dislike).setVisibleOrGone(model.isLikable && !loading)
    }

    override fun onDestroy() {
        model.release()
        boundView = null
        super.onDestroy()
    }

    companion object {
        fun newInstance(item: LandscapeViewItem): ServerInfoFragment {
            val result = ServerInfoFragment()
            val arguments = Bundle()
            arguments.putString("item", item.toJsonString())
            result.arguments = arguments
            return result
        }
    }
}
