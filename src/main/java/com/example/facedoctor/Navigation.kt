/*
 * MainNavigation builds the app's navigation around one back stack whose root key is MainTabs. The
 * root entry is a Scaffold with a bottom bar that swaps tab content through local state instead of
 * pushing keys. Every other screen is pushed as a key and popped by its own callbacks. The scan
 * flow runs from Home to IntakeQuiz (only while the quiz is not completed) or CameraScanner, then
 * Analyzing, then SkinToday. Result screens can return to a tab by setting selectedTab and
 * selectedInsightTab, which this composable shares across all entries, and then popping down to
 * the root. On Android 13 and later it also asks once for notification permission.
 */
package com.example.facedoctor

import android.Manifest
import android.os.Build
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay
import com.example.facedoctor.theme.backgroundPorcelain
import com.example.facedoctor.ui.components.BottomNavTab
import com.example.facedoctor.ui.components.FaceDoctorBottomNavBar
import com.example.facedoctor.ui.screens.AnalyzingScreen
import com.example.facedoctor.ui.screens.CameraScannerScreen
import com.example.facedoctor.ui.screens.DataPrivacyScreen
import com.example.facedoctor.ui.screens.FaceDoctorChatScreen
import com.example.facedoctor.ui.screens.GoPremiumScreen
import com.example.facedoctor.ui.screens.HomeScreen
import com.example.facedoctor.ui.screens.IngredientScannerScreen
import com.example.facedoctor.ui.screens.InsightsScreen
import com.example.facedoctor.ui.screens.IntakeQuizScreen
import com.example.facedoctor.ui.screens.ProductDetailScreen
import com.example.facedoctor.ui.screens.ProductRecommendationsScreen
import com.example.facedoctor.ui.screens.ProfileScreen
import com.example.facedoctor.ui.screens.RoutineScreen
import com.example.facedoctor.ui.screens.RoutineStepperScreen
import com.example.facedoctor.ui.screens.SkinTodayScreen

