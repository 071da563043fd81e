/*
 * Renders one tracklist row as a rounded card with a slowly drifting gradient, artist and title
 * text, optional link buttons and a time label. A press on the row or a long press on the card
 * flips a local expanded flag. While the flag is set, a row of three action buttons fades in over
 * the content and forwards to onClick, onLongPress and onDragToOffset. A horizontal swipe moves an
 * Animatable offset that snapOffsetWithinLimit keeps in range. On release the swipe fires
 * onDragToOffset if it went far enough, and the offset always animates back to zero.
 */
package com.example.beatmonkey.crystal.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.example.beatmonkey.crystal.ui.TracklistTrack
import com.example.beatmonkey.crystal.ui.theme.Neutral800
import com.example.beatmonkey.crystal.ui.theme.Shapes
import com.example.beatmonkey.crystal.ui.theme.Spacing

import kotlin.math.abs
import kotlin.math.roundToInt

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

// Snap-back of a swiped row: a soft spring so the row settles without a hard stop.
private val horizontalDragSnapAnimationSpec = androidx.compose.animation.core.spring<Float>(
    dampingRatio = androidx.compose.animation.core.Spring.DampingRatioMediumBouncy,
    stiffness = androidx.compose.animation.core.Spring.StiffnessMedium,
)

@Composable
internal fun CrystalTrackItem(
    track: TracklistTrack,
    isActive: Boolean,
    colorOne: Color = MaterialTheme.colorScheme.primary.copy(alpha = 0.7f),
    colorTwo: Color = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.5f),
    tracks: List<TracklistTrack>,
    index: Int,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
    onDragToOffset: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The expanded flag belongs to this row and survives recomposition. Both the Column's press
    // handler and the card's long-press detector flip it rather than set it, so two gestures in a
    // row cancel each other out.
    var isExpanded by remember { mutableStateOf(false) }

    // Vloeiende achtergrond animatie
    val infiniteTransition = rememberInfiniteTransition(label = "space_bg")
    // Runs from 0 to 1000 over 15 seconds at constant speed, then back from 1000 to 0, forever, so
    // the gradient drifts one way and then the other.
    val offsetAnim by infiniteTransition.animateFloat(
        initialValue = 0f, targetValue = 1000f,
        animationSpec = infiniteRepeatable(tween(15000, easing = LinearEasing), RepeatMode.Reverse),
        label = "offset"
    )

    // Keyed on offsetAnim, so a new brush is built on every animation frame. The gradient runs
    // diagonally from the moving start to a point 1500 right and 1500 down; at offsetAnim 400 it
    // spans (400, 0) to (1900, 1500). The five colours get evenly spaced stops, so the repeated
    // Neutral800 stays flat from the middle to three quarters of the way before fading to black.
    val brush = remember(offsetAnim) {
        val screenWidth = 1000f
        Brush.linearGradient(
            colors = listOf(
                colorOne,
                colorTwo, // Stap 1
                Neutral800,                                                 // Stap 2
                Neutral800,
                Color.Black      // Stap 3
            ),
            start = Offset(offsetAnim % screenWidth, 0f),                   // Bewegende start
            end = Offset((offsetAnim % screenWidth) + (screenWidth * 1.5f), (screenWidth * 1.5f)) // Einde verderop voor die "stap"
        )
    }

    // Drag logica
    val coroutineScope = rememberCoroutineScope()
    // Swipe offset in pixels, kept between -120 and 120 while dragging and animated back to 0
    // after every drag.
    val offsetX = remember { Animatable(0f) }

    // De zichtbare limiet
    val maxDragLimitPx = 120f
    // Only a swipe whose absolute offset is above 50 px when the drag stops fires onDragToOffset:
    // 60 or -60 fires, exactly 50 does not.
    val minSwipeForRelease = 50f

    // Elke drag-delta verschuift de offset, begrensd tot de zichtbare limiet
    val draggableState = rememberDraggableState { delta ->
        coroutineScope.launch { snapOffsetWithinLimit(offsetX, delta, maxDragLimitPx) }
    }

    // The Column's clickable shows no ripple and has an empty onClick. The toggle happens instead
    // through the custom interaction source below, which reacts to the press interactions that
    // clickable emits.
    Column(
        modifier = modifier
            .padding(horizontal = Spacing.xxxl)
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clickable(
                indication = null,
                interactionSource = remember { object : MutableInteractionSource {
                    override val interactions = MutableSharedFlow<Interaction>(extraBufferCapacity = 16)

                    // Only Press interactions are acted on, so the row toggles when clickable
                    // reports the press, not on release. emit does not pass interactions on to the
                    // interactions flow; only tryEmit does that.
                    override suspend fun emit(interaction: Interaction) {
                        if (interaction is PressInteraction.Press) {
                            isExpanded = !isExpanded // Wissel de status
                        }
                    }

                    override fun tryEmit(interaction: Interaction) = interactions.tryEmit(interaction)
                } }
            ) { }

    ) {
        // The animated gradient is drawn first, then a 15% primary tint on top, both in the card
        // shape. The draggable and the long-press detector sit on this Box, so swipes and long
        // presses count only on the card itself, not on the padding around it.
        Box(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .clip(Shapes.Cards)
                .background(brush, Shapes.Cards)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f), Shapes.Cards)
                .draggable(
                    state = draggableState,
                    orientation = Orientation.Horizontal,
                    onDragStopped = {
                        val currentVal = offsetX.value
                        val effectiveDistance = abs(currentVal)

                        if (effectiveDistance > minSwipeForRelease) {
                            // This is the same callback as the arrow button in the expanded row,
                            // so a long enough swipe and that button do the same thing.
                            onDragToOffset()
                        }

                        // --- SNAP BACK ---
                        // De UI moet altijd terug animeren, ongeacht of de functie afvuurt
                        offsetX.animateTo(0f, horizontalDragSnapAnimationSpec)
                    }
                )
                .pointerInput(track) {
                    // Keyed on track, so the gesture detector restarts when the row is given a
                    // different track.
                    detectTapGestures(
                        onLongPress = {
                            isExpanded = !isExpanded
                        }
                    )
                }
                .fillMaxWidth()
                .animateContentSize()
                .clipToBounds()
        ) {
            // A single Box holds both the text row and the action overlay, so the
            // AnimatedVisibility row can align to CenterEnd on top of the content.
            Box(modifier = Modifier.fillMaxWidth()) {
            // --- LAAG: Content (Tekst) ---
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(Spacing.xxl)
                    .padding(end = Spacing.sm)
                ,
                verticalAlignment = Alignment.CenterVertically
            ) {
                

                // Text info
                Column(
                    modifier = Modifier
                        .weight(1f)
                ) {
                    Text(
                        text = track.artist,
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.primary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = track.title,
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.onPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The link row appears only when at least one of the three links exists, so
                    // rows without links take no extra height.
                    if (track.spotifyUrl != null || track.youtubeUrl != null || track.blindspot != null) {
                        Row(
                            modifier = Modifier.padding(top = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(2.dp)
                        ) {
                            if (track.spotifyUrl != null) {
                                SpotifyIconButton(spotifyUrl = track.spotifyUrl, size = 20.dp)
                            }
                            if (track.youtubeUrl != null) {
                                YouTubeIconButton(youtubeUrl = track.youtubeUrl, djName = track.artist, title = track.title, size = 20.dp)
                            }
                            if (track.blindspot != null) {
                                // Any "browse/album" in the blindspot link is rewritten to "album"
                                // before it goes to a Spotify button; a link without that text
                                // passes through unchanged.
                                val blindspotUrl = track.blindspot.replace("browse/album", "album")
                                SpotifyIconButton(spotifyUrl = blindspotUrl, size = 20.dp)
                            }
                        }
                    }
                }
                // The label comes after the weighted text column, so the column takes only the
                // remaining width and long names are cut with an ellipsis instead.
                TrackTimeLabel(track, isActive)
            }

            // The buttons are drawn over the right end of the text row, not beside it, and exist
            // only while the row is expanded.
            androidx.compose.animation.AnimatedVisibility(visible = isExpanded, modifier = Modifier.align(Alignment.CenterEnd)) {
                Row(
                    modifier = Modifier
                        .padding(Spacing.xxl)
                ) {
                    // Play calls onClick, share calls onLongPress and the arrow calls
                    // onDragToOffset; none of the icons has a content description.
                    IconButton(onClick = onClick) {
                        Icon(imageVector = Icons.Default.PlayArrow, contentDescription = null)
                    }
                    IconButton(onClick = onLongPress) {
                        Icon(imageVector = Icons.Default.Share, contentDescription = null)
                    }
                    IconButton(onClick = onDragToOffset) {
                        Icon(imageVector = Icons.Default.ArrowForward, contentDescription = null)
                    }
                }
            }
            }
        }
    }
}
