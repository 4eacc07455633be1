/*
 * Defines the intake questionnaire as data and renders it as groups of chips. Each QuizQuestion
 * pairs its option strings with a read lambda, which turns the current SkinIntakeQuizData into the
 * selected string, and a write lambda, which returns an updated copy, so the screen never touches
 * fields directly. The screen keeps one SkinIntakeQuizData seeded from
 * PersistentSkinStorage.quizFlow and replaces it on every chip tap. It saves that value marked as
 * completed and then calls onQuizCompleted.
 */
package com.example.facedoctor.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.facedoctor.data.model.SkinIntakeQuizData
import com.example.facedoctor.data.repository.PersistentSkinStorage
import com.example.facedoctor.theme.backgroundPorcelain
import com.example.facedoctor.theme.cardBorder
import com.example.facedoctor.theme.cardSurface
import com.example.facedoctor.theme.forestPrimary
import com.example.facedoctor.theme.textPrimary
import com.example.facedoctor.theme.textSecondary
import com.example.facedoctor.ui.components.ForestButton

/**
 * One quiz question. The option strings are stored as they are, so they must stay identical to
 * the texts ClinicalEtiologyEngine and IndianClinicalProductCatalog compare (dash in "18–24",
 * "Heavy 3+", "1-2 cups", "Pre-Period Flare", ...). tag names the SkinIntakeQuizData field.
 */
internal class QuizQuestion(
    val tag: String,
    val title: String,
    val options: List<String>,
    val read: (SkinIntakeQuizData) -> String,
    val write: (SkinIntakeQuizData, String) -> SkinIntakeQuizData,
)

/**
 * Adapts a Boolean field to the string-based QuizQuestion: true reads as "Yes", and a write stores
 * true only for exactly "Yes", so any other string stores false.
 */
private fun yesNo(tag: String, title: String, read: (SkinIntakeQuizData) -> Boolean, write: (SkinIntakeQuizData, Boolean) -> SkinIntakeQuizData) =
    QuizQuestion(tag, title, listOf("Yes", "No"), { if (read(it)) "Yes" else "No" }, { d, v -> write(d, v == "Yes") })

/**
 * List order is the order on screen, and each tag is also its card's test tag. For
 * activeAcidCount, read folds 3 or more into "3+" (5 reads "3+", 2 reads "2"), and writing "3+"
 * strips the plus and stores 3.
 */
internal val intakeQuizQuestions = listOf(
    QuizQuestion("ageGroup", "Your age group", listOf("Under 18", "18–24", "25–34", "35–44", "45+"), { it.ageGroup }, { d, v -> d.copy(ageGroup = v) }),
    QuizQuestion("primaryConcern", "Main skin concern", listOf("Acne & Breakouts", "Itchy Forehead Bumps", "Dark Spots & Marks", "Redness & Sensitivity", "Oiliness & Large Pores"), { it.primaryConcern }, { d, v -> d.copy(primaryConcern = v) }),
    QuizQuestion("skinType", "Skin type", listOf("Oily", "Combination", "Normal", "Dry", "Sensitive"), { it.skinType }, { d, v -> d.copy(skinType = v) }),
    QuizQuestion("climate", "Climate where you live", listOf("Moderate / Urban", "Humid / Urban", "Hot & Humid / Tropical", "Dry / Cold"), { it.climate }, { d, v -> d.copy(climate = v) }),
    QuizQuestion("parentAcneHistory", "Did a parent have severe acne?", listOf("None", "Mother", "Father", "Both"), { it.parentAcneHistory }, { d, v -> d.copy(parentAcneHistory = v) }),
    QuizQuestion("dietaryPattern", "Diet", listOf("Vegetarian", "Eggetarian", "Non-Vegetarian", "Vegan"), { it.dietaryPattern }, { d, v -> d.copy(dietaryPattern = v) }),
    QuizQuestion("dairyFrequency", "Milk, paneer, curd or dairy drinks per day", listOf("None", "1-2 cups", "Heavy 3+"), { it.dairyFrequency }, { d, v -> d.copy(dairyFrequency = v) }),
    yesNo("usesWheyProtein", "Do you take whey protein?", { it.usesWheyProtein }, { d, v -> d.copy(usesWheyProtein = v) }),
    yesNo("usesB12OrBiotin", "Do you take B12 or biotin supplements?", { it.usesB12OrBiotin }, { d, v -> d.copy(usesB12OrBiotin = v) }),
    QuizQuestion("highSugarRefinedCarbs", "Sweets, sodas or refined carbs", listOf("Rarely", "Weekly", "Daily"), { it.highSugarRefinedCarbs }, { d, v -> d.copy(highSugarRefinedCarbs = v) }),
    QuizQuestion("menstrualCycleStatus", "Menstrual cycle", listOf("Not Applicable", "Regular", "Irregular", "Pre-Period Flare"), { it.menstrualCycleStatus }, { d, v -> d.copy(menstrualCycleStatus = v) }),
    yesNo("stingsWithMoisturizer", "Does a plain moisturizer sting or burn?", { it.stingsWithMoisturizer }, { d, v -> d.copy(stingsWithMoisturizer = v) }),
    QuizQuestion("activeAcidCount", "Active acids in your routine (AHA, BHA, retinoids)", listOf("0", "1", "2", "3+"), { if (it.activeAcidCount >= 3) "3+" else it.activeAcidCount.toString() }, { d, v -> d.copy(activeAcidCount = v.removeSuffix("+").toInt()) }),
)

/**
 * FlowRow, used for each question's chips, needs the ExperimentalLayoutApi opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun IntakeQuizScreen(onQuizCompleted: () -> Unit) {
    // The context is read during composition because saveQuizData needs it inside the click
    // lambda, where LocalContext cannot be read.
    val context = LocalContext.current
    // Seeded once from the stored quiz. The remember has no key, so later quizFlow emissions do
    // not replace answers in progress, and nothing is stored until the save button.
    var answers by remember { mutableStateOf(PersistentSkinStorage.quizFlow.value) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundPorcelain)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text("Skin Intake Quiz", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = textPrimary)
        Text(
            "A few questions about you, your diet and your routine. Your answers shape the cause analysis and the products we suggest.",
            fontSize = 14.sp,
            color = textSecondary
        )
        intakeQuizQuestions.forEach { question ->
            Surface(
                modifier = Modifier.fillMaxWidth().testTag(question.tag),
                shape = RoundedCornerShape(20.dp),
                color = cardSurface,
                border = BorderStroke(1.dp, cardBorder)
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(question.title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = textPrimary)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A stored value that matches no option exactly leaves every chip
                        // unselected; a string that differs only in a dash or a space also matches
                        // nothing.
                        val selected = question.read(answers)
                        question.options.forEach { option ->
                            FilterChip(
                                selected = option == selected,
                                onClick = { answers = question.write(answers, option) },
                                label = { Text(option, fontSize = 13.sp) },
                                colors = FilterChipDefaults.filterChipColors(
                                    selectedContainerColor = forestPrimary,
                                    selectedLabelColor = Color.White
                                )
                            )
                        }
                    }
                }
            }
        }
        // The button is always enabled, so questions left untouched are saved with whatever
        // answers already holds. isCompleted is set only on the saved copy, and saving runs before
        // onQuizCompleted so storage is updated before the caller moves on.
        ForestButton(
            label = "Save & Start Scan",
            onClick = {
                PersistentSkinStorage.saveQuizData(context, answers.copy(isCompleted = true))
                onQuizCompleted()
            }
        )
    }
}
