/*
 * Shows text collapsed with a colored "... more" suffix when it is longer than maxChars or has two
 * or more line breaks in its first maxChars characters, and shows it in full once onExpand runs.
 * setExpandableText stores the text and decides the state, and handleText builds the collapsed
 * text in a runnable posted to run after the current pass. onExpand notifies onExpandedListener,
 * marks the view expanded and restores the stored text.
 */
package com.dradavia.zoopix.android.view

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.view.adapter.interfaces.ExpandOrCollapseListener

class ExpandableTextView : TextView, ExpandOrCollapseListener {

    private val expandText = "... more"
    private val maxChars = 100
    var isExpanded: Boolean = false
        private set
    @set:JvmName("onExpandedListenerValue")
    var onExpandedListener: OnExpandedListener? = null
    /**
     * Last text and buffer type given to setExpandableText, kept so onExpand can show the full
     * text.
     */
    var mText: CharSequence? = null
    var mBufferType: BufferType? = null

    fun setOnExpandedListener(onExpandedListener: OnExpandedListener?) {
        this.onExpandedListener = onExpandedListener
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)


    override fun onExpand() {
        onExpandedListener?.onExpanded()
        isExpanded = true
        setText(mText, mBufferType)
    }

    fun setExpandableText(text: CharSequence?, bufferType: BufferType?, expanded: Boolean) {
        mText = text
        mBufferType = bufferType


        // Only line breaks within the first maxChars characters are counted, so a single break at
        // position 150 does not collapse the text.
        var breaks = 0
        if (mText != null) {
            if (mText!!.length > maxChars) {
                val first = mText!!.subSequence(0, maxChars).toString()
                for (i in first.indices) {
                    if (first[i] == '\n') {
                        breaks++
                    }
                }
            } else {
                for (i in mText!!.indices) {
                    if (mText!![i] == '\n') {
                        breaks++
                    }
                }
            }
            // Example: 80 characters with one break stay expanded; 150 characters with no break,
            // or 50 characters with two breaks, collapse.
            isExpanded = mText!!.length <= maxChars && breaks < 2
            if (isExpanded || expanded) {
                setText(mText, bufferType)
                isExpanded = true
            } else {
                // Two or more breaks cut the text at its second break; otherwise it is cut at
                // maxChars.
                handleText(if (breaks < 2) false else true, bufferType)
            }
        }
    }

    private fun handleText(cutByEnter: Boolean = false, bufferType: BufferType?) {
        // Runs on a later main-thread pass and does nothing if a newer setExpandableText call
        // changed the text or the view was expanded meanwhile.
        val postedText = mText
        post {
            if (mText != null && mText === postedText && !isExpanded) {
                var currentText = mText!!
                if (cutByEnter) {
                    // cut the text right before its second line break
                    var stop = false
                    var i = 0
                    var k = 0
                    var end = 0
                    while (!stop && i < mText!!.length) {
                        if (mText!![i] == '\n') {
                            if (k != 0) {
                                stop = true
                                end = i
                            }
                            k++
                        }
                        i++
                        currentText = mText!!.subSequence(0, end)
                    }
                } else if (mText!!.length > maxChars) {
                    currentText = mText!!.subSequence(0, maxChars)
                }
                val expandSpan = SpannableString(expandText)
                val accentColor = ContextCompat.getColor(context, R.color.primary)
                // Index 3 skips the three dots, so only " more" takes the accent color.
                expandSpan.setSpan(
                    ForegroundColorSpan(accentColor), 3, expandText.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                val newText: CharSequence = TextUtils.concat(
                    currentText, " "
                    , expandSpan
                )
                setText(newText, bufferType)
            }
        }
    }

    // scrolling of the text is disabled
    override fun scrollTo(x: Int, y: Int) {

    }

    interface OnExpandedListener {
        /**
         * Called by onExpand before the full text is restored.
         */
        fun onExpanded()
    }

}
