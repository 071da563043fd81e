/*
 * Renders the 290 dp header of a DJ detail list. A cropped photo or a music-note placeholder fills
 * the box, and a vertical gradient fades it into the page colour. A round back button sits
 * top-left below the status bar. The uppercase name, an optional B2B badge, a pink rule and an
 * optional real-name line are stacked at the bottom. Every value comes from the constructor and
 * the composable only reads them, so the caller decides which image URL to pass and whether the
 * set is back-to-back.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.beatmonkey.crystal.data.DJDetailResponse
import com.example.beatmonkey.crystal.ui.theme.WL
import com.example.beatmonkey.crystal.ui.theme.WLType
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

/**
 * Holds everything the header draws. validImageUrl being null is the one signal that switches the
 * top layer from a photo to the placeholder.
 */
private class DJDetailItem(
    private val validImageUrl: String?,
    private val djDetail: DJDetailResponse,
    private val colors: WhiteLabelColors,
    private val onBack: () -> Unit,
    private val isB2b: Boolean
) {
    /**
     * Because this is an extension on LazyItemScope, it can only be called from inside a lazy list
     * item block. Children of the outer Box are drawn in order, so each later layer paints over
     * the earlier ones.
     */
    @Composable
    fun LazyItemScope.DJDetailItem() {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(290.dp)
        ) {
            // Only null selects the placeholder. Any other value goes to AsyncImage, which crops
            // it to fill the whole 290 dp box.
            if (validImageUrl != null) {
                AsyncImage(
                    model = validImageUrl,
                    contentDescription = djDetail.dj_name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                // The placeholder fills the same area with the secondary paper tone and centres a
                // 72 dp note icon. The icon has a null content description because it carries no
                // information beyond decoration.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colors.paper2),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.MusicNote,
                        contentDescription = null,
                        modifier = Modifier.size(72.dp),
                        tint = colors.ink3
                    )
                }
            }

            // This layer is drawn after the image so it covers it. The top stays fully clear,
            // paper reaches 35% opacity at 48% of the height, 90% at 78%, and full opacity at the
            // bottom. For the 290 dp box, those stops fall at about 139 dp and 226 dp, so the
            // bottom text sits on near-solid page colour.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            0f to Color.Transparent,
                            0.48f to colors.paper.copy(alpha = 0.35f),
                            0.78f to colors.paper.copy(alpha = 0.90f),
                            1f to colors.paper
                        )
                    )
            )

            // statusBarsPadding is applied before padding(16.dp), so the 42 dp circle lands 16 dp
            // inside the area below the status bar inset rather than behind it.
            Surface(
                modifier = Modifier
                    .statusBarsPadding()
                    .padding(16.dp)
                    .size(42.dp)
                    .align(Alignment.TopStart),
                shape = CircleShape,
                color = colors.card.copy(alpha = 0.92f),
                border = BorderStroke(1.2.dp, colors.chipBorder)
            ) {
                // The clickable Box fills the Surface, so a tap anywhere in the 42 dp button calls
                // onBack, not just a tap on the glyph.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable(onClick = onBack),
                    contentAlignment = Alignment.Center
                ) {
                    Text("‹", color = colors.ink, fontSize = 20.sp)
                }
            }

            // The column is anchored bottom-left so its text lies over the opaque end of the
            // gradient. Its horizontal padding comes from the shared WL.screenPadding value.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .padding(horizontal = WL.screenPadding, vertical = 14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // weight(1f, fill = false) lets a long name shrink to leave room for the
                    // badge, but a short name does not stretch. The badge therefore sits right
                    // after the name. A name longer than two lines ends in an ellipsis.
                    Text(
                        text = djDetail.dj_name.uppercase(),
                        modifier = Modifier.weight(1f, fill = false),
                        color = colors.ink,
                        style = WLType.hero.copy(fontSize = 28.sp, lineHeight = 30.sp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )

                    // The badge appears only when isB2b is true. Its text is fixed white on the
                    // theme's pink rather than using the ink colours.
                    if (isB2b) {
                        Surface(
                            shape = RoundedCornerShape(4.dp),
                            color = colors.pink
                        ) {
                            Text(
                                text = "B2B",
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                color = Color.White,
                                style = WLType.bodyBold.copy(fontSize = 11.sp)
                            )
                        }
                    }
                }

                Spacer(Modifier.height(4.dp))

                // This 3 dp pink rule spans 55% of the column width measured inside its horizontal
                // padding.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.55f)
                        .height(3.dp)
                        .background(colors.pink)
                )

                // The 6 dp spacer and the text are skipped together when the real name is blank,
                // so no stray gap is left under the rule.
                if (djDetail.real_name.isNotBlank()) {
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = "Echte naam: ${djDetail.real_name}",
                        color = colors.blue,
                        style = WLType.bodyBold.copy(fontSize = 13.5.sp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                }
            }
        }
    }
}

@Composable
internal fun LazyItemScope.DJDetailHeader(
    imageUrl: String?,
    response: DJDetailResponse,
    colors: WhiteLabelColors,
    onBack: () -> Unit,
    isB2B: Boolean,
) = with(DJDetailItem(imageUrl, response, colors, onBack, isB2B)) { DJDetailItem() }
