/*
 * Counts down to the start of a pet show. On each tick it rewrites the timer text, and when time
 * runs out it switches the pet show section to its started state. Both ticks and the finish look
 * up views through the fragment's view, so that view has to exist while the timer runs. On finish
 * the timer label is hidden, the pet show switch is enabled and the theme's title and logo colors
 * are applied. The theme name is then shown only if the theme has a title.
 */
package com.dradavia.zoopix.android.view.fragment.newpost

import android.content.Context
import android.graphics.Color
import android.os.CountDownTimer
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.NewPetShowTheme
import com.dradavia.zoopix.android.model.PetShow
import com.dradavia.zoopix.android.util.DateTimeUtils
import org.jetbrains.anko.textColor

class PetShowCountdownTimer(
    private val theme: NewPetShowTheme,
    private val millisUntilPetShowStarts: Long,
    millisInFuture: Long,
    countDownInterval: Long,
    private val next: PetShow,
    private val runContext: Context,
    private val fragment: PublishFragment
) : CountDownTimer(millisInFuture, countDownInterval) {

    /**
     * The parameter is the remaining time the CountDownTimer passes in, not the constructor value;
     * it is formatted by DateTimeUtils.formatTimeLeft.
     */
    override fun onTick(millisUntilPetShowStarts: Long) {
        fragment.context?.let { ctx ->
            fragment.requireView().findViewById<TextView>(R.id.txt_petshow_timer)?.text =
                DateTimeUtils.formatTimeLeft(
                    ctx,
                    millisUntilPetShowStarts,
                    true
                )
        }
    }

    override fun onFinish() {
        fragment.requireView().findViewById<TextView>(R.id.txt_petshow_timer)?.gone()
        fragment.requireView().findViewById<SwitchCompat>(R.id.switch_petshow_category)?.isEnabled =
            true
        theme.textColors?.let { colors ->
            colors.colorPetShowTitle?.let { colorPetShow ->
                if (colorPetShow.isNotBlank())
                    // Color.parseColor takes strings such as #FF8800 and throws on blank ones,
                    // which the isNotBlank check keeps out.
                    fragment.requireView().findViewById<TextView>(R.id.txt_petshow_theme_name)?.textColor = Color.parseColor(
                    colorPetShow
                )
            }
        }
        theme.textColors?.let { colors ->
            colors.colorPetShowLogo?.let { colorLogo ->
                if (colorLogo.isNotBlank())
                    fragment.requireView().findViewById<TextView>(R.id.txt_petshow)?.textColor = Color.parseColor(
                    colorLogo
                )
            }
        }
        // The theme name is hidden first and shown again only below, so a null or blank title
        // leaves it hidden.
        fragment.requireView().findViewById<TextView>(R.id.txt_petshow_theme_name)?.gone()
        theme.title?.let {
            if (it.isNotBlank()) {
                fragment.requireView()
                    .findViewById<TextView>(R.id.txt_petshow_theme_name)?.text = it
                fragment.requireView()
                    .findViewById<TextView>(R.id.txt_petshow_theme_name)?.visible()
            }
        }
    }
}
