/*
 * A bottom sheet that offers four ways to share one item: a post, a profile or a zootivity, passed
 * in through arguments built by the companion factories. onCreate reads those arguments back into
 * the nullable fields and gets the activity-scoped MainViewModel. onCreateView then wires each
 * option's click handler against whichever field is set. Copy link puts a public URL on the
 * clipboard, email and more options hand off to the share extension, and the chat option starts
 * GroupChannelActivity with the URL as text. Zootivity URLs for copy, email and more options get
 * the current pet's username appended as a query parameter.
 */
package com.dradavia.zoopix.android.view.fragment.dialog

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.TransactionTooLargeException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.share
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.model.Profile
import com.dradavia.zoopix.android.model.SearchCategory2
import com.dradavia.zoopix.android.sendbird.activity.GroupChannelActivity
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.AnalyticsUtils.ShareSource
import com.dradavia.zoopix.android.util.AnalyticsUtils.ShareType
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.viewmodel.MainViewModel

import java.net.URLEncoder

import org.jetbrains.anko.bundleOf

class ShareOptionsBottomDialogFragment : BottomSheetDialogFragment() {

    /**
     * Each factory sets only one of post, profile and zootivity. Handlers check them in the order
     * post, profile, zootivity, so for copy link and the chat message a later non-null item would
     * override an earlier one.
     */
    var post: Post? = null
    var profile: Profile? = null
    var zootivity: SearchCategory2? = null
    /**
     * Holds a ShareSource enum name; each handler turns it back with valueOf, which throws
     * IllegalArgumentException for a string that matches no constant.
     */
    var source: String? = null

    /**
     * Assigned only when an activity is present in onCreate; onCreateView reads it for the chat
     * option, so it must be set before the view is created.
     */
    private lateinit var mainViewModel: MainViewModel

