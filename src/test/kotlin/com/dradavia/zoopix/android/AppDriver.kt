package com.dradavia.zoopix.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.network.api.ServiceGenerator
import com.dradavia.zoopix.android.repository.AuthenticationRepository
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.Preference_Prefs
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.activity.SplashActivity
import com.dradavia.zoopix.apiserver.ApiServer
import com.dradavia.zoopix.apiserver.MediaFile
import com.dradavia.zoopix.apiserver.PetRecord
import com.dradavia.zoopix.apiserver.PostRecord
import com.dradavia.zoopix.apiserver.Store
import com.dradavia.zoopix.apiserver.UserRecord
import com.karumi.dexter.Dexter
import com.dradavia.zoopix.awslocal.AwsStandIn
import org.junit.rules.ExternalResource
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.lang.ref.WeakReference
import java.net.ServerSocket
import java.net.URI
import java.time.Duration

/**
 * The one helper of the job tests: the API stand-in for one test, on a free local port, with the
 * app pointed at it; accounts in it; the launch from SplashActivity, the sign-in, and waits on the
 * main looper. The app's preferences object outlives the test in Robolectric's sandbox, so it is
 * cleared afterwards: the next test starts signed out.
 */
class AppDriver : ExternalResource() {
    lateinit var server: ApiServer
        private set
    val store: Store get() = server.store
    /** The activity the user sees: the last one started. */
    lateinit var activity: Activity
    /** The activities under the current one, each with the intent it started the next with. */
    private val opened = ArrayList<Pair<Activity, Intent>>()
    private val built = ArrayList<Activity>()

    override fun before() {
        server = ApiServer().start()
        ServiceGenerator.apiBaseUrl = server.baseUrl
        // S3 and Cognito on this machine: an uploaded object is the media its file name keys in the API stand-in.
        AwsStandIn.start().onPut = { key, type, bytes ->
            synchronized(store.posts) { store.posts.media[key.removePrefix("public/uploads/")] = MediaFile(type, bytes) }
        }
    }

    override fun after() {
        // MainActivity waits on a background thread for its splash GIF to stop; a GIF whose frames
        // the main looper will no longer play is stopped, so no such thread outlives the test.
        if (this::activity.isInitialized) built += activity
        built.forEach { a -> (find(a.window.decorView) { it is GifImageView } as GifImageView?)?.let { (it.drawable as? GifDrawable)?.stop() } }
        server.stop()
        // Dexter keeps its one permission request process-wide: a request a test left open would refuse the next test's.
        Dexter::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        Preference_Prefs.getInstance(RuntimeEnvironment.getApplication()).clear()
        // A call of this test answered after it (refused in the next test's stand-in) logs out no MainActivity of this test.
        UserUtils.mainActivity = WeakReference(null)
    }

    /** An e-mail account ("secret1") in the stand-in with one pet (a business when [businessType] is given). */
    fun account(email: String, username: String, businessType: String? = null, verified: Boolean = true): PetRecord =
        synchronized(store) {
            val user = UserRecord(store.nextId(), username.replaceFirstChar { it.uppercase() } + "'s owner", email,
                if (businessType != null) "business_owner" else "pet_owner", "local")
            user.passwordHash = Store.hash("secret1")
            user.isEmailVerified = verified
            store.users[user.id] = user
            pet(user, username, businessType)
        }

    /** One more pet of [user]; the first one becomes the current one. */
    fun pet(user: UserRecord, username: String, businessType: String? = null): PetRecord = synchronized(store) {
        PetRecord(store.nextId(), user.id, username.replaceFirstChar { it.uppercase() }, username).also {
            if (businessType != null) {
                it.isBusiness = true
                it.businessType = businessType
            } else {
                it.species = "Dog"
                it.breed = "Beagle"
            }
            store.pets[it.id] = it
            if (user.currentPetId == null) user.currentPetId = it.id
        }
    }

    fun owner(pet: PetRecord): UserRecord = store.users.getValue(pet.ownerId)

    /** Signs in through the app's own login call, as the login screen does, which stores the session. */
    fun signIn(email: String, password: String = "secret1") {
        var done = false
        AuthenticationRepository.localLogin(RuntimeEnvironment.getApplication(), email, password, "device",
            { done = true }, { throw AssertionError("login refused: ${it.error?.name}") })
        awaitMain { done }
    }

    /** Signed in as [email], launched from SplashActivity to the main screen's feed. */
    fun signedIn(email: String): MainActivity {
        signIn(email)
        launch()
        await("the main screen") { activity is MainActivity && destination() != null }
        return activity as MainActivity
    }

