/*
 * Plays a timed farewell sequence for one OKI profile: AndroidFarewellMemory carries the name, the
 * memory lines and a closing line, and AndroidFarewellMemoryScreen reveals them one at a time. A
 * single coroutine keyed on profileId drives three state holders: how many lines are shown,
 * whether the final line is shown, and whether the button is shown. The layout reads these holders
 * on each recomposition. Back presses are consumed, so the screen can only be left through
 * onContinue, and the button for it appears only after the whole sequence has played.
 */
package cn.fenroren.okichat.android

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalFlorist
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Plain data for the screen with no checks of its own, so callers go through
 * AndroidFarewellMemoryContract.normalized to get trimmed, bounded values. hasRemainingOki selects
 * the wording of both the hint and the button.
 */
data class AndroidFarewellMemory(
    val accountId: String,
    val profileId: String,
    val okiName: String,
    val memoryLines: List<String>,
    val finalLine: String = "再见。",
    val hasRemainingOki: Boolean,
)

@Composable
fun AndroidFarewellMemoryScreen(
    memory: AndroidFarewellMemory,
    onContinue: () -> Unit,
) {
    /**
     * All three state holders are keyed on profileId, so a different profile starts from a blank
     * screen instead of inheriting the previous reveal progress.
     */
    val visibleMemoryCount = remember(memory.profileId) { mutableIntStateOf(0) }
    val showsFinalLine = remember(memory.profileId) { mutableStateOf(false) }
    val showsContinue = remember(memory.profileId) { mutableStateOf(false) }

    /**
     * The button stays hidden until the sequence ends, so the user cannot leave before the final
     * line has appeared.
     */
    BackHandler(enabled = true) {
        // Back is swallowed while this screen is shown.
    }

    /**
     * A new profileId cancels the running coroutine before restarting it, so two reveal sequences
     * never interleave. For three lines, they appear at 80, 440 and 800 ms, the final line at 1120
     * ms and the button at 1620 ms. With no lines, the final line comes at 320 ms and the button
     * at 820 ms.
     */
    LaunchedEffect(memory.profileId) {
        visibleMemoryCount.intValue = 0
        showsFinalLine.value = false
        showsContinue.value = false

        memory.memoryLines.forEachIndexed { index, _ ->
            delay(if (index == 0) 80L else 360L)
            // Storing index + 1 makes the count equal the number of lines revealed so far, which
            // the card passes to take().
            visibleMemoryCount.intValue = index + 1
        }
        delay(320L)
        showsFinalLine.value = true
        delay(500L)
        showsContinue.value = true
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    listOf(
                        Color(0xFF1F160B),
                        Color(0xFF715022),
                        Color(0xFFC79747),
                        Color(0xFF342113),
                        Color(0xFF0E0C09),
                    ),
                ),
            )
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 28.dp, vertical = 24.dp)
            .semantics(mergeDescendants = false) {
                // There is one description for the whole container, and because descendants are
                // not merged, the texts inside stay individually readable.
                contentDescription = "OKI 告别回忆"
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // The 0.35 and 0.65 weights split the leftover height so the content sits above the
            // vertical centre and the button is pushed toward the bottom.
            Spacer(Modifier.weight(0.35f))

            Surface(
                modifier = Modifier.size(56.dp),
                shape = CircleShape,
                color = Color.White.copy(alpha = 0.10f),
                border = BorderStroke(1.dp, Color(0xFFFFD47A).copy(alpha = 0.28f)),
            ) {
                Icon(
                    imageVector = Icons.Default.LocalFlorist,
                    contentDescription = null,
                    tint = Color(0xFFFFB44A),
                    modifier = Modifier.padding(15.dp),
                )
            }

            Text(
                "和 ${memory.okiName} 好好说再见",
                color = Color(0xFFFFF0CC),
                fontSize = 23.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                "这些片刻会像金色记忆一样，安静地留在这里。",
                color = Color(0xCCFFEAC7),
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )

            // The 230 dp minimum height reserves room in the card, so it does not grow from empty
            // as the first lines arrive.
            Surface(
                modifier = Modifier
                    .widthIn(max = 330.dp)
                    .fillMaxWidth()
                    .heightIn(min = 230.dp),
                shape = RoundedCornerShape(30.dp),
                color = Color.White.copy(alpha = 0.105f),
                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.24f)),
            ) {
                Column(
                    modifier = Modifier.padding(22.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        "最后的回忆",
                        color = Color(0xCCFFE5AD),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Only the first visibleMemoryCount lines are composed, so each increment from
                    // the effect adds exactly one row.
                    memory.memoryLines.take(visibleMemoryCount.intValue).forEachIndexed { index, line ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The bullet of the newest revealed line is drawn at 0.98 alpha and
                            // the older ones at 0.58. With three lines shown, index 2 is bright
                            // and indices 0 and 1 are dimmed.
                            Box(
                                modifier = Modifier
                                    .padding(top = 7.dp)
                                    .size(7.dp)
                                    .background(
                                        color = Color(0xFFFFD676).copy(
                                            alpha = if (index == visibleMemoryCount.intValue - 1) 0.98f else 0.58f,
                                        ),
                                        shape = CircleShape,
                                    ),
                            )
                            Text(
                                line,
                                color = Color(0xEBFFF5DC),
                                fontSize = 15.sp,
                                lineHeight = 21.sp,
                            )
                        }
                    }
                }
            }

            // The final line slides up from a third of its own height while fading in, starting
            // when showsFinalLine flips to true.
            AnimatedVisibility(
                visible = showsFinalLine.value,
                enter = fadeIn() + slideInVertically(initialOffsetY = { it / 3 }),
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        memory.finalLine,
                        color = Color(0xFFFFEAB3),
                        fontSize = 38.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The hint and the button label both branch on hasRemainingOki, so the two
                    // texts always agree about what tapping the button leads to.
                    Text(
                        if (memory.hasRemainingOki)
                            "正在切换到你账号中的其他角色。"
                        else
                            "接下来可以直接创建一个新的角色。",
                        color = Color(0xC2FFE9C7),
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }

            Spacer(Modifier.weight(0.65f))

            // This button is the only caller of onContinue, and it is not composed until
            // showsContinue is true, so it cannot be tapped mid-sequence.
            AnimatedVisibility(visible = showsContinue.value, enter = fadeIn()) {
                Surface(
                    onClick = onContinue,
                    modifier = Modifier
                        .widthIn(max = 236.dp)
                        .fillMaxWidth()
                        .heightIn(min = 52.dp),
                    shape = RoundedCornerShape(22.dp),
                    color = Color(0xFFFFEEC2),
                    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.55f)),
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(
                            if (memory.hasRemainingOki) "继续" else "创建新角色",
                            color = Color(0xFF573A14),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}
