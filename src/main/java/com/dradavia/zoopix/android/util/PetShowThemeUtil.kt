/*
 * Applies server-supplied pet-show themes to screens and to a widget view. It parses colour
 * strings with Color.parseColor, then uses them as text colours or as tints on mutated drawables.
 * It loads header images with GlideApp and shows or hides views by ID. applyTheme handles the
 * older PetShowTheme header bar with deco images, applyNewTheme handles NewPetShowTheme with its
 * banner, and applyThemeToWidget applies a NewPetShowTheme to a standalone view. Most lookups use
 * null-safe calls, so a view missing from the layout is skipped. A colour that fails to parse is
 * logged, and the views it would have coloured stay unchanged.
 */
package com.dradavia.zoopix.android.util

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.NewPetShowTheme
import com.dradavia.zoopix.android.model.PetShowTheme
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor
import timber.log.Timber

/**
 * Holds no state: each call reads the theme and writes straight to the views it finds, so the
 * result depends only on the theme and the current layout.
 */
object PetShowThemeUtil {

    /** The theme colour [color], or null when Color.parseColor cannot read it; [name] goes into the log. */
    fun parseColorOrNull(color: String, name: String): Int? = try {
        // Color.parseColor reads forms such as #RRGGBB and #AARRGGBB and throws otherwise. For
        // example, "#FF0000" gives 0xFFFF0000, while "FF0000" without the hash ends in the catch
        // and returns null.
        Color.parseColor(color)
    } catch (e: Exception) {
        // The tree count check means nothing is logged while no Timber tree is planted.
        if (Timber.treeCount() > 0) Timber.e(e, "Failed to parse $name: $color")
        null
    }

    /**
     * Early returns happen in a set order. A null theme, or a context that is not an
     * AppCompatActivity, changes nothing. A null feedHeaderTitle returns only after the banner has
     * been hidden and the date shown, leaving the header views as they were.
     */
    fun applyTheme(theme: PetShowTheme?, fragment: Fragment) {
        theme ?: return
        // The activity is only used as Glide's lifecycle owner for the deco image loads.
        val activity = fragment.context as? AppCompatActivity ?: return
        // Runs before the title check, so the new-style banner is hidden even when the theme has
        // no feed header title.
        fragment.requireView().findViewById<ConstraintLayout>(R.id.new_banner)?.gone()
        fragment.requireView().findViewById<TextView>(R.id.txt_petshow_date)?.visible()
        // Null and empty titles differ. Null stops here, while "" takes the else branch and hides
        // the header bar and deco images. A value such as "Spring Show" shows them and sets the
        // text.
        val feedHeaderTitle = theme.feedHeaderTitle ?: return
        if (feedHeaderTitle.isNotEmpty()) {
            fragment.requireView().findViewById<FrameLayout>(R.id.header_title_container)?.visible()
            fragment.requireView().findViewById<ImageView>(R.id.img_theme_header_left)?.visible()
            fragment.requireView().findViewById<ImageView>(R.id.img_theme_header_right)?.visible()

            // Clear the feed list view container's top margin
            val feedContainerParams = fragment.requireView().findViewById<LinearLayout>(R.id.petshow_feed_container)?.layoutParams as? FrameLayout.LayoutParams
            // The safe cast yields null when the container is missing or its layout params are not
            // FrameLayout params, and then no margin is cleared.
            feedContainerParams?.topMargin = 0
            // Reset feed list view container's params so margin change can propagate
            fragment.requireView().findViewById<LinearLayout>(R.id.petshow_feed_container)?.layoutParams = feedContainerParams

            // Set header title text
            fragment.requireView().findViewById<TextView>(R.id.txt_header_title)?.text = feedHeaderTitle

            // Set main colors
            theme.mainColor?.let { mainColor ->
                val color = parseColorOrNull(mainColor, "mainColor") ?: return@let

                // The leaders icon and label are only recoloured while the button is enabled, so a
                // disabled button keeps its layout colours.
                val btnLeaders = fragment.requireView().findViewById<LinearLayout?>(R.id.btn_leaders)
                if (btnLeaders != null && btnLeaders.isEnabled) {
                    // mutate() gives this view its own drawable state, so the tint does not spread
                    // to other views sharing the same drawable resource.
                    fragment.requireView().findViewById<ImageView?>(R.id.btn_leaders_icon)?.drawable?.mutate()?.setTint(color)
                    fragment.requireView().findViewById<TextView?>(R.id.txt_leaders)?.textColor = color
                }

                // Set the logo color
                fragment.requireView().findViewById<TextView?>(R.id.txt_toolbar_title)?.textColor = color
            }

            // Set secondary colors
            theme.secondaryColor?.let { secondaryColor ->
                val color = parseColorOrNull(secondaryColor, "secondaryColor") ?: return@let
                // The secondary colour fills the header bar background and tints the info button,
                // the post button and the day, hour and minute countdown boxes and labels.
                fragment.requireView().findViewById<FrameLayout?>(R.id.header_title_container)?.backgroundColor = color
                fragment.requireView().findViewById<ImageButton?>(R.id.button_petshow_info)?.drawable?.mutate()?.setTint(color)
                // Tints the background drawable rather than replacing it, so the box's shape is
                // kept and only its colour changes.
                fragment.requireView().findViewById<LinearLayout?>(R.id.linear_days)?.background?.mutate()?.setTint(color)
                fragment.requireView().findViewById<LinearLayout?>(R.id.linear_hours)?.background?.mutate()?.setTint(color)
                fragment.requireView().findViewById<LinearLayout?>(R.id.linear_mins)?.background?.mutate()?.setTint(color)
                fragment.requireView().findViewById<TextView?>(R.id.txt_time_left)?.textColor = color
                fragment.requireView().findViewById<TextView?>(R.id.txt_days)?.textColor = color
                fragment.requireView().findViewById<TextView?>(R.id.txt_hours)?.textColor = color
                fragment.requireView().findViewById<TextView?>(R.id.txt_mins)?.textColor = color
                fragment.requireView().findViewById<ImageView?>(R.id.btn_post_icon)?.drawable?.mutate()?.setTint(color)
                fragment.requireView().findViewById<TextView?>(R.id.txt_post)?.textColor = color
            }

            // Set header deco images
            theme.headerDecoLeft?.let { headerDecoLeft ->
                GlideApp.with(activity).load(headerDecoLeft).into(fragment.requireView().findViewById(R.id.img_theme_header_left))
            }

            // Each deco image loads on its own, so a theme may decorate one side only.
            theme.headerDecoRight?.let { headerDecoRight ->
                GlideApp.with(activity).load(headerDecoRight).into(fragment.requireView().findViewById(R.id.img_theme_header_right))
            }
        } else {
            // An empty header title collapses the whole themed header, including both deco images.
            fragment.requireView().findViewById<FrameLayout>(R.id.header_title_container)?.gone()
            fragment.requireView().findViewById<ImageView>(R.id.img_theme_header_left)?.gone()
            fragment.requireView().findViewById<ImageView>(R.id.img_theme_header_right)?.gone()
        }
    }

