/*
 * A base for paged lists that adds one status row after the loaded items while networkState is
 * neither null nor DONE. Subclasses create item holders through onCreateItemViewHolder. This class
 * builds and binds the status row and offsets itemCount and view types to include it. Changing
 * networkState compares the row's presence before and after and sends the matching insert, remove
 * or change notification. As a LifecycleObserver it pauses and releases the ToroPlayers that
 * subclasses register through addObserver, on pause and again on destroy.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState

import im.ene.toro.ToroPlayer

import kotlinx.android.synthetic.main.item_network.view.*

import org.jetbrains.anko.doAsync

const val TYPE_PROGRESS = 0
const val TYPE_ITEM = 1

abstract class NetworkAwarePagedAdapter<T>(
    var retry: () -> Unit,
    diffCallback: DiffUtil.ItemCallback<T>
) : PagedListAdapter<T, RecyclerView.ViewHolder>(diffCallback), LifecycleObserver {

    /**
     * A set, so a player added twice is held once. Players stay here until removeObserver is
     * called.
     */
    private val observers = HashSet<ToroPlayer>()
    protected fun addObserver(observer: ToroPlayer) {
        observers.add(observer)
    }

    protected fun removeObserver(observer: ToroPlayer) {
        observers.remove(observer)
    }

    /**
     * Whether video playback is allowed.
     *
     * By default video playback is enabled
     */
    var canPlayVideos = true
        // notify dataset when value changed
        @JvmName("changeCanPlayVideos") set(value) {
            field = value
            // A full refresh so every bound row reads the new flag again.
            notifyDataSetChanged()
        }

    var networkState: NetworkState? = null
        @JvmName("changeNetworkState") set(value) {
            // These are read before the field changes because hasExtraRow reads the current field.
            val previousState = networkState
            val previousExtraRow = hasExtraRow()
            field = value
            val newExtraRow = hasExtraRow()
            if (previousExtraRow != newExtraRow) {
                if (previousExtraRow) {
                    // itemCount already leaves out the removed row here. With 10 items the row was
                    // at index 10, and itemCount is now 10.
                    notifyItemRemoved(itemCount)
                } else {
                    // itemCount now includes the new row. With 10 items it is 11, so the row is
                    // inserted at index 10.
                    notifyItemInserted(itemCount - 1)
                }
            } else if (newExtraRow && previousState != value) {
                // The row stays but its state changed, for example from LOADING to ERROR, so only
                // the last index is rebound.
                notifyItemChanged(itemCount - 1)
            }
        }

    // The screens set both flags through setter calls as well as by assignment.
    fun setCanPlayVideos(canPlayVideos: Boolean) {
        this.canPlayVideos = canPlayVideos
    }

    fun setNetworkState(networkState: NetworkState?) {
        this.networkState = networkState
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_PROGRESS) {
            val view = inflater.inflate(R.layout.item_network, parent, false)
            NetworkViewHolder(view)
        } else {
            onCreateItemViewHolder(parent, viewType)
        }
    }

    /**
     * Only the status row is bound here. Item rows get no binding from this method.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is NetworkAwarePagedAdapter<*>.NetworkViewHolder) {
            holder.bind()
        }
    }

    /**
     * Null and DONE both mean no status row.
     */
    fun hasExtraRow() = networkState != null && networkState != NetworkState.DONE

    override fun getItemViewType(position: Int) =
        if (hasExtraRow() && position == itemCount - 1) {
            TYPE_PROGRESS
        } else {
            TYPE_ITEM
        }

    /**
     * super.getItemCount() is the paged list size, plus 1 while the status row is shown.
     */
    override fun getItemCount() = super.getItemCount() + if (hasExtraRow()) 1 else 0

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        // Each player is paused before it is released.
        observers.forEach {
            it.pause()
            it.release()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        observers.forEach { it.release() }
    }

    abstract fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder

    inner class NetworkViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(): Boolean {
            // LOADING shows the spinner and ERROR shows the message with a reload button. Any
            // other non-DONE state hides both.
            if (networkState == NetworkState.LOADING) {
                itemView.progressbar.visible()
            } else {
                itemView.progressbar.gone()
            }
            if (networkState == NetworkState.ERROR) {
                itemView.page_error_container.visible()
                itemView.txt_error_message_title.text =
                    itemView.context.getString(R.string.page_load_error_title)
                itemView.txt_error_message.text =
                    itemView.context.getString(R.string.page_load_error)
                itemView.btn_reload_page.setOnClickListener {
                    // retry runs through Anko's doAsync on a background thread, not on the thread
                    // that handled the click.
                    doAsync { retry() }
                }
            } else {
                itemView.page_error_container.gone()
            }
            return true
        }
    }
}
