/*
 * Shows four tabbed views of skin progress: trend charts and metric changes from SkinRepository,
 * and scan history and before/after pairs from PersistentSkinStorage. The scans flow is collected
 * as state, and comparison pairs are recomputed from storage when it changes. The selected tab
 * index picks which list of cards fills the scrolling area under the fixed tab row. TrendCard
 * draws each series on a Canvas from values expected in 0..1, and ComparisonCard loads both photos
 * through Coil's AsyncImage.
 */
package com.example.facedoctor.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.facedoctor.data.model.ComparisonPhotoPair
import com.example.facedoctor.data.model.MetricChange
import com.example.facedoctor.data.model.ScanAnalysisRecord
import com.example.facedoctor.data.model.TrendDataSeries
import com.example.facedoctor.data.repository.PersistentSkinStorage
import com.example.facedoctor.data.repository.SkinRepository
import com.example.facedoctor.theme.MetricRedness
import com.example.facedoctor.theme.SageSurface
import com.example.facedoctor.theme.TextMuted
import com.example.facedoctor.theme.backgroundPorcelain
import com.example.facedoctor.theme.dividerSubtle
import com.example.facedoctor.theme.forestPrimary
import com.example.facedoctor.theme.textPrimary
import com.example.facedoctor.theme.textSecondary
import com.example.facedoctor.ui.components.FaceDoctorCard

/**
 * Tab order must match the index branches in InsightsScreen's when: 0 Trends, 1 Changes, 2
 * History, any other index Compare. Reordering one without the other shows the wrong content under
 * a tab.
 */
private val insightTabs = listOf("Trends", "Changes", "History", "Compare")

@Composable
fun InsightsScreen(initialTabIndex: Int) {
    // The start index is clamped, so 7 opens Compare and -1 opens Trends. Keying remember on
    // initialTabIndex resets the tab when the caller passes a new start index, while an unchanged
    // value keeps the user's choice.
    var selectedTab by remember(initialTabIndex) { mutableIntStateOf(initialTabIndex.coerceIn(0, insightTabs.lastIndex)) }
    val scans by PersistentSkinStorage.scansFlow.collectAsState()
    // Recomputed only when the scans value changes, not on every recomposition.
    val pairs = remember(scans) { PersistentSkinStorage.getComparisonPairs() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundPorcelain)
            .statusBarsPadding()
    ) {
        Text(
            "Your skin insights",
            color = textPrimary,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 8.dp)
        )
        PrimaryTabRow(selectedTabIndex = selectedTab, containerColor = backgroundPorcelain, contentColor = forestPrimary) {
            insightTabs.forEachIndexed { index, title ->
                Tab(
                    selected = selectedTab == index,
                    onClick = { selectedTab = index },
                    text = { Text(title, fontSize = 13.sp) },
                    selectedContentColor = forestPrimary,
                    unselectedContentColor = textSecondary
                )
            }
        }
        // Only this inner column scrolls, so the title and tab row stay in place above it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Trends and Changes render nothing when their lists are empty, while History and
            // Compare show an EmptyNote instead.
            when (selectedTab) {
                0 -> SkinRepository.trendSeries.forEach { TrendCard(it) }
                1 -> SkinRepository.metricChanges.forEach { MetricChangeCard(it) }
                2 -> if (scans.isEmpty()) EmptyNote("No scans yet. Your scan history will appear here.")
                     else scans.forEach { ScanHistoryRow(it) }
                else -> if (pairs.isEmpty()) EmptyNote("Take at least two scans to compare before and after.")
                        else pairs.forEach { ComparisonCard(it) }
            }
        }
    }
}

@Composable
private fun EmptyNote(text: String) {
    FaceDoctorCard { Text(text, color = textSecondary, fontSize = 14.sp) }
}