    /**
     * Always hides the old-style header bar and deco images first, even when theme is null. With a
     * null theme nothing else changes, and new_banner keeps whatever visibility it had.
     */
    fun applyNewTheme(theme: NewPetShowTheme?, fragment: Fragment) {
        fragment.requireView().findViewById<FrameLayout>(R.id.header_title_container)?.gone()
        fragment.requireView().findViewById<ImageView>(R.id.img_theme_header_left)?.gone()
        fragment.requireView().findViewById<ImageView>(R.id.img_theme_header_right)?.gone()

        // Set main colors
        theme?.mainColor?.let { mainColor ->
            val color = parseColorOrNull(mainColor, "mainColor") ?: return@let

            // Same rule as in applyTheme: a disabled leaders button is not recoloured. Unlike
            // there, the main colour here does not touch the toolbar title.
            val btnLeaders = fragment.requireView().findViewById<LinearLayout?>(R.id.btn_leaders)
            if (btnLeaders != null && btnLeaders.isEnabled) {
                fragment.requireView().findViewById<ImageView?>(R.id.btn_leaders_icon)?.drawable?.mutate()?.setTint(color)
                fragment.requireView().findViewById<TextView?>(R.id.txt_leaders)?.textColor = color
            }
        }

        // Set secondary colors
        theme?.secondaryColor?.let { secondaryColor ->
            val color = parseColorOrNull(secondaryColor, "secondaryColor") ?: return@let
            // Recolours the same countdown, post and info views as the secondary colour in
            // applyTheme, but leaves the header bar background alone because that bar was hidden
            // above.
            fragment.requireView().findViewById<ImageView?>(R.id.btn_post_icon)?.drawable?.mutate()?.setTint(color)
            fragment.requireView().findViewById<TextView?>(R.id.txt_post)?.textColor = color
            fragment.requireView().findViewById<TextView?>(R.id.txt_time_left)?.textColor = color
            fragment.requireView().findViewById<LinearLayout?>(R.id.linear_days)?.background?.mutate()?.setTint(color)
            fragment.requireView().findViewById<LinearLayout?>(R.id.linear_hours)?.background?.mutate()?.setTint(color)
            fragment.requireView().findViewById<LinearLayout?>(R.id.linear_mins)?.background?.mutate()?.setTint(color)
            fragment.requireView().findViewById<TextView?>(R.id.txt_days)?.textColor = color
            fragment.requireView().findViewById<TextView?>(R.id.txt_hours)?.textColor = color
            fragment.requireView().findViewById<TextView?>(R.id.txt_mins)?.textColor = color
            fragment.requireView().findViewById<ImageButton?>(R.id.button_petshow_info)?.drawable?.mutate()?.setTint(color)
        }


        // New colors
        theme?.apply {
            // The plain date line is replaced by the banner, which is made visible at the end of
            // this block.
            fragment.requireView().findViewById<TextView?>(R.id.txt_petshow_date)?.gone()

            // Each text colour is parsed in its own try, so one bad value only skips its own views
            // and the rest of the theme still applies.
            textColors?.colorThe?.let {
                try {
                    val color = Color.parseColor(it)
                    fragment.requireView().findViewById<TextView?>(R.id.txt_the)?.textColor = color
                } catch (e: Exception) {
                    if (Timber.treeCount() > 0) Timber.e(e, "Failed to parse colorThe: $it for pet show widget")
                }
            }

            // The logo colour covers both the banner's logo text and the toolbar title. For a new
            // theme, the toolbar title follows this colour rather than mainColor.
            textColors?.colorPetShowLogo?.let {
                try {
                    val color = Color.parseColor(it)

                    // Set the logo color
                    fragment.requireView().findViewById<TextView?>(R.id.txt_petshow)?.textColor = color
                    fragment.requireView().findViewById<TextView?>(R.id.txt_toolbar_title)?.textColor = color
                } catch (e: Exception) {
                    if (Timber.treeCount() > 0) Timber.e(e, "Failed to parse colorPetShowLogo: $it on PetShowThemeUtil")
                }
            }

            // The title colour is also used for the optional text line below the title.
            textColors?.colorPetShowTitle?.let {
                try {
                    val color = Color.parseColor(it)

                    // Set the title color
                    fragment.requireView().findViewById<TextView?>(R.id.txt_petshow_title)?.textColor = color
                    fragment.requireView().findViewById<TextView?>(R.id.txt_petshow_history_title)?.textColor = color
                    fragment.requireView().findViewById<TextView?>(R.id.txt_optional)?.textColor = color
                } catch (e: Exception) {
                    if (Timber.treeCount() > 0) Timber.e(e, "Failed to parse colorPetShowTitle: $it on PetShowThemeUtil")
                }
            }

            textColors?.colorViewNow?.let {
                try {
                    val color = Color.parseColor(it)

                    // Set the View Now color
                    fragment.requireView().findViewById<TextView?>(R.id.txt_petshow_date_banner)?.textColor = color
                } catch (e: Exception) {
                    if (Timber.treeCount() > 0) Timber.e(e, "Failed to parse colorViewNow: $it on PetShowThemeUtil")
                }
            }

            // Tablets get the large background variant and other devices the small one. A null
            // context skips the image load entirely.
            fragment.context?.let { context ->
                val headerBackgroundUrl = if (SystemUtils.isTablet(context)) headerBackground?.large else headerBackground?.small

                GlideApp.with(context).load(headerBackgroundUrl).into(fragment.requireView().findViewById(R.id.img_banner_background))
            }

            // Set the title texts
            if (title.isNullOrBlank()) {
                // A blank title such as "  " hides both the live title and the history title
                // rather than showing empty text.
                fragment.requireView().findViewById<TextView?>(R.id.txt_petshow_title)?.gone()
                fragment.requireView().findViewById<TextView?>(R.id.txt_petshow_history_title)?.gone()
            } else {
                title?.let {
                    fragment.requireView().findViewById<TextView?>(R.id.txt_petshow_title)?.text = it
                    fragment.requireView().findViewById<TextView?>(R.id.txt_petshow_title)?.visible()
                    fragment.requireView().findViewById<TextView?>(R.id.txt_petshow_history_title)?.text = it
                    fragment.requireView().findViewById<TextView?>(R.id.txt_petshow_history_title)?.visible()
                }
            }

            // Any non-null optionalText shows the view, even "". Only null hides it.
            var showedOptional = false

            optionalText?.let {
                fragment.requireView().findViewById<TextView?>(R.id.txt_optional)?.text = it
                fragment.requireView().findViewById<TextView?>(R.id.txt_optional)?.visible()
                showedOptional = true
            }

            if (!showedOptional) {
                fragment.requireView().findViewById<TextView?>(R.id.txt_optional)?.gone()
            }

            // The banner becomes visible only after its texts, colours and background have been
            // set, and only when a theme was given.
            fragment.requireView().findViewById<ConstraintLayout>(R.id.new_banner)?.visible()
        }

    }

