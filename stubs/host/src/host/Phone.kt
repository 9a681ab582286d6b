/*
 * The phone's part under Robolectric: a stand-in for an Android device, used by the screen tests
 * and by stubs/run-app. Compiled with the tests only, never into the app. It reaches the app only
 * through the manifest, the views and the system, as a person holding a phone does.
 */
package host

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo.*
import android.content.res.Configuration
import android.graphics.*
import android.media.ImageReader
import android.net.*
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.*
import android.widget.*
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

class Phone(val onCameraWifi: Boolean = true) {
    private val app = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val surfaces = HashSet<PhoneHolder>()
    private val sent = ArrayList<Intent>()
    private var toastMark = 0
    private var sentMark = 0
    private var clock = 0L

    init {
        RuntimeEnvironment.setQualifiers("+w360dp-h720dp") // a phone's screen
        // DhcpInfo keeps IPv4 little-endian: 127.0.0.1 is 0x0100007F; off Wi-Fi it is all zeros.
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setDhcpInfo(DhcpInfo().apply {
            if (onCameraWifi) gateway = System.getProperty("jlcam.camera.ip", "127.0.0.1")
                .split('.').foldRight(0) { b, n -> n shl 8 or b.toInt() }
        })
        if (onCameraWifi) {
            val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            val wifi = cm.activeNetwork!!
            shadowOf(cm).setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance().also {
                Shadow.extract<ShadowNetworkCapabilities>(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            })
            shadowOf(cm).networkCallbacks.toList().forEach { it.onAvailable(wifi) }
        }
    }

