/*
 * Holds a user's profile as text fields plus premium and quiz flags. Every field has a default, so
 * UserProfile() gives a fully filled premium profile with the quiz completed.
 */
package com.example.facedoctor.data.model

data class UserProfile(
    val name: String = "Riya",
    val email: String = "riya@mail.example",
    val ageGroup: String = "18–24",
    val primaryConcern: String = "Breakouts & Clogged Pores",
    val skinType: String = "Combination • Sensitive",
    val climate: String = "Moderate / Urban",
    val goals: String = "Clear pores, calm redness, and build a healthy skin barrier",
    val isPremium: Boolean = true,
    val renewalDate: String = "Oct 26, 2027",
    val hasCompletedQuiz: Boolean = true
)
