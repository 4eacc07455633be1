/*
 * Lists the whole catalog in ranked order and recomputes the ranking whenever the stored scans,
 * the intake quiz or the follow-up answers change. Three PersistentSkinStorage flows are collected
 * as Compose state and used as remember keys, so SkinRepository.getPersonalizedProducts runs only
 * when one of them emits a new value. The result is a list of product–reason pairs. The lazy list
 * shows a fixed header and an ingredient-check card first, then one ProductRankCard per pair,
 * numbered from 1. Tapping a card or the check button only calls the caller's callbacks.
 */
package com.example.facedoctor.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.facedoctor.data.model.RecommendedProduct
import com.example.facedoctor.data.repository.PersistentSkinStorage
import com.example.facedoctor.data.repository.SkinRepository
import com.example.facedoctor.theme.SageSurface
import com.example.facedoctor.theme.backgroundPorcelain
import com.example.facedoctor.theme.cardBorder
import com.example.facedoctor.theme.cardSurface
import com.example.facedoctor.theme.forestPrimary
import com.example.facedoctor.theme.textPrimary
import com.example.facedoctor.theme.textSecondary
import com.example.facedoctor.ui.components.SecondaryButton

/**
 * The whole catalog ranked for the latest scan, the intake quiz and the follow-up answers, each
 * product with the reason it was ranked there.
 */
@Composable
fun ProductRecommendationsScreen(
    onProductSelected: (RecommendedProduct) -> Unit,
    onBack: () -> Unit,
    onNavigateToIngredientScanner: () -> Unit
) {
    // Collecting scans recomposes the screen on each new list; the list also drives the subtitle
    // below.
    val scans by PersistentSkinStorage.scansFlow.collectAsState()
    val quiz by PersistentSkinStorage.quizFlow.collectAsState()
    val followUp by PersistentSkinStorage.followUpFlow.collectAsState()
    // The three values only serve as keys that trigger recomputation. The scan actually ranked
    // against is read from getLatestScan() at that moment, not taken from scans.
    val ranked = remember(scans, quiz, followUp) {
        SkinRepository.getPersonalizedProducts(PersistentSkinStorage.getLatestScan(), quiz, followUp)
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundPorcelain)
            .statusBarsPadding(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { backArrowIcon() }
                Column {
                    Text("Your product matches", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    // An empty scan list switches the subtitle to say the ranking used intake
                    // answers only.
                    Text(
                        if (scans.isEmpty()) "Ranked from your intake answers" else "Ranked from your latest scan and answers",
                        color = textSecondary,
                        fontSize = 13.sp
                    )
                }
            }
        }
        // A static card whose button only forwards to onNavigateToIngredientScanner.
        item {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = cardSurface,
                border = BorderStroke(1.dp, cardBorder)
            ) {
                Column(Modifier.padding(16.dp)) {
                    Text("Already own a product?", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        "Paste its ingredient list to check it for pore-clogging ingredients.",
                        color = textSecondary,
                        fontSize = 13.sp
                    )
                    Spacer(Modifier.height(10.dp))
                    SecondaryButton(label = "Check ingredients", onClick = onNavigateToIngredientScanner)
                }
            }
        }
        // Keying by product id keeps each item's identity and scroll position when the ranking
        // reorders; LazyColumn requires unique keys, so two entries with the same id would throw.
        // The index counts within ranked only, so the two header items do not shift the numbering:
        // the first product is #1.
        itemsIndexed(ranked, key = { _, entry -> entry.first.id }) { index, (product, reason) ->
            ProductRankCard(rank = index + 1, product = product, reason = reason, onClick = { onProductSelected(product) })
        }
    }
}

/**
 * Draws one ranked entry as a clickable card: a rank badge, then brand, name, category and price,
 * then the ranking reason in a tinted box.
 */
@Composable
private fun ProductRankCard(rank: Int, product: RecommendedProduct, reason: String, onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(20.dp),
        color = cardSurface,
        border = BorderStroke(1.dp, cardBorder)
    ) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.Top) {
            // Ranks 1 to 3 get a filled forestPrimary badge with white text; from rank 4 the
            // colours swap to a SageSurface badge with forestPrimary text, so #3 is filled and #4
            // is not.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .background(if (rank <= 3) forestPrimary else SageSurface, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "#$rank",
                    color = if (rank <= 3) Color.White else forestPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all the width left after the 32 dp badge and the 12
            // dp spacer.
            Column(Modifier.weight(1f)) {
                Text(product.brand.uppercase(), color = forestPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text(product.name, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(2.dp))
                Row {
                    // The category takes the slack, which pushes the price to the right edge.
                    Text(product.category, color = textSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    Text("₹${product.priceInRupees}", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(8.dp))
                // fillMaxWidth makes the tinted background span the full text column, however
                // short the reason is.
                Text(
                    reason,
                    color = forestPrimary,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(SageSurface, RoundedCornerShape(10.dp))
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                )
            }
        }
    }
}
