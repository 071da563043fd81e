/*
 * Shows a full-screen, non-focusable popup over the anchor view with visualizer controls: a badge
 * with the preset count, two mode chips, a close button, the preset name, and dislike, favorite
 * and next buttons. Taps, double taps and swipes on the background do the same jobs as the
 * buttons. Every action goes out through the constructor callbacks. The host sends the current
 * preset, its state and the count back through updateState, which redraws the controls on the main
 * thread. A timer on the main-thread handler fades the controls out after 3.5 seconds without
 * interaction, and any interaction restarts it.
 */
package com.example.beatmonkey.crystal.visualizer

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import com.example.beatmonkey.crystal.data.PresetMode
import com.example.beatmonkey.crystal.data.UserPresetState

class NativeVisualizerOverlay(
    private val context: Context,
    private val anchorView: View,
    private val onToggleFavorite: (String) -> Unit,
    private val onBlacklistPreset: (String) -> Unit,
    private val onNextPreset: () -> Unit,
    private val onModeChange: (PresetMode) -> Unit,
    private val onClose: () -> Unit
) {
    /**
     * A non-null value means the popup is showing. It guards show() against being opened twice and
     * lets updateState and updateUI skip redraws while the popup is closed.
     */
    private var popupWindow: PopupWindow? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Tracks whether the controls are faded in, not whether the popup exists. It starts true, so
     * the hide timer armed by show() can run.
     */
    private var isVisible = true

    // Current state
    private var currentPresetName: String = ""
    /**
     * Holds whatever updateState last received. The favorite toasts and the mode swipe read from
     * this copy, not from the host.
     */
    private var presetState: UserPresetState = UserPresetState()
    private var presetCount: Int = 0

    // View components for quick reference
    private lateinit var badgeTv: TextView
    /**
     * These are lateinit and assigned only in show(). updateUI touches them only after checking
     * popupWindow, so they are always set before use.
     */
    private lateinit var topPicksChip: TextView
    private lateinit var allChip: TextView
    private lateinit var closeBtn: TextView
    private lateinit var presetNameTv: TextView
    private lateinit var dislikeBtn: TextView
    private lateinit var favoriteBtn: TextView
    private lateinit var nextBtn: TextView

    /**
     * This is a single shared instance so that removeCallbacks can cancel a pending hide before a
     * new one is posted.
     */
    private val hideRunnable = Runnable {
        setControlsVisible(false)
    }

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // The confirmed variant fires only once the detector has ruled out a double tap, so a
            // double tap never also toggles visibility.
            setControlsVisible(!isVisible)
            return true
        }
        override fun onDoubleTap(e: MotionEvent): Boolean {
            resetHideTimer()
            onNextPreset()
            showToast("🔀 Volgende preset")
            return true
        }
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // A fling without a start event cannot give a direction, so it is ignored and not
            // consumed.
            if (e1 == null) return false
            val diffY = e2.y - e1.y
            val diffX = e2.x - e1.x
            
            // The dominant axis decides between a vertical and a horizontal swipe
            if (kotlin.math.abs(diffY) > kotlin.math.abs(diffX)) {
                // Both the travel and the speed must exceed 100 (pixels and pixels per second).
                // For example, diffY = -150 with diffX = 40 is treated as a vertical swipe upward
                // and toggles the favorite, while diffY = -80 is ignored.
                if (kotlin.math.abs(diffY) > 100 && kotlin.math.abs(velocityY) > 100) {
                    resetHideTimer()
                    if (diffY < 0) {
                        // Swipe Up -> Like (Favorite)
                        if (currentPresetName.isNotBlank()) {
                            onToggleFavorite(currentPresetName)
                            // isFav comes from the last state passed to updateState and accepts
                            // the name with or without a ".milk" suffix. When it is false, the
                            // toast reports an addition; otherwise it reports a removal.
                            val isFav = presetState.favorites.contains(currentPresetName) || 
                                        presetState.favorites.contains("$currentPresetName.milk")
                            showToast(if (!isFav) "❤️ Lievelings: ${displayName()}" else "🤍 Verwijderd uit favorieten")
                        }
                    } else {
                        // Swipe Down -> Dislike (Blacklist)
                        if (currentPresetName.isNotBlank()) {
                            onBlacklistPreset(currentPresetName)
                            showToast("👎 Preset verborgen")
                        }
                    }
                    return true
                }
            } else {
                // Horizontal swipe -> Toggle Mode (Top Picks / All)
                if (kotlin.math.abs(diffX) > 100 && kotlin.math.abs(velocityX) > 100) {
                    resetHideTimer()
                    // The new mode is the opposite of the current one: TOP_PICKS becomes ALL, and
                    // any other mode becomes TOP_PICKS.
                    val newMode = if (presetState.mode == PresetMode.TOP_PICKS) PresetMode.ALL else PresetMode.TOP_PICKS
                    onModeChange(newMode)
                    showToast(if (newMode == PresetMode.TOP_PICKS) "⭐ Mode: Top Picks" else "🌌 Mode: Alle Presets")
                    return true
                }
            }
            // Flings below the thresholds fall through here unconsumed.
            return false
        }
    })

    fun show() {
        // If the popup is already showing, the call does nothing. After dismiss(), a new call
        // builds a fresh set of views.
        if (popupWindow != null) return

        // This converts density-independent pixels to whole pixels, dropping any fraction. For
        // example, 16dp at a density of 2.625 gives 42.0, so the result is 42 px.
        fun dp(value: Float): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics).toInt()

        // Create root FrameLayout
        val root = FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            
            // The root always returns true so it receives the whole touch sequence, starting with
            // the down event that GestureDetector needs. Child views with click listeners handle
            // their own touches before the root sees them.
            setOnTouchListener { _, event ->
                gestureDetector.onTouchEvent(event)
                true
            }
        }

        // --- Top Controls Section ---
        val topColumn = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(16f), dp(40f), dp(16f), dp(16f))
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.CENTER_HORIZONTAL
            )
        }

        // Header Row: Badge, Mode Segment Control, and Close Button
        val headerRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        // Curator Badge
        badgeTv = TextView(context).apply {
            text = "Curator"
            setTextColor(Color.parseColor("#B3FFFFFF")) // Light gray
            textSize = 12f
            setPadding(dp(10f), dp(4f), dp(10f), dp(4f))
            background = createRoundedDrawable(
                bgColor = Color.parseColor("#99000000"), // Semi-transparent black
                strokeColor = Color.parseColor("#33FFFFFF"),
                cornerRadiusPx = dp(12f)
            )
        }
        headerRow.addView(badgeTv, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))

        // Centered container for the mode chips
        val headerSpacer = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        
        // Mode Selection Chips
        topPicksChip = TextView(context).apply {
            text = "Top Picks ⭐"
            textSize = 12f
            setPadding(dp(10f), dp(6f), dp(10f), dp(6f))
            setOnClickListener {
                resetHideTimer()
                onModeChange(PresetMode.TOP_PICKS)
            }
        }
        headerSpacer.addView(topPicksChip, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            rightMargin = dp(6f)
        })

        allChip = TextView(context).apply {
            text = "All 🌌"
            textSize = 12f
            setPadding(dp(10f), dp(6f), dp(10f), dp(6f))
            setOnClickListener {
                resetHideTimer()
                onModeChange(PresetMode.ALL)
            }
        }
        headerSpacer.addView(allChip)
        
        // A width of 0 with weight 1 makes the chip container fill the space between the badge and
        // the close button, which centers the chips in the row.
        headerRow.addView(headerSpacer, LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1.0f
        ).apply {
            gravity = Gravity.CENTER
        })

        // Close Button ✕
        closeBtn = TextView(context).apply {
            text = "✕"
            setTextColor(Color.WHITE)
            textSize = 16f
            gravity = Gravity.CENTER
            setPadding(dp(10f), dp(6f), dp(10f), dp(6f))
            background = createRoundedDrawable(
                bgColor = Color.parseColor("#99000000"),
                strokeColor = Color.parseColor("#4DFFFFFF"),
                cornerRadiusPx = dp(20f)
            )
            setOnClickListener {
                // The click only calls onClose. It does not call dismiss() or reset the hide
                // timer.
                onClose()
            }
        }
        headerRow.addView(closeBtn)

        topColumn.addView(headerRow)

        // Spacer
        val topSpacer = View(context).apply {
            // This is a 1 px wide, 14dp tall gap between the header row and the preset name.
            layoutParams = LinearLayout.LayoutParams(1, dp(14f))
        }
        topColumn.addView(topSpacer)

        // Preset Name Tag
        presetNameTv = TextView(context).apply {
            text = "BeatMonkey Visualizer"
            setTextColor(Color.WHITE)
            textSize = 14f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(dp(16f), dp(8f), dp(16f), dp(8f))
            background = createRoundedDrawable(
                bgColor = Color.parseColor("#A6000000"),
                strokeColor = Color.parseColor("#6600E5FF"),
                cornerRadiusPx = dp(16f)
            )
        }
        topColumn.addView(presetNameTv)

        root.addView(topColumn)

        // --- Bottom Controls Section ---
        val bottomRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(dp(16f), dp(16f), dp(16f), dp(36f))
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            )
        }

        // Dislike Button
        dislikeBtn = TextView(context).apply {
            text = "👎"
            textSize = 22f
            gravity = Gravity.CENTER
            background = createRoundedDrawable(
                bgColor = Color.parseColor("#A6000000"),
                strokeColor = Color.parseColor("#80FF5252"),
                cornerRadiusPx = dp(27f)
            )
            setOnClickListener {
                resetHideTimer()
                // With no preset name, the button only restarts the timer and does nothing else.
                if (currentPresetName.isNotBlank()) {
                    onBlacklistPreset(currentPresetName)
                    showToast("👎 Preset verborgen")
                }
            }
        }
        // The 54dp square size with a 27dp corner radius (half the side) draws the button as a
        // circle. The favorite button uses 62dp and 31dp for the same effect.
        bottomRow.addView(dislikeBtn, LinearLayout.LayoutParams(dp(54f), dp(54f)).apply {
            rightMargin = dp(20f)
        })

        // Favorite Button
        favoriteBtn = TextView(context).apply {
            text = "❤️"
            textSize = 26f
            gravity = Gravity.CENTER
            background = createRoundedDrawable(
                bgColor = Color.parseColor("#A6000000"),
                strokeColor = Color.parseColor("#80FF4081"),
                cornerRadiusPx = dp(31f)
            )
            setOnClickListener {
                resetHideTimer()
                if (currentPresetName.isNotBlank()) {
                    onToggleFavorite(currentPresetName)
                    val isFav = presetState.favorites.contains(currentPresetName) || 
                                presetState.favorites.contains("$currentPresetName.milk")
                    showToast(if (!isFav) "❤️ Lievelings: ${displayName()}" else "🤍 Verwijderd uit favorieten")
                }
            }
        }
        bottomRow.addView(favoriteBtn, LinearLayout.LayoutParams(dp(62f), dp(62f)).apply {
            rightMargin = dp(20f)
        })

        // Next Preset Button
        nextBtn = TextView(context).apply {
            text = "🔀"
            textSize = 22f
            gravity = Gravity.CENTER
            background = createRoundedDrawable(
                bgColor = Color.parseColor("#A6000000"),
                strokeColor = Color.parseColor("#8000E5FF"),
                cornerRadiusPx = dp(27f)
            )
            setOnClickListener {
                resetHideTimer()
                onNextPreset()
                showToast("🔀 Volgende preset")
            }
        }
        bottomRow.addView(nextBtn, LinearLayout.LayoutParams(dp(54f), dp(54f)))

        root.addView(bottomRow)

        // Initialize and show popup
        popupWindow = PopupWindow(
            root,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            false
        ).apply {
            isTouchable = true
            // Because the popup is not focusable, key events stay with the window underneath,
            // while touches inside the full-screen content still reach the root and its buttons.
            isFocusable = false
            setBackgroundDrawable(null)
        }

        // Launch as full-screen overlay
        popupWindow?.showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0)

        // Initial state update and timer start
        updateUI()
        // isVisible is normally true here, so this starts the first 3.5 second auto-hide
        // countdown.
        resetHideTimer()
    }

    /**
     * The fields are written on the caller's thread, but the redraw is posted to the main looper
     * because views may only change there. If the popup is not showing, the values are just kept
     * until the next show().
     */
    fun updateState(presetName: String, state: UserPresetState, count: Int) {
        this.currentPresetName = presetName
        this.presetState = state
        this.presetCount = count
        if (popupWindow != null) {
            mainHandler.post {
                updateUI()
            }
        }
    }

    private fun updateUI() {
        if (popupWindow == null) return
        fun dp(value: Float): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics).toInt()

        // Update Badge Tag
        badgeTv.text = if (presetCount > 0) "$presetCount presets" else "Curator"

        // Update Preset Name
        presetNameTv.text = displayName()

        // Update Mode Segment Colors
        val isTopPicks = presetState.mode == PresetMode.TOP_PICKS
        // Each update creates new drawables, so the highlighted chip and the dimmed chip always
        // match the current mode.
        topPicksChip.background = if (isTopPicks) {
            createRoundedDrawable(Color.parseColor("#59FF4081"), Color.parseColor("#FFFF4081"), dp(12f))
        } else {
            createRoundedDrawable(Color.parseColor("#99000000"), Color.parseColor("#33FFFFFF"), dp(12f))
        }
        topPicksChip.setTextColor(if (isTopPicks) Color.WHITE else Color.parseColor("#B3FFFFFF"))

        val isAll = presetState.mode == PresetMode.ALL
        allChip.background = if (isAll) {
            createRoundedDrawable(Color.parseColor("#5900E5FF"), Color.parseColor("#FF00E5FF"), dp(12f))
        } else {
            createRoundedDrawable(Color.parseColor("#99000000"), Color.parseColor("#33FFFFFF"), dp(12f))
        }
        allChip.setTextColor(if (isAll) Color.WHITE else Color.parseColor("#B3FFFFFF"))

        // Update Favorite Status
        val isFavorite = currentPresetName.isNotBlank() && (presetState.favorites.contains(currentPresetName) || presetState.favorites.contains("$currentPresetName.milk"))
        favoriteBtn.text = if (isFavorite) "❤️" else "🤍"
        favoriteBtn.background = if (isFavorite) {
            // The favorite state gets a 2dp stroke and the normal state gets 1dp. Both pass dp
            // values, replacing the helper's 2 px default.
            createRoundedDrawable(Color.parseColor("#A6000000"), Color.parseColor("#FFFF4081"), dp(31f), dp(2f)) // Thicker stroke for favorites
        } else {
            createRoundedDrawable(Color.parseColor("#A6000000"), Color.parseColor("#66FFFFFF"), dp(31f), dp(1f))
        }
    }

    private fun displayName(): String {
        // Only a trailing ".milk" is removed, so "Spiral.milk" is shown as "Spiral" and "a.milk.b"
        // is left unchanged. A blank name shows the default title.
        return if (currentPresetName.isBlank()) {
            "BeatMonkey Visualizer"
        } else {
            // Strip the .milk file extension
            currentPresetName.removeSuffix(".milk")
        }
    }

    /**
     * Any pending auto-hide is cancelled first so that an older timer cannot undo this change.
     * Only alpha is animated over 250 ms; the popup stays shown and the root still receives taps,
     * so a single tap can bring the controls back.
     */
    private fun setControlsVisible(visible: Boolean) {
        this.isVisible = visible
        mainHandler.removeCallbacks(hideRunnable)
        if (popupWindow != null) {
            listOf(topPicksChip, allChip, closeBtn, dislikeBtn, favoriteBtn, nextBtn).forEach { it.isClickable = visible }
        }
        
        // Smooth fade out/in animation
        val alpha = if (visible) 1.0f else 0.0f
        popupWindow?.contentView?.animate()
            ?.alpha(alpha)
            ?.setDuration(250)
            ?.start()

        if (visible) {
            resetHideTimer()
        }
    }

    private fun resetHideTimer() {
        mainHandler.removeCallbacks(hideRunnable)
        // While the controls are hidden, no hide is scheduled. Showing them again through
        // setControlsVisible(true) starts the timer again.
        if (isVisible) {
            mainHandler.postDelayed(hideRunnable, 3500) // Auto hide after 3.5 seconds
        }
    }

    private fun showToast(msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Builds a rounded rectangle with a fill color, an outline and a corner radius. The default
     * stroke width of 2 is in raw pixels, not dp.
     */
    private fun createRoundedDrawable(
        bgColor: Int,
        strokeColor: Int,
        cornerRadiusPx: Int,
        strokeWidthPx: Int = 2
    ): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(bgColor)
            setStroke(strokeWidthPx, strokeColor)
            cornerRadius = cornerRadiusPx.toFloat()
        }
    }

    fun dismiss() {
        // The pending hide is cancelled first so hideRunnable cannot later animate a dismissed
        // view. Setting popupWindow to null lets show() build the popup again and stops
        // updateState from posting redraws.
        mainHandler.removeCallbacks(hideRunnable)
        popupWindow?.dismiss()
        popupWindow = null
        isVisible = true
    }
}
