/*
 * Renders one product's detail page as a single scrolling column of cards. The first card holds
 * brand, name, price, rating and tags. Cards for benefits, ingredients and usage follow, then an
 * optional store card and an add-to-routine button. The screen keeps no state of its own:
 * everything comes from the passed-in product, and the two callbacks hand navigation and routine
 * changes back to the caller. Store buttons come from a filtered list of label–URL pairs, and each
 * one opens its link with an ACTION_VIEW intent or shows a toast when no app can handle it.
 */
package com.example.facedoctor.ui.screens

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.facedoctor.data.model.RecommendedProduct
import com.example.facedoctor.theme.MorningSun
import com.example.facedoctor.theme.SageSurface
import com.example.facedoctor.theme.backgroundPorcelain
import com.example.facedoctor.theme.forestPrimary
import com.example.facedoctor.theme.textPrimary
import com.example.facedoctor.theme.textSecondary
import com.example.facedoctor.ui.components.FaceDoctorCard
import com.example.facedoctor.ui.components.ForestButton
import com.example.facedoctor.ui.components.SecondaryButton

/**
 * One catalog product: its facts, what it does, how to use it, and where to buy it.
 */
@Composable
fun ProductDetailScreen(
    product: RecommendedProduct,
    onAddToRoutine: () -> Unit,
    onBack: () -> Unit
) {
    // The context is captured here, during composition, because the store buttons' click lambdas
    // run outside composition and cannot read LocalContext themselves.
    val context = LocalContext.current
    // Pairs each store label with its URL and keeps only non-blank URLs, in the fixed order shown;
    // e.g. with only amazonUrl and flipkartUrl set, two buttons appear, Amazon then Flipkart, and
    // an empty result hides the whole store card below.
    val storeLinks = listOf(
        "Buy on Tata 1mg" to product.tata1mgUrl,
        "Buy on Amazon" to product.amazonUrl,
        "Buy on Flipkart" to product.flipkartUrl
    ).filter { it.second.isNotBlank() }

    // Modifier order matters here. The background comes before the inset paddings so it fills
    // behind the system bars, the insets sit outside verticalScroll so they stay fixed, and the
    // 20/12 dp padding sits inside the scroll so it moves with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundPorcelain)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Going back is left entirely to the caller.
        IconButton(onClick = onBack) { backArrowIcon() }

        FaceDoctorCard(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(product.brand.uppercase(), color = forestPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(product.name, color = textPrimary, fontSize = 21.sp, fontWeight = FontWeight.Bold, lineHeight = 27.sp)
            Text(product.subtitle, color = textSecondary, fontSize = 13.sp, lineHeight = 19.sp)
            // The concentration pill appears only when the field has text; whitespace-only text
            // counts as blank.
            if (product.activeConcentration.isNotBlank()) {
                Text(
                    product.activeConcentration,
                    color = forestPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .background(SageSurface, RoundedCornerShape(10.dp))
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The price is interpolated as-is after the rupee sign with no number formatting,
                // so 1299 renders as "₹1299".
                Text("₹${product.priceInRupees}", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // weight(1f) gives the volume text the leftover width, which pushes the star and
                // rating to the row's end edge.
                Text("  •  ${product.volume}", color = textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                Icon(Icons.Filled.Star, contentDescription = null, tint = MorningSun)
                // E.g. rating 4.3 and reviewCount 812 render as " 4.3 (812)"; the leading space
                // separates it from the star, which has no content description, so this text alone
                // carries the rating.
                Text(" ${product.rating} (${product.reviewCount})", color = textSecondary, fontSize = 12.sp)
            }
            // FlowRow wraps tag pills onto new lines when they overflow the width, with 6 dp gaps
            // both ways; an empty tag list leaves it empty.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                product.tags.forEach { tag ->
                    Text(
                        tag,
                        color = forestPrimary,
                        fontSize = 11.sp,
                        modifier = Modifier
                            .background(SageSurface, RoundedCornerShape(8.dp))
                            .padding(horizontal = 8.dp, vertical = 4.dp)
                    )
                }
            }
        }

        FaceDoctorCard(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionTitle("Benefits")
            // One bullet line per benefit, in list order.
            product.benefits.forEach { Text("• $it", color = textPrimary, fontSize = 13.sp, lineHeight = 19.sp) }
        }
        FaceDoctorCard(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionTitle("Key ingredients")
            // All ingredients become one comma-separated line, e.g. ["Niacinamide", "Zinc PCA"]
            // gives "Niacinamide, Zinc PCA"; an empty list gives empty text.
            Text(product.ingredients.joinToString(", "), color = textPrimary, fontSize = 13.sp, lineHeight = 19.sp)
        }
        FaceDoctorCard(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionTitle("How to use")
            Text(product.howToUseInstructions, color = textPrimary, fontSize = 13.sp, lineHeight = 19.sp)
        }

        // When no store URL survives the filter, the whole card, title included, is left out
        // rather than shown empty.
        if (storeLinks.isNotEmpty()) {
            FaceDoctorCard(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SectionTitle("Where to buy")
                storeLinks.forEach { (label, url) ->
                    SecondaryButton(
                        label = label,
                        onClick = {
                            try {
                                // Uri.parse does no validation, so a link that nothing can open
                                // only surfaces as ActivityNotFoundException when no installed app
                                // handles the VIEW intent.
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                            } catch (e: ActivityNotFoundException) {
                                // A short toast keeps the user on this screen when the link cannot
                                // be opened.
                                Toast.makeText(context, "No app can open this link", Toast.LENGTH_SHORT).show()
                            }
                        }
                    )
                }
            }
        }

        // This is the last item in the column, so it is reached only after scrolling past every
        // card.
        ForestButton(label = "Add to routine", onClick = onAddToRoutine)
        // The column's 12 dp spacing comes before this 8 dp spacer, leaving 20 dp under the button
        // before the 12 dp vertical padding.
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * One heading style shared by the three content cards and the store card.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(text, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}