    /**
     * Works on a raw view instead of a fragment, so there is no requireView. A null context, theme
     * or view returns without touching anything.
     */
    fun applyThemeToWidget(context: Context?, theme: NewPetShowTheme?, widgetView: View?) {
        context ?: return
        theme ?: return
        widgetView ?: return

        // New colors
        theme.apply {
            // The "the" colour goes to both the expanded label and its collapsed twin, so it
            // matches whichever one the title logic shows.
            textColors?.colorThe?.let {
                try {
                    val color = Color.parseColor(it)
                    widgetView.findViewById<TextView?>(R.id.txt_the)?.textColor = color
                    widgetView.findViewById<TextView?>(R.id.txt_the_collapsed)?.textColor = color
                } catch (e: Exception) {
                    if (Timber.treeCount() > 0) Timber.e(e, "Failed to parse colorThe: $it for pet show widget")
                }
            }

            // Set the title texts
            if (title.isNullOrBlank()) {
                // Without a title, the collapsed label takes the title's place. With a title, the
                // reverse happens, so exactly one of the two is visible.
                widgetView.findViewById<TextView?>(R.id.txt_petshow_title)?.gone()
                widgetView.findViewById<TextView?>(R.id.txt_the_collapsed)?.visible()
            } else {
                title?.let {
                    widgetView.findViewById<TextView?>(R.id.txt_petshow_title)?.text = it
                    widgetView.findViewById<TextView?>(R.id.txt_petshow_title)?.visible()
                    widgetView.findViewById<TextView?>(R.id.txt_the_collapsed)?.gone()

                    // The title colour is only applied in the non-blank branch, so a hidden title
                    // is never recoloured.
                    theme.textColors?.colorPetShowTitle?.let {
                        try {
                            val color = Color.parseColor(it)

                            // Set the title color
                            widgetView.findViewById<TextView>(R.id.txt_petshow_title).textColor = color
                        } catch (e: Exception) {
                            if (Timber.treeCount() > 0) Timber.e(e, "Failed to parse colorPetShowTitle: $it for pet show widget")
                        }
                    }
                }
            }

            textColors?.colorPetShowLogo?.let {
                try {
                    val color = Color.parseColor(it)

                    // Set the logo color
                    widgetView.findViewById<TextView?>(R.id.txt_petshow)?.textColor = color
                    // The logo colour also colours the arrow text next to the logo.
                    widgetView.findViewById<TextView?>(R.id.txt_arrow)?.textColor = color
                } catch (e: Exception) {
                    if (Timber.treeCount() > 0) Timber.e(e, "Failed to parse colorPetShowLogo: $it for pet show widget")
                }
            }

            textColors?.colorIsLive?.let {
                try {
                    val color = Color.parseColor(it)
                    widgetView.findViewById<TextView?>(R.id.txt_is_live)?.textColor = color
                } catch (e: Exception) {
                    if (Timber.treeCount() > 0) Timber.e(e, "Failed to parse colorIsLive: $it for pet show widget")
                }
            }

            textColors?.colorViewNow?.let {
                try {
                    val color = Color.parseColor(it)
                    widgetView.findViewById<TextView?>(R.id.txt_view_now)?.textColor = color
                } catch (e: Exception) {
                    if (Timber.treeCount() > 0) Timber.e(e, "Failed to parse colorViewNow: $it for pet show widget")
                }
            }

            // Uses the same tablet rule as applyNewTheme to pick the large or small background
            // image.
            val headerBackgroundUrl = if (SystemUtils.isTablet(context)) headerBackground?.large else headerBackground?.small

            GlideApp.with(context).load(headerBackgroundUrl).into(widgetView.findViewById(R.id.img_background))
        }
    }
}