    /** SplashActivity as the launcher starts it, then the activity it hands on to. */
    fun launch() {
        opened.clear()
        // Activities started before (a logout's AuthActivity) are not what this start opens.
        while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity != null) Unit
        activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        built += activity
        follow()
    }

    /** Starts the activity the current one started last, as Android would. */
    fun follow() {
        var next = shadowOf(activity).nextStartedActivity
        await("an activity to start") { next = next ?: shadowOf(activity).nextStartedActivity; next != null }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(next!!.component!!.className) as Class<Activity>
        opened += activity to next!!
        activity = Robolectric.buildActivity(type, next).setup().get()
        built += activity
    }

    /** The current activity has finished: its result goes back to the one that started it, shown again. */
    fun back() {
        val (previous, request) = opened.removeAt(opened.size - 1)
        val done = shadowOf(activity)
        check(activity.isFinishing) { "${activity.javaClass.simpleName} has not finished" }
        shadowOf(previous).receiveResult(request, done.resultCode, done.resultIntent)
        activity = previous
        idle()
    }

    fun destination() = NavigatorUtils.currentController?.currentDestination?.id

    /** The API out of reach, as with no network: its calls go to a port on this machine that nothing listens on. */
    fun offline() {
        ServiceGenerator.apiBaseUrl = server.baseUrl.replace(":${URI(server.baseUrl).port}/", ":${ServerSocket(0).use { it.localPort }}/")
    }

    fun online() {
        ServiceGenerator.apiBaseUrl = server.baseUrl
    }

    /** The view [id] the user sees (another screen's copy may sit hidden in the same window). */
    @Suppress("UNCHECKED_CAST")
    fun <T : View> view(id: Int): T = (find(activity.window.decorView) { it.id == id && it.isShown } ?: activity.findViewById<T>(id)) as T? ?: throw AssertionError(
        "no ${activity.resources.getResourceEntryName(id)} on ${activity.javaClass.simpleName}" + texts(activity.window.decorView))

    fun isShown(id: Int) = find(activity.window.decorView) { it.id == id && it.isShown } != null

    fun <T : View> shown(id: Int): T = view(id)

    fun type(id: Int, text: String) = view<EditText>(id).setText(text)

    fun click(id: Int) = click(view<View>(id))

    /** Taps the link in the text [id] (the welcome screen's sign-up and log-in links). */
    fun tapLink(id: Int) {
        val link = view<TextView>(id)
        (link.text as Spanned).getSpans(0, link.text.length, ClickableSpan::class.java).single().onClick(link)
    }

    fun click(v: View) {
        check(v.isShown) { "${v.javaClass.simpleName} is not shown" }
        check(v.performClick()) { "${v.javaClass.simpleName} takes no click" }
        idle()
    }

    /** A finger down and up on [v] at ([x], [y]) in it, at [at] (the main looper's clock). */
    fun tap(v: View, at: Long = SystemClock.uptimeMillis(), x: Float = 5f, y: Float = 5f) {
        v.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** The shown view with exactly [text] (under [root], the window by default). */
    fun withText(text: String, root: View = activity.window.decorView): TextView =
        find(root) { it is TextView && it.isShown && it.text.toString() == text } as TextView?
            ?: throw AssertionError("no '$text' on ${activity.javaClass.simpleName}" + texts(root))

    /** The row at [position] of the list [id], laid out. */
    fun row(id: Int, position: Int): View {
        var list = view<RecyclerView>(id)
        await("the list") { list = view(id); list.adapter != null }
        return row(list, position)
    }

    fun row(list: RecyclerView, position: Int): View {
        await("row $position of the list") { list.adapter?.let { it.itemCount > position } == true }
        var row: View? = null
        await("row $position laid out") {
            list.scrollToPosition(position)
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            row = list.findViewHolderForAdapterPosition(position)?.itemView
            row != null
        }
        return row!!
    }

    fun find(root: View, match: (View) -> Boolean): View? {
        if (match(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), match)?.let { return it }
        return null
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits on the current screen until [done]; a timeout names [what] and the visible texts. */
    fun await(what: String = "", done: () -> Boolean) =
        awaitMain({ " for $what on ${activity.javaClass.simpleName}" + texts(activity.window.decorView) }, done)

    /**
     * Lets time pass on the main looper, where Retrofit delivers callbacks and the app's answers
     * land, until [done] holds; a timeout's message ends with what [describe] says.
     */
    fun awaitMain(describe: () -> String = { "" }, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        do {
            check(System.currentTimeMillis() < deadline) { "timed out" + describe() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        } while (!done())
    }

    /**
     * The latest activity started for a result that [match]es: a library's or the device's screen
     * the test answers for, so neither it nor the ones started before it are followed.
     */
    fun startedForResult(match: (Intent) -> Boolean): Intent {
        while (true) (shadowOf(activity).nextStartedActivityForResult ?: break).intent.let {
            if (match(it)) return it.also { shadowOf(activity).clearNextStartedActivities() }
        }
        throw AssertionError("no such activity started for a result")
    }

    fun follow(follower: PetRecord, followed: PetRecord) = store.follows.follow({ store.nextId() }, follower, followed)

    /** A post of [pet] in the stand-in, as if published (no media). */
    fun post(pet: PetRecord, title: String, category: String? = null): PostRecord =
        synchronized(store.posts) { PostRecord(store.nextId(), pet, title, category).also { store.posts.posts[it.id] = it } }

    /** Picks the item [id] of the popup menu shown last, as a tap on its row does. */
    fun menuItem(id: Int) {
        val list = find(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView) { it is ListView } as ListView
        list.performItemClick(null, (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).itemId == id }, 0)
        idle()
    }

    /** The view [id] of the dialog shown last. */
    fun <T : View> inDialog(id: Int): T = ShadowDialog.getLatestDialog().findViewById(id)

    /** The visible texts under [v], for the message of a wait that timed out. */
    fun texts(v: View): String = if (!v.isShown) "" else ((v as? TextView)?.text?.let { " '$it'" } ?: "") +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).joinToString("") { texts(g.getChildAt(it)) } } ?: "")

    /** Signed out from the launch: the welcome screen's log-in link, then the e-mail login form sent with [email] and [password]. */
    fun emailLogin(email: String, password: String = "secret1") {
        launch()
        tapLink(R.id.txt_log_in)
        await { destination() == R.id.main_log_in_dest }
        click(R.id.btn_login)
        await { destination() == R.id.login_with_email_dest }
        type(R.id.edit_email, email)
        type(R.id.edit_password, password)
        click(R.id.btn_login)
    }

}