@Composable
fun MainNavigation() {
    // Read once here and captured by the permission check and by the toasts in the routine stepper
    // and product detail entries.
    val context = LocalContext.current
    
    // App State & Stacks (Navigation 3 Type-Safe Keys)
    val backStack = rememberNavBackStack(MainTabs)
    // Tab choice is kept in remembered state rather than in the back stack, so switching tabs
    // never adds a back entry, and back presses on the root leave the tab unchanged.
    var selectedTab by remember { mutableStateOf(BottomNavTab.HOME) }
    // Values set in this file are 0 (tab tap, analytics, insights from results) and 3 (view all
    // comparisons).
    var selectedInsightTab by remember { mutableIntStateOf(0) } // initial tab index passed to InsightsScreen

    // Notification Permission Launcher (Android 13+)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // The result callback is empty, so the app goes on the same way whether the permission is
        // granted or denied.
        val notificationPermLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
            androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
            onResult = {}
        )
        // Keyed on Unit, so it runs once when this composable enters composition. The check skips
        // the system prompt when the permission is already granted.
        LaunchedEffect(Unit) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                notificationPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // Back handler (hardware back & gesture pop)
    val onBack = {
        if (backStack.size > 1) {
            // The size guard keeps MainTabs at the bottom, so a back press can never empty the
            // stack. With only the root left, this lambda does nothing.
            backStack.removeLastOrNull()
        }
    }

    NavDisplay(
        backStack = backStack,
        onBack = onBack,
        entryProvider = entryProvider {
            // 1. BOTTOM NAV HOME TABS
            entry<MainTabs> {
                // The Scaffold and bottom bar live inside the root entry, so any pushed screen
                // replaces them entirely until it is popped.
                Scaffold(
                    bottomBar = {
                        FaceDoctorBottomNavBar(
                            selectedTab = selectedTab,
                            onTabSelected = { tab ->
                                selectedTab = tab
                                if (tab == BottomNavTab.INSIGHTS) {
                                    // Tapping Insights always reopens at index 0, so a deep link
                                    // that set index 3 does not carry over to a later plain tap.
                                    selectedInsightTab = 0
                                }
                            }
                        )
                    },
                    containerColor = backgroundPorcelain
                ) { innerPadding ->
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(innerPadding)
                    ) {
                        // Only the content inside the padded Box changes with the tab; the back
                        // stack stays at its root.
                        when (selectedTab) {
                            BottomNavTab.HOME -> HomeScreen(
                                onStartScan = {
                                    val currentQuizState = com.example.facedoctor.data.repository.PersistentSkinStorage.quizFlow.value
                                    if (!currentQuizState.isCompleted) {
                                        // The quiz state is read once at click time from
                                        // quizFlow.value. An unfinished quiz goes first, and its
                                        // completion swaps itself for the scanner.
                                        backStack.add(IntakeQuiz)
                                    } else {
                                        backStack.add(CameraScanner)
                                    }
                                },
                                onNavigateToRoutine = { selectedTab = BottomNavTab.ROUTINE },
                                onNavigateToAnalytics = {
                                    selectedInsightTab = 0
                                    selectedTab = BottomNavTab.INSIGHTS
                                },
                                onNavigateToProducts = { backStack.add(ProductRecommendations) },
                                onViewAllComparisons = { pair ->
                                    selectedInsightTab = 3
                                    selectedTab = BottomNavTab.INSIGHTS
                                },
                                onNavigateToMore = { selectedTab = BottomNavTab.MORE },
                                onNavigateToChat = { backStack.add(FaceDoctorChat) }
                            )
                            // Starting the routine and completing a step both push the same
                            // stepper key.
                            BottomNavTab.ROUTINE -> RoutineScreen(
                                onStartRoutine = { backStack.add(RoutineStepper) },
                                onStepCompleted = { step ->
                                    backStack.add(RoutineStepper)
                                }
                            )
                            // The index is passed as the initial tab, so callers choose the
                            // Insights sub-tab by setting selectedInsightTab before switching
                            // selectedTab.
                            BottomNavTab.INSIGHTS -> InsightsScreen(
                                initialTabIndex = selectedInsightTab
                            )
                            BottomNavTab.MORE -> ProfileScreen(
                                onNavigateToPremium = { backStack.add(GoPremium) },
                                onNavigateToPrivacy = { backStack.add(DataPrivacy) }
                            )
                        }
                    }
                }
            }

            // 2. INTAKE QUIZ
            entry<IntakeQuiz> {
                // The quiz is popped before the scanner is pushed, giving [MainTabs,
                // CameraScanner], so back from the scanner returns to the tabs rather than to the
                // quiz.
                IntakeQuizScreen(
                    onQuizCompleted = {
                        backStack.removeLastOrNull() // remove Quiz
                        backStack.add(CameraScanner)
                    }
                )
            }

            // 3. CAMERA SCANNER
            entry<CameraScanner> {
                // The three captured image references travel inside the Analyzing key, giving
                // [MainTabs, CameraScanner, Analyzing(front, right, left)].
                CameraScannerScreen(
                    onImageCaptured = { front, right, left ->
                        backStack.add(Analyzing(front, right, left))
                    },
                    onCameraClosed = {
                        backStack.removeLastOrNull() // close scanner
                    }
                )
            }

            // 4. ANALYZING
            entry<Analyzing> { key ->
                AnalyzingScreen(
                    photoUri = key.photoUri,
                    rightCheekUri = key.rightCheekUri,
                    leftCheekUri = key.leftCheekUri,
                    onAnalysisFinished = { completedScanId ->
                        // Pop everything above the main tabs before showing the results
                        while (backStack.size > 1) {
                            // Example: [MainTabs, CameraScanner, Analyzing] loses two entries to
                            // become [MainTabs], then SkinToday is pushed. Back from the results
                            // therefore lands on the tabs, not on the analysis or the camera.
                            backStack.removeLastOrNull()
                        }
                        backStack.add(SkinToday(scanId = completedScanId))
                    },
                    onBackClick = {
                        backStack.removeLastOrNull() // return to camera scanner
                    }
                )
            }

            // 5. SKIN TODAY RESULTS
            entry<SkinToday> { key ->
                SkinTodayScreen(
                    scanId = key.scanId,
                    onNavigateToInsights = {
                        selectedInsightTab = 0
                        selectedTab = BottomNavTab.INSIGHTS
                        while (backStack.size > 1) {
                            // The tab state is set before popping, so when the root entry shows
                            // again it already renders Insights at index 0.
                            backStack.removeLastOrNull()
                        }
                    },
                    onNavigateToRoutine = {
                        selectedTab = BottomNavTab.ROUTINE
                        while (backStack.size > 1) {
                            // Same pattern as above: the tab is chosen first, then everything
                            // above MainTabs is removed.
                            backStack.removeLastOrNull()
                        }
                    },
                    onBack = {
                        backStack.removeLastOrNull()
                    },
                    onNavigateToChat = { backStack.add(FaceDoctorChat) },
                    onNavigateToProducts = { backStack.add(ProductRecommendations) }
                )
            }

            // 6. STEP-BY-STEP ROUTINE EXECUTOR
            entry<RoutineStepper> {
                // markRoutineCompleted returns the streak count shown in the toast. The stepper is
                // then popped, returning to the screen that pushed it.
                RoutineStepperScreen(
                    onRoutineCompleted = {
                        val newStreak = com.example.facedoctor.data.repository.PersistentSkinStorage.markRoutineCompleted(context)
                        android.widget.Toast.makeText(
                            context,
                            "Routine completed! Day $newStreak streak recorded.",
                            android.widget.Toast.LENGTH_SHORT
                        ).show()
                        backStack.removeLastOrNull()
                    },
                    onStepperExited = {
                        backStack.removeLastOrNull()
                    }
                )
            }

            // 7. PRODUCT RECOMMENDATIONS
            entry<ProductRecommendations> {
                // Only the product id goes into the key; ProductDetail looks the product up again
                // from the repository.
                ProductRecommendationsScreen(
                    onProductSelected = { product ->
                        backStack.add(ProductDetail(productId = product.id))
                    },
                    onBack = {
                        backStack.removeLastOrNull()
                    },
                    onNavigateToIngredientScanner = { backStack.add(IngredientScanner) }
                )
            }

            // 8. PRODUCT DETAIL (falls back to the first recommended product)
            entry<ProductDetail> { key ->
                val productIndex = com.example.facedoctor.data.repository.SkinRepository.recommendedProducts.indexOfFirst { it.id == key.productId }
                // indexOfFirst returns -1 when no product has the key's id. In that case the first
                // recommended product is shown, so first() requires a non-empty list.
                val foundProduct = if (productIndex != -1) {
                    com.example.facedoctor.data.repository.SkinRepository.recommendedProducts[productIndex]
                } else {
                    com.example.facedoctor.data.repository.SkinRepository.recommendedProducts.first()
                }
                
                // This callback itself only shows a confirmation toast and pops back to the
                // recommendations list.
                ProductDetailScreen(
                    product = foundProduct,
                    onAddToRoutine = {
                        // Show confirmation toast and return to recommendations
                        android.widget.Toast.makeText(context, "${foundProduct.name} added to your morning routine!", android.widget.Toast.LENGTH_SHORT).show()
                        backStack.removeLastOrNull()
                    },
                    onBack = {
                        backStack.removeLastOrNull()
                    }
                )
            }

            // 9. PREMIUM, PRIVACY, INGREDIENT SCANNER & CHAT
            entry<GoPremium> {
                // The premium, privacy, ingredient scanner and chat entries take no arguments and
                // leave only by popping themselves.
                GoPremiumScreen(
                    onBack = { backStack.removeLastOrNull() }
                )
            }
            entry<DataPrivacy> {
                DataPrivacyScreen(
                    onBack = { backStack.removeLastOrNull() }
                )
            }
            entry<IngredientScanner> {
                IngredientScannerScreen(
                    onBack = { backStack.removeLastOrNull() }
                )
            }
            entry<FaceDoctorChat> {
                FaceDoctorChatScreen(
                    onBack = { backStack.removeLastOrNull() }
                )
            }
        }
    )
}