@Composable
private fun TrendCard(series: TrendDataSeries) {
    FaceDoctorCard {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(series.metricName, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(series.deltaPercentText, color = forestPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(10.dp))
        Canvas(Modifier.fillMaxWidth().height(80.dp)) {
            val points = series.points
            // This early return is needed because offsets.first() below would throw on an empty
            // list.
            if (points.isEmpty()) return@Canvas
            // Points are spread evenly over the width: 5 points on 300px give a step of 75px, so x
            // runs 0, 75, 150, 225, 300. A single point gives step 0 and sits at x = 0.
            val stepX = if (points.size > 1) size.width / (points.size - 1) else 0f
            // Values are clamped to 0..1 and inverted because canvas y grows downward. At 80px
            // height, 1.0 maps to y 0 (top), 0.25 to 60 and 0.0 to 80 (bottom), and 1.4 is drawn
            // like 1.0.
            val offsets = points.mapIndexed { i, v -> Offset(i * stepX, size.height * (1f - v.coerceIn(0f, 1f))) }
            // The baseline is drawn first so the curve and dots paint over it.
            drawLine(dividerSubtle, Offset(0f, size.height), Offset(size.width, size.height), strokeWidth = 2f)
            val path = Path().apply {
                moveTo(offsets.first().x, offsets.first().y)
                offsets.drop(1).forEach { lineTo(it.x, it.y) }
            }
            drawPath(path, forestPrimary, style = Stroke(width = 3.dp.toPx()))
            // With a single point the path holds only moveTo and draws no segment, so this dot is
            // the only mark.
            offsets.forEach { drawCircle(forestPrimary, radius = 4.dp.toPx(), center = it) }
        }
        Spacer(Modifier.height(6.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // Labels are placed by SpaceBetween, not by the point x positions computed above.
            series.dateLabels.forEach { Text(it, color = TextMuted, fontSize = 10.sp) }
        }
    }
}

@Composable
private fun MetricChangeCard(change: MetricChange) {
    // The colour follows isPositiveTrend, not the sign of deltaPercent, so a negative change is
    // drawn in forestPrimary when it is marked as a positive trend.
    val tint = if (change.isPositiveTrend) forestPrimary else MetricRedness
    FaceDoctorCard {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(change.name, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(change.subtitle, color = textSecondary, fontSize = 13.sp)
            }
            // Only positive values get an added plus, since negatives carry their own minus: 5
            // gives "+5%", -3 gives "-3%" and 0 gives "0%".
            Text(
                (if (change.deltaPercent > 0) "+" else "") + "${change.deltaPercent}%",
                color = tint,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
private fun ScanHistoryRow(scan: ScanAnalysisRecord) {
    FaceDoctorCard {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(scan.dateFormatted, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                val lesions = scan.detectedLesions.size
                // The singular form is used only for exactly one, so 1 gives "1 lesion" and 0
                // gives "0 lesions".
                Text(
                    "Scan ${scan.scanNumber} · $lesions ${if (lesions == 1) "lesion" else "lesions"}",
                    color = textSecondary,
                    fontSize = 13.sp
                )
            }
            Text("Score ${scan.skinHealthScores.overall}", color = forestPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun ComparisonCard(pair: ComparisonPhotoPair) {
    FaceDoctorCard {
        Text(pair.timelineLabel, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            ComparisonSide(pair.beforeImageUrl, "Before", pair.beforeDate)
            ComparisonSide(pair.afterImageUrl, "After", pair.afterDate)
        }
    }
}

@Composable
private fun ComparisonSide(uri: String, label: String, date: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Crop fills the 120dp square. Because clip comes before background, the SageSurface fill
        // is rounded as well, and it stays visible while the image loads or if it does not load.
        AsyncImage(
            model = uri,
            contentDescription = "$label photo",
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .size(120.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(SageSurface)
        )
        Spacer(Modifier.height(6.dp))
        Text(label, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Text(date, color = textSecondary, fontSize = 12.sp)
    }
}