    val activity: Activity get() = stack.lastOrNull()?.get() ?: throw AssertionError("no activity is open")
    val toasts: List<String>
        get() = shadowOf(app).shownToasts.map { ReflectionHelpers.getField<String?>(Shadow.extract<ShadowToast>(it), "text") ?: "" }
    val sentIntents: List<Intent> get() = sent
    private val dialog: Dialog? get() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }
    /**
     * Only the top showing dialog and the top activity are looked at; popup windows, dropdowns and
     * any other window a device would show are never searched, printed or drawn.
     */
    private fun windows() = listOfNotNull(dialog?.window?.decorView, stack.lastOrNull()?.get()?.window?.decorView)

    fun launch(): Phone {
        mark()
        open(app.packageManager.getLaunchIntentForPackage(app.packageName) ?: throw AssertionError("no launcher activity"))
        return settle()
    }

    fun tap(name: String): Phone {
        mark()
        val v = find(name, false) ?: menuItem(name)?.let { (menu, item) ->
            if (item.isEnabled) menu.performIdentifierAction(item.itemId, 0)
            return settle()
        } ?: find(name, true) ?: throw AssertionError("tap: nothing shows \"$name\"\n${screen()}")
        if (v is SeekBar) touch(v, v.max / 2) else click(v)
        return settle()
    }

    /** Types TEXT into an EditText (replacing its text); on a SeekBar, touches it at progress TEXT. */
    fun type(name: String, text: String): Phone {
        mark()
        // setText replaces the whole text in one step, so no key events or IME actions reach the
        // view, unlike typing on a device.
        when (val v = view(name)) {
            is EditText -> if (v.isEnabled) v.apply { requestFocus(); setText(text); setSelection(length()) }
            is SeekBar -> touch(v, text.toInt())
            else -> throw AssertionError("type: no EditText or SeekBar \"$name\"\n${screen()}")
        }
        return settle()
    }

    fun back(): Phone {
        mark()
        // Calls onBackPressed directly instead of sending a BACK key event, so onKeyDown and
        // onKeyUp in views or the activity never see it, as they would on a device.
        dialog?.onBackPressed() ?: activity.onBackPressed()
        return settle()
    }

    fun waitMs(ms: Long): Phone {
        mark()
        clock = System.currentTimeMillis()
        val end = clock + ms
        while (System.currentTimeMillis() < end) tick()
        return this
    }

    /** Runs the phone like waitMs until cond is true (an exception counts as false); throws on timeout. */
    fun until(timeoutMs: Long = 8000, cond: (Phone) -> Boolean): Phone {
        clock = System.currentTimeMillis()
        val end = clock + timeoutMs
        while (true) {
            val r = runCatching { cond(this) }
            if (r.getOrNull() == true) return this
            if (System.currentTimeMillis() > end) {
                throw AssertionError("until: not true after $timeoutMs ms\n${screen()}", r.exceptionOrNull())
            }
            tick()
        }
    }

    fun view(name: String): View? = find(name, false) ?: find(name, true)

    fun text(name: String): String = view(name)?.let { (it as? TextView)?.text ?: it.contentDescription }?.toString()
        ?: throw AssertionError("text: nothing shows \"$name\"\n${screen()}")

    /**
     * Draws only the first window, which is the dialog when one shows, so the activity behind it
     * is missing from the picture, unlike a device screenshot.
     */
    fun shot(file: String): Phone {
        mark()
        val w = windows().firstOrNull() ?: throw AssertionError("shot: no window")
        val bitmap = Bitmap.createBitmap(w.width.coerceAtLeast(1), w.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        w.draw(Canvas(bitmap))
        File(file).absoluteFile.parentFile?.mkdirs()
        File(file).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return this
    }

    fun screen(): String = buildString {
        appendLine("activity: " + (stack.lastOrNull()?.get()?.javaClass?.name?.removePrefix(app.packageName) ?: "(none)"))
        val ws = windows()
        for (w in ws.reversed()) {
            if (w !== ws.last()) appendLine("dialog: " + dialog!!.javaClass.simpleName)
            print(w, 1)
        }
        toasts.drop(toastMark).forEach { appendLine("toast: \"$it\"") }
        sent.drop(sentMark).forEach { appendLine("sent: $it") }
    }

    private fun StringBuilder.print(v: View, depth: Int) {
        if (!shown(v)) return
        val id = idName(v)
        val text = (v as? TextView)?.text?.toString().orEmpty()
        val line = listOfNotNull(
            id ?: "-", v.javaClass.simpleName.removePrefix("AppCompat"),
            text.takeIf { it.isNotEmpty() }?.let { "\"$it\"" },
            (v as? TextView)?.hint?.takeIf { text.isEmpty() }?.let { "hint \"$it\"" },
            v.contentDescription?.let { "desc \"$it\"" },
            (v as? ProgressBar)?.let { "${it.progress}/${it.max}" },
            "checked".takeIf { v is Checkable && v.isChecked }, "selected".takeIf { v.isSelected },
            "disabled".takeIf { !v.isEnabled })
        val printed = text.isNotEmpty() || v.contentDescription != null || id != null && (v !is ViewGroup || v.isClickable)
        if (printed) appendLine("  ".repeat(depth) + line.joinToString("  "))
        if (v is ViewGroup) for (i in 0 until v.childCount) print(v.getChildAt(i), if (printed) depth + 1 else depth)
    }

    private fun mark() {
        toastMark = toasts.size
        sentMark = sent.size
    }

    private fun tick() {
        Thread.sleep(10)
        val now = System.currentTimeMillis()
        looper.idleFor(Duration.ofMillis(now - clock))
        clock = now
        settle()
    }

    /** Runs what is due on the main looper and does what the phone does after it, until calm. */
    private fun settle(): Phone {
        repeat(100) {
            looper.idle()
            val next = shadowOf(app).nextStartedActivity
            val top = stack.lastOrNull()
            when {
                // Every intent that resolves inside the app pushes a new activity, and launch
                // modes and flags such as clear-top or single-top are not applied as a device
                // would apply them; intents for other apps are only recorded in sent.
                next != null -> inApp(next)?.let { open(it) } ?: sent.add(next)
                top != null && top.get().isFinishing -> {
                    stack.removeAt(stack.size - 1)
                    top.pause()
                    stack.lastOrNull()?.restart()?.resume()
                    surfaces(false)
                    top.stop().destroy()
                }
                top == null || !rotate(top) -> return this.also { surfaces(true) }
            }
        }
        return this
    }

    private fun inApp(intent: Intent): Intent? {
        if (intent.component?.packageName == app.packageName) return intent
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo ?: return null
        return if (info.packageName == app.packageName) Intent(intent).setClassName(info.packageName, info.name) else null
    }

    private fun open(intent: Intent) {
        val below = stack.lastOrNull()
        below?.pause()
        stack += Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup()
        surfaces(false)
        below?.stop()
    }

    /** Turns the phone as the top activity asks (requestedOrientation). */
    private fun rotate(c: ActivityController<out Activity>): Boolean {
        val land = when (c.get().requestedOrientation) {
            SCREEN_ORIENTATION_LANDSCAPE, SCREEN_ORIENTATION_SENSOR_LANDSCAPE, SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
            SCREEN_ORIENTATION_USER_LANDSCAPE -> true
            SCREEN_ORIENTATION_PORTRAIT, SCREEN_ORIENTATION_SENSOR_PORTRAIT, SCREEN_ORIENTATION_REVERSE_PORTRAIT,
            SCREEN_ORIENTATION_USER_PORTRAIT -> false
            else -> return false
        }
        if (land == (app.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)) return false
        RuntimeEnvironment.setQualifiers(if (land) "+land" else "+port")
        c.configurationChange(Configuration(app.resources.configuration))
        return true
    }

    /** Each SurfaceView shown in the top activity has a surface; the others' surfaces are destroyed. */
    private fun surfaces(create: Boolean) {
        val shown = stack.lastOrNull()?.get()?.takeUnless { it.isFinishing }?.window?.decorView?.let { all(it) }.orEmpty()
            .filter { it is SurfaceView && it.isShown && it.width > 0 && it.height > 0 }
            .associateBy { (it as SurfaceView).holder as PhoneHolder }
        (surfaces - shown.keys).forEach { it.destroy(); surfaces -= it }
        if (create) shown.forEach { (holder, v) -> holder.show(v.width, v.height); surfaces += holder }
    }

    private fun all(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(all(v.getChildAt(i)))
    }

    /** Shown: visible, with some of it inside each parent (so inside the window). */
    private fun shown(v: View): Boolean {
        if (!v.isShown || v.width == 0 || v.height == 0) return false
        val r = Rect(0, 0, v.width, v.height)
        var c = v
        while (true) {
            val p = c.parent as? ViewGroup ?: return true
            r.offset(c.left + c.translationX.toInt() - p.scrollX, c.top + c.translationY.toInt() - p.scrollY)
            if (!r.intersect(0, 0, p.width, p.height)) return false
            c = p
        }
    }

    private fun idName(v: View) =
        if (v.id == View.NO_ID || v.id ushr 24 == 0) null else runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull()

    private fun matches(v: View, name: String) = shown(v) &&
        (idName(v) == name || (v as? TextView)?.text?.toString() == name || v.contentDescription?.toString() == name)

    /** The view that shows name, in the top window first; scrolling moves each list through, as a finger does. */
    private fun find(name: String, scrolling: Boolean): View? {
        for (w in windows()) {
            if (!scrolling) all(w).firstOrNull { matches(it, name) }?.let { return it }
            else for (list in all(w).filter { shown(it) && (it.canScrollVertically(1) || it.canScrollVertically(-1)) }.toList()) {
                repeat(50) { if (list.canScrollVertically(-1)) scroll(list, -1) }
                for (i in 0..50) {
                    all(list).firstOrNull { matches(it, name) }?.let { return it }
                    if (!list.canScrollVertically(1)) break
                    scroll(list, 1)
                }
            }
        }
        return null
    }

    private fun scroll(v: View, dir: Int) {
        if (v is AbsListView) v.scrollListBy(dir * v.height / 2) else v.scrollBy(0, dir * v.height / 2)
        looper.idle()
    }

    private fun menuItem(name: String): Pair<Menu, MenuItem>? {
        for (w in windows()) for (v in all(w).filter { shown(it) }) {
            val menu = (v as? androidx.appcompat.widget.Toolbar)?.menu ?: (v as? android.widget.Toolbar)?.menu ?: continue
            for (i in 0 until menu.size()) menu.getItem(i).takeIf { it.isVisible && it.title?.toString() == name }?.let { return menu to it }
        }
        return null
    }

    /** A finger lands on the nearest clickable view around what it sees; a list row is an item click. */
    private fun click(v: View) {
        var t = v
        while (!t.isClickable && !t.hasOnClickListeners()) {
            val p = t.parent
            if (p is AdapterView<*>) {
                val i = p.getPositionForView(t)
                if (p.isEnabled) p.performItemClick(t, i, p.getItemIdAtPosition(i))
                return
            }
            t = p as? View ?: break
        }
        // performClick runs the click without a touch, so OnTouchListeners, onTouchEvent and
        // anything covering the view on screen play no part, unlike a finger.
        if (t.isClickable || t.hasOnClickListeners()) { if (t.isEnabled) t.performClick() } else v.performClick()
    }

    /** Touches a SeekBar where progress is, as a finger does (down, up). */
    private fun touch(s: SeekBar, progress: Int) {
        if (!s.isEnabled) return
        val x = s.paddingLeft + (s.width - s.paddingLeft - s.paddingRight) * progress.toFloat() / s.max
        val t = SystemClock.uptimeMillis()
        for (a in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            MotionEvent.obtain(t, t, a, x, s.height / 2f, 0).also { s.dispatchTouchEvent(it); it.recycle() }
        }
    }
}

