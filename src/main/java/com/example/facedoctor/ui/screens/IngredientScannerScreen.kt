/*
 * Lets the user type or pick a product's ingredient text. On a button press it passes that text
 * with the product name to InciComedogenicityEngine.analyzeIngredients and renders the returned
 * InciAnalysisResult as a stack of cards. The two inputs are kept with rememberSaveable. The
 * result is plain remembered state that resets to null whenever the ingredient text changes, so a
 * shown analysis always matches the text in the field. AnalysisResult picks a colour tier and lays
 * out the flagged, safe, unlisted and advice sections, and FlaggedIngredient colours each flagged
 * item by its rating.
 */
package com.example.facedoctor.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.facedoctor.data.clinical.InciComedogenicityEngine
import com.example.facedoctor.data.model.InciAnalysisResult
import com.example.facedoctor.data.model.InciIngredient
import com.example.facedoctor.theme.MetricRadiance
import com.example.facedoctor.theme.MetricRadianceLight
import com.example.facedoctor.theme.MetricRedness
import com.example.facedoctor.theme.MetricRednessLight
import com.example.facedoctor.theme.MorningSun
import com.example.facedoctor.theme.MorningSunBg
import com.example.facedoctor.theme.backgroundPorcelain
import com.example.facedoctor.theme.forestPrimary
import com.example.facedoctor.theme.textPrimary
import com.example.facedoctor.theme.textSecondary
import com.example.facedoctor.ui.components.FaceDoctorCard
import com.example.facedoctor.ui.components.ForestButton

/**
 * Checks a product's ingredient list, typed or taken from a preset, for pore-clogging ingredients.
 */
@Composable
fun IngredientScannerScreen(onBack: () -> Unit) {
    // Saved across configuration changes and process recreation, so typed text survives a
    // rotation.
    var productName by rememberSaveable { mutableStateOf("") }
    var ingredientText by rememberSaveable { mutableStateOf("") }
    // Held with remember only, so after recreation the result is gone until the button is pressed
    // again. Null means nothing is shown below the form.
    var result by remember { mutableStateOf<InciAnalysisResult?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundPorcelain)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { backArrowIcon() }
            Column {
                Text("Ingredient checker", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text("Find pore-clogging (comedogenic) ingredients", color = textSecondary, fontSize = 13.sp)
            }
        }

        FaceDoctorCard(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = productName,
                onValueChange = { productName = it },
                label = { Text("Product name") },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("productName")
            )
            // Every edit clears result, so an analysis of older text never stays on screen. Edits
            // to the product name above do not clear it, so the result keeps the name it was
            // analysed with.
            OutlinedTextField(
                value = ingredientText,
                onValueChange = {
                    ingredientText = it
                    result = null
                },
                label = { Text("Ingredient list (comma separated)") },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 120.dp)
                    .testTag("ingredientList")
            )
            Text("Or try an example", color = textSecondary, fontSize = 12.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each preset destructures into a display name and its ingredient text. Tapping
                // one overwrites both fields and clears any earlier result.
                InciComedogenicityEngine.PRESET_PRODUCTS.forEach { (name, ingredients) ->
                    AssistChip(
                        onClick = {
                            productName = name
                            ingredientText = ingredients
                            result = null
                        },
                        label = { Text(name, fontSize = 12.sp) }
                    )
                }
            }
            // Disabled while the ingredient text is empty or only whitespace. The product name is
            // not checked, so an empty name is passed to the engine as is.
            ForestButton(
                label = "Analyse ingredients",
                onClick = { result = InciComedogenicityEngine.analyzeIngredients(productName, ingredientText) },
                enabled = ingredientText.isNotBlank()
            )
        }

        // AnalysisResult emits several sibling cards with no wrapper, so they join this Column and
        // take its 12dp spacing.
        result?.let { AnalysisResult(it) }
        Spacer(Modifier.height(8.dp))
    }
}

@Composable
private fun AnalysisResult(result: InciAnalysisResult) {
    // The flagged list is checked before the score. With no flagged ingredients the radiance
    // colours are used even at a low score. With flags, a score of 65 gives the sun colours and 64
    // gives the redness colours.
    val (accent, accentBg) = when {
        result.flaggedIngredients.isEmpty() -> MetricRadiance to MetricRadianceLight
        result.overallSafetyScore >= 65 -> MorningSun to MorningSunBg
        else -> MetricRedness to MetricRednessLight
    }
    FaceDoctorCard(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(result.productName, color = textSecondary, fontSize = 13.sp)
        Row(verticalAlignment = Alignment.Bottom) {
            Text("${result.overallSafetyScore}/100", color = accent, fontSize = 34.sp, fontWeight = FontWeight.Bold)
            Text("  pore safety score", color = textSecondary, fontSize = 13.sp, modifier = Modifier.padding(bottom = 6.dp))
        }
        // Background with its rounded shape is applied before padding, so the tinted pill extends
        // under the padding around the verdict text.
        Text(
            result.overallVerdict,
            color = accent,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .background(accentBg, RoundedCornerShape(10.dp))
                .padding(horizontal = 10.dp, vertical = 6.dp)
        )
        // Both counts come straight from the result and are not derived from the lists shown
        // below.
        Text(
            "${result.totalIngredientsScanned} ingredients scanned • ${result.flaggedComedogenicCount} flagged",
            color = textSecondary,
            fontSize = 12.sp
        )
    }

    // Each of the three list sections is skipped when its list is empty, while the advice card at
    // the end is always shown.
    if (result.flaggedIngredients.isNotEmpty()) {
        FaceDoctorCard(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Pore-clogging ingredients", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            result.flaggedIngredients.forEach { FlaggedIngredient(it) }
        }
    }
    if (result.safeIngredients.isNotEmpty()) {
        FaceDoctorCard(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Safe ingredients", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            result.safeIngredients.forEach {
                // One line per safe ingredient, with the risk level exactly as the engine supplies
                // it.
                Text("✓ ${it.name} • ${it.poreRiskLevel}", color = forestPrimary, fontSize = 13.sp)
            }
        }
    }
    if (result.unlistedIngredients.isNotEmpty()) {
        FaceDoctorCard(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Not in our database", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // Unlisted names are joined into one comma-separated line rather than one row each.
            Text(result.unlistedIngredients.joinToString(", "), color = textSecondary, fontSize = 13.sp, lineHeight = 19.sp)
        }
    }
    FaceDoctorCard(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Dermatologist advice", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(result.dermatologistAdvice, color = textPrimary, fontSize = 13.sp, lineHeight = 19.sp)
    }
}

@Composable
private fun FlaggedIngredient(ingredient: InciIngredient) {
    // A rating of 4 or more uses the redness colours and anything lower the sun colours, e.g. 4 is
    // redness and 3 is sun. The same threshold is repeated for the background two lines down, so
    // both must change together.
    val color = if (ingredient.comedogenicRating >= 4) MetricRedness else MorningSun
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (ingredient.comedogenicRating >= 4) MetricRednessLight else MorningSunBg, RoundedCornerShape(12.dp))
            .padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the name take the remaining width and wrap, which keeps the rating
            // pinned to the right edge.
            Text(ingredient.name, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text("Rating ${ingredient.comedogenicRating}/5", color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Text("${ingredient.category} • ${ingredient.function}", color = textSecondary, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        Text(ingredient.clinicalNotes, color = textPrimary, fontSize = 12.sp, lineHeight = 17.sp)
    }
}