    /**
     * Callers holding a nullable fragment manager come here; without one nothing is shown.
     */
    @JvmName("showIfManager")
    fun show(manager: FragmentManager?, tag: String?) {
        // The let forwards to the non-null show overload inherited from DialogFragment; @JvmName
        // keeps this overload's JVM signature apart from that one.
        manager?.let { show(it, tag) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // getParcelable gives null for keys the chosen factory did not put, so only the item that
        // was passed ends up non-null.
        post = arguments?.getParcelable(ARG_POST)
        profile = arguments?.getParcelable(ARG_PROFILE)
        zootivity = arguments?.getParcelable(ARG_ZOOTIVITY)
        source = arguments?.getString(ARG_SOURCE)
        activity?.let {
            // Scoping to the hosting activity means the chat-enabled state is the same instance
            // the activity sees.
            mainViewModel = ViewModelProviders.of(it).get(MainViewModel::class.java)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_share_options, container, false)
        context?.run {
            view.findViewById<TextView>(R.id.txt_copy_link).setOnClickListener {
                // Without a current pet, copy link does nothing at all, even for posts and
                // profiles, whose URLs don't use the username.
                val pet = UserUtils.getCurrentPet(this)
                if (pet != null) {
                    var url: String? = null
                    post?.publicUrl?.let {
                        url = it
                    }
                    profile?.publicUrl?.let {
                        url = it
                    }
                    zootivity?.publicUrl?.let {
                        // For publicUrl U and username rex, this gives U?petUsername=%40rex, since
                        // URLEncoder encodes the @ as %40.
                        url = addHostParameters(it, pet.username)
                    }
                    // If no item has a public URL, nothing is copied and the sheet stays open;
                    // every other option dismisses regardless.
                    url?.let {
                        copyLink(it)
                        dismiss()
                    }
                }
            }
            view.findViewById<TextView>(R.id.txt_share_by_email).setOnClickListener {
                post?.let {
                    source?.let {
                        // Email passes true as the sixth argument, which the more-options call
                        // omits.
                        val sourceEnum = ShareSource.valueOf(it)
                        context?.share(
                            post?.publicUrl, sourceEnum, ShareType.SharePost, post?.id,
                            post?.posterPetUsername, true
                        )
                    }
                }
                profile?.let {
                    source?.let {
                        val sourceEnum = ShareSource.valueOf(it)
                        context?.share(
                            profile?.publicUrl, sourceEnum, ShareType.ShareProfile, profile?.id,
                            profile?.username, true
                        )
                    }
                }
                zootivity?.let {
                    source?.let {
                        val sourceEnum = ShareSource.valueOf(it)
                        // Zootivity email sharing needs the current pet; without one nothing is
                        // shared, but the sheet is still dismissed below.
                        val petResult = UserUtils.getCurrentPet(this)
                        petResult?.let {
                            val url = addHostParameters(zootivity?.publicUrl, it.username)
                            context?.share(
                                url, sourceEnum, ShareType.ShareZootivity, zootivity?.id,
                                it.username, true, petName = it.name,
                                zootivityName = zootivity?.name,
                                zootivityDescription = zootivity?.description
                            )
                        }
                    }
                }
                dismiss()
            }
            view.findViewById<TextView>(R.id.txt_share_on_zoochat).let { txtShareOnZooChat ->
                if (mainViewModel.isChatEnabled().value == true) {
                    AppCompatResources.getDrawable(this, R.drawable.ic_chat).let {
                        txtShareOnZooChat.setCompoundDrawablesRelativeWithIntrinsicBounds(it, null, null, null)
                    }
                    txtShareOnZooChat.setOnClickListener {
                        AnalyticsUtils.trackCustomEvent("tap_on_share_on_zoochat")
                        // Default message
                        var message: String? = ""
                        post?.let {
                            message = it.publicUrl
                            source?.let {
                                AnalyticsUtils.trackSharePostToZooChat(ShareSource.valueOf(it))
                            }
                        }
                        profile?.let {
                            message = it.publicUrl
                            source?.let {
                                AnalyticsUtils.trackShareProfileToZooChat(ShareSource.valueOf(it))
                            }
                        }
                        zootivity?.publicUrl?.let { publicUrl ->
                            source?.let {
                                AnalyticsUtils.trackShareZootivityToZooChat(ShareSource.valueOf(it))
                            }
                            message = publicUrl
                        }
                        // The chosen URL reaches the chat screen as EXTRA_TEXT.
                        val intent = Intent(context, GroupChannelActivity::class.java)
                        intent.putExtra(Intent.EXTRA_TEXT, message)
                        startActivity(intent)

                        dismiss()
                    }
                } else {
                    txtShareOnZooChat.gone()
                }
            }
            view.findViewById<TextView>(R.id.txt_more_share_options).setOnClickListener {
                // With no source, this option shares nothing but still dismisses the sheet.
                source?.let {
                    val sourceEnum = ShareSource.valueOf(it)
                    post?.let {
                        // Posts opened from SourcePetShowPost are reported with their own share
                        // type; every other source uses SharePost.
                        val type = if (sourceEnum == ShareSource.SourcePetShowPost) {
                            ShareType.SharePetShowPost
                        } else {
                            ShareType.SharePost
                        }
                        context?.share(
                            post?.publicUrl, sourceEnum, type, post?.id,
                            post?.posterPetUsername
                        )
                    }
                    profile?.let {
                        context?.share(
                            profile?.publicUrl, sourceEnum, ShareType.ShareProfile, profile?.id,
                            profile?.username
                        )
                    }
                    zootivity?.let {
                        val petResult = UserUtils.getCurrentPet(this)
                        petResult?.let {
                            val url = addHostParameters(zootivity?.publicUrl, it.username)
                            // Zootivities from more options always report SourceZootivity,
                            // whatever source was passed in, and send no id.
                            share(
                                url, ShareSource.SourceZootivity, ShareType.ShareZootivity,
                                username = it.username, petName = it.name,
                                zootivityName = zootivity?.name,
                                zootivityDescription = zootivity?.description
                            )
                        }
                    }
                }
                dismiss()
            }
        }
        return view
    }


    /**
     * Logs the analytics event first, then shows a success toast or one of two error toasts.
     */
    private fun copyLink(url: String) {
        AnalyticsUtils.trackCustomEvent("copy_link")
        // Set the clipboard data.
        // NOTE: Clipboard has a maximum size that can be stored.
        try {
            // The as? cast turns a null or different service into null, so setPrimaryClip is then
            // skipped by the safe call.
            val clipboard = context?.getSystemService(
                Context.CLIPBOARD_SERVICE
            ) as? ClipboardManager
            val clip = ClipData.newPlainText("link", url)
            clipboard?.setPrimaryClip(clip)
            Toast.makeText(
                activity, getString(R.string.copied_to_clipboard),
                Toast.LENGTH_LONG
            ).show()
        } catch (exception: TransactionTooLargeException) {
            // Payload size is dynamic and depends on a lot of factors
            Toast.makeText(
                activity, getString(R.string.copy_to_clipboard_too_large_error),
                Toast.LENGTH_LONG
            ).show()
        } catch (exception: Exception) {
            // Any other failure while copying falls back to the generic error message.
            Toast.makeText(
                activity, getString(R.string.error_unexpected),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Appends the query directly to the given URL; username rex becomes ?petUsername=%40rex.
     */
    private fun addHostParameters(url: String?, userName: String?): String {
        return "$url?petUsername=${URLEncoder.encode("@$userName", "utf-8")}"
    }

    companion object {
        /**
         * These keys are shared by newInstance and onCreate, so the two must keep using the same
         * constants.
         */
        const val ARG_POST = "arg url"
        const val ARG_PROFILE = "arg profile"
        const val ARG_ZOOTIVITY = "arg zootivity"
        const val ARG_SOURCE = "arg source"

        /**
         * The source is stored by enum name so onCreate can read it with getString and handlers
         * can restore it with valueOf.
         */
        fun newInstance(post: Post, source: AnalyticsUtils.ShareSource) =
            ShareOptionsBottomDialogFragment().apply {
                arguments = bundleOf(
                    ARG_POST to post,
                    ARG_SOURCE to source.name
                )
            }

        fun newInstance(profile: Profile, source: AnalyticsUtils.ShareSource) =
            ShareOptionsBottomDialogFragment().apply {
                arguments = bundleOf(
                    ARG_PROFILE to profile,
                    ARG_SOURCE to source.name
                )
            }

        fun newInstance(zootivity: SearchCategory2, source: AnalyticsUtils.ShareSource) =
            ShareOptionsBottomDialogFragment().apply {
                arguments = bundleOf(
                    ARG_ZOOTIVITY to zootivity,
                    ARG_SOURCE to source.name
                )
            }
    }
}