/** A SurfaceView whose holder hands out a real, drawable Surface (the phone calls its callbacks). */
@Implements(SurfaceView::class)
class PhoneSurfaceView : ShadowSurfaceView() {
    private val holder = PhoneHolder()

    @Implementation
    public override fun getHolder(): SurfaceHolder = holder
}

class PhoneHolder : ShadowSurfaceView.FakeSurfaceHolder() {
    private var surface: Surface? = null
    private var reader: ImageReader? = null
    private var size = 0 to 0

    override fun getSurface(): Surface? = surface

    fun show(w: Int, h: Int) {
        if (surface == null) {
            // LEGACY graphics draws into a SurfaceTexture's surface, NATIVE into an ImageReader's.
            surface = Surface(SurfaceTexture(0)).takeIf { it.isValid }
                ?: ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 3).also {
                    reader = it
                    it.setOnImageAvailableListener({ r -> runCatching { r.acquireNextImage().close() } }, Handler(Looper.getMainLooper()))
                }.surface
            callbacks.toList().forEach { it.surfaceCreated(this) }
        } else if (size == w to h) return
        size = w to h
        callbacks.toList().forEach { it.surfaceChanged(this, PixelFormat.RGBA_8888, w, h) }
    }

    fun destroy() {
        callbacks.toList().forEach { it.surfaceDestroyed(this) }
        surface?.release()
        reader?.close()
        surface = null
        reader = null
        size = 0 to 0
    }
}
