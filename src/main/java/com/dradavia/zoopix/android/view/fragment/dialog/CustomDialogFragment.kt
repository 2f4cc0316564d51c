/*
 * Builds a message dialog whose title, message and buttons come from Builder calls that write
 * straight into one CustomDialogFragment instance, which create returns. onCreateDialog reads
 * those fields to fill the dialog_custom layout. It hides the title section or the message when
 * they are empty, and it touches the negative button only after setNegativeButton has run. Each
 * button runs its action, if any, and then dismisses; the cancel paths run the cancel listener
 * instead.
 */
package com.dradavia.zoopix.android.view.fragment.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.view.AlertDialogBuilderCustom
import java.lang.ref.WeakReference

/**
 * All settings live in fields that Builder fills in, not in arguments, so a recreated dialog
 * closes itself.
 */
class CustomDialogFragment : BaseDialogFragment() {

    /**
     * An empty value means no title: onCreateDialog then hides the title_section view.
     */
    internal var title: String = ""
    internal var message: String = ""

    /**
     * Null keeps the layout's own positive label, and a null action still leaves the button
     * dismissing the dialog.
     */
    private var positiveButtonText: String? = null
    private var positiveButtonAction: (() -> Unit)? = null

    private var negativeButtonText: String? = null
    private var negativeButtonAction: (() -> Unit)? = null

    private var onCancelListener: (() -> Unit)? = null

    /**
     * Until setNegativeButton runs, onCreateDialog leaves txt_negative untouched, with no click
     * listener.
     */
    private var showNegativeButton = false

    class Builder(context: Context) {
        /**
         * Held weakly, so if the context has been collected, the resource-id setters store an
         * empty string.
         */
        private val context = WeakReference(context)
        /**
         * Every setter writes into this one instance, so calling create twice returns the same
         * fragment.
         */
        private val dialog = CustomDialogFragment()

        fun setTitle(@StringRes resId: Int) = apply {
            dialog.title = this.context.get()?.getString(resId) ?: ""
        }

        fun setTitle(title: String) = apply {
            dialog.title = title
        }

        fun setMessage(@StringRes resId: Int) = apply {
            dialog.message = this.context.get()?.getString(resId) ?: ""
        }

        fun setMessage(message: String) = apply {
            dialog.message = message
        }

        fun setPositiveButton(
            @StringRes resId: Int? = null,
            action: (() -> Unit)? = null
        ) = apply {
            // Without a live context the whole call is skipped, action included, because the text
            // has to be resolved from resources.
            this.context.get()?.let {
                dialog.setPositiveButton(it, resId, action)
            }
        }

        fun setNegativeButton(
            @StringRes resId: Int? = null,
            action: (() -> Unit)? = null
        ) = apply {
            this.context.get()?.let {
                dialog.setNegativeButton(it, resId, action)
            }
        }

        fun setOnCancelListener(listener: () -> Unit) = apply {
            dialog.onCancelListener = listener
        }

        fun create() = dialog
    }

    /**
     * Null arguments leave earlier values in place, so repeated calls overwrite only what they
     * pass.
     */
    internal fun setPositiveButton(
        context: Context,
        @StringRes textResId: Int? = null,
        action: (() -> Unit)? = null
    ) {
        textResId?.let {
            positiveButtonText = context.getString(textResId)
        }

        action?.let {
            positiveButtonAction = it
        }
    }

    internal fun setNegativeButton(
        context: Context,
        @StringRes textResId: Int? = null,
        action: (() -> Unit)? = null
    ) {
        // Even a call with no arguments makes the negative button visible, showing the layout's
        // own text.
        showNegativeButton = true

        textResId?.let {
            negativeButtonText = context.getString(textResId)
        }

        action?.let {
            negativeButtonAction = it
        }

        isCancelable
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Builder's texts and actions live only in the instance that it made, so a dialog that
        // the system recreates (a rotation, a restored process) would come back blank, with
        // buttons that do nothing: it is closed instead.
        if (savedInstanceState != null) {
            // showsDialog is cleared first so the fragment does not build and show a dialog it is
            // about to dismiss.
            showsDialog = false
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog built by super is discarded; only the custom dialog returned below is used.
        super.onCreateDialog(savedInstanceState)

        // The host context must be an AppCompatActivity, or this cast throws ClassCastException.
        val activity = context as AppCompatActivity
        val builder = AlertDialogBuilderCustom(activity)

        val inflater = LayoutInflater.from(activity)
        val layout = inflater.inflate(R.layout.dialog_custom, null)

        when {
            title.isNotEmpty() -> {
                layout.findViewById<TextView>(R.id.txt_dialog_title).let{
                   it.text = title
                }

                // The X cancels, as back does, so a cancel listener hears of it.
                layout.findViewById<ImageView>(R.id.btn_exit_dialog).setOnClickListener {
                    dialog?.cancel()
                }
            }
            else -> layout.findViewById<RelativeLayout>(R.id.title_section).gone()
        }

        when {
            message.isNotEmpty() -> layout.findViewById<TextView>(R.id.txt_message).let {
                it.text = message
            }
            else -> layout.findViewById<TextView>(R.id.txt_message).gone()
        }

        layout.findViewById<TextView>(R.id.txt_positive).let { button ->
            button.setOnClickListener {
                // dismiss follows even when no action was set, so this button always closes the
                // dialog.
                positiveButtonAction?.invoke()
                dismiss()
            }

            positiveButtonText?.let {
                button.text = it
            }
        }

        if (showNegativeButton) {
            layout.findViewById<TextView>(R.id.txt_negative).let { button ->
                button.setOnClickListener {
                    negativeButtonAction?.invoke()
                    dismiss()
                }

                negativeButtonText?.let {
                    button.text = it
                }

                button.visible()
            }
        }

        builder.setView(layout)
        return builder.create()
    }

    /** DialogFragment puts its own cancel listener on the dialog, so the cancel callback runs here. */
    override fun onCancel(dialog: DialogInterface) {
        onCancelListener?.invoke()
        super.onCancel(dialog)
    }
}
