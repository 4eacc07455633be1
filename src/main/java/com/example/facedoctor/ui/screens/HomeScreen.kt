/*
 * Builds the home dashboard from three observed sources: the profile from SkinRepository, and the
 * scan list and routine streak from PersistentSkinStorage. Each is collected as Compose state, so
 * a new emission recomposes the screen. The first scan decides whether the top card asks for a
 * first scan or shows a score. Comparison pairs derived from storage feed an optional progress
 * row. Every tile and button only forwards to one of the navigation callbacks the caller passes
 * in, and HomeTile is the shared clickable tile used for the five shortcuts.
 */
package com.example.facedoctor.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.facedoctor.data.model.ComparisonPhotoPair
import com.example.facedoctor.data.repository.PersistentSkinStorage
import com.example.facedoctor.data.repository.SkinRepository
import com.example.facedoctor.theme.MorningSun
import com.example.facedoctor.theme.MorningSunBg
import com.example.facedoctor.theme.SageSurface
import com.example.facedoctor.theme.backgroundPorcelain
import com.example.facedoctor.theme.cardBorder
import com.example.facedoctor.theme.cardSurface
import com.example.facedoctor.theme.forestPrimary
import com.example.facedoctor.theme.textPrimary
import com.example.facedoctor.theme.textSecondary
import com.example.facedoctor.ui.components.FaceDoctorCard
import com.example.facedoctor.ui.components.ForestButton

/**
 * Holds no navigation logic of its own: each callback is invoked unchanged from a tile, the scan
 * button or a progress item, so the caller decides where each one leads.
 */
@Composable
fun HomeScreen(
    onStartScan: () -> Unit,
    onNavigateToRoutine: () -> Unit,
    onNavigateToAnalytics: () -> Unit,
    onNavigateToProducts: () -> Unit,
    onViewAllComparisons: (ComparisonPhotoPair) -> Unit,
    onNavigateToMore: () -> Unit,
    onNavigateToChat: () -> Unit
) {
    // collectAsState on these StateFlows starts from their current value, so the first frame
    // already shows stored data instead of an empty state.
    val profile by SkinRepository.userProfile.collectAsState()
    val scans by PersistentSkinStorage.scansFlow.collectAsState()
    val streak by PersistentSkinStorage.routineStreakFlow.collectAsState()
    // Pairs are recomputed only when the scans value changes. Other recompositions reuse the
    // cached list, so anything else that affects getComparisonPairs only shows after scans emit
    // again.
    val pairs = remember(scans) { PersistentSkinStorage.getComparisonPairs() }
    // An empty scan list gives null, which switches the first card to the first-scan prompt and
    // the button label to "Start scan".
    val latest = scans.firstOrNull()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundPorcelain)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Column {
            Text("Hello, ${profile.name}", color = textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text("Let's take care of your skin today.", color = textSecondary, fontSize = 13.sp)
        }

        FaceDoctorCard {
            if (latest == null) {
                Text("Take your first skin scan", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                Text(
                    "Three quick photos build your skin map and a routine made for you.",
                    color = textSecondary,
                    fontSize = 13.sp
                )
            } else {
                Text("Latest scan · ${latest.dateFormatted}", color = textSecondary, fontSize = 13.sp)
                Row(verticalAlignment = Alignment.Bottom) {
                    // Shows only the overall value of that scan's scores, printed as stored, e.g.
                    // 78 renders as "78" beside "/100 skin score".
                    Text("${latest.skinHealthScores.overall}", color = forestPrimary, fontSize = 40.sp, fontWeight = FontWeight.Bold)
                    Text("/100 skin score", color = textSecondary, fontSize = 14.sp, modifier = Modifier.padding(start = 6.dp, bottom = 8.dp))
                }
            }
            Spacer(Modifier.height(12.dp))
            ForestButton(label = if (latest == null) "Start scan" else "Scan my face", onClick = onStartScan)
        }

        FaceDoctorCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.size(40.dp).background(MorningSunBg, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // contentDescription is null because the icon is decorative; the streak text
                    // beside it carries the meaning.
                    Icon(Icons.Filled.LocalFireDepartment, contentDescription = null, tint = MorningSun)
                }
                Spacer(Modifier.width(12.dp))
                Column {
                    // The count is printed as is, so 0 reads "0-day streak" and 1 reads "1-day
                    // streak".
                    Text("$streak-day streak", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text("Complete your routine daily to keep it going.", color = textSecondary, fontSize = 12.sp)
                }
            }
        }

        // weight(1f) on both tiles splits the row width equally after the 12dp gap, so a long
        // label wraps inside its half instead of widening its tile.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            HomeTile("Today's routine", Icons.Filled.Spa, onNavigateToRoutine, Modifier.weight(1f))
            HomeTile("Skin trends", Icons.Filled.Insights, onNavigateToAnalytics, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            HomeTile("Products", Icons.Filled.ShoppingBag, onNavigateToProducts, Modifier.weight(1f))
            HomeTile("Ask the doctor", Icons.AutoMirrored.Filled.Chat, onNavigateToChat, Modifier.weight(1f))
        }
        HomeTile("Profile & settings", Icons.Filled.Person, onNavigateToMore, Modifier.fillMaxWidth())

        // The heading and row appear only when at least one pair exists, so there is never an
        // empty progress section.
        if (pairs.isNotEmpty()) {
            Text("Your progress", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // it.id is the item key, so ids must be unique across pairs because LazyRow
                // rejects duplicate keys. The key also keeps each item's state with its pair when
                // the list changes.
                items(pairs, key = { it.id }) { pair ->
                    HomeScreenPairItem(pair = pair, onProgressClick = onViewAllComparisons)
                }
            }
        }
    }
}

/**
 * Surface with onClick makes the whole rounded card the touch target. The modifier comes from the
 * caller, so a tile can take a row weight or the full width.
 */
@Composable
private fun HomeTile(label: String, icon: ImageVector, onClick: () -> Unit, modifier: Modifier) {
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = cardSurface,
        border = BorderStroke(1.dp, cardBorder)
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(32.dp).background(SageSurface, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The icon has no description, so the label text is what accessibility services
                // read.
                Icon(icon, contentDescription = null, tint = forestPrimary, modifier = Modifier.size(18.dp))
            }
            Spacer(Modifier.width(10.dp))
            Text(label, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        }
    }
}
