/*
 * Holds one recommended product as an immutable data class, so equality, hashing and copy come
 * from its constructor fields. Callers must give only the id, category, name, subtitle and a
 * whole-rupee price, while every other field has a default.
 */
package com.example.facedoctor.data.model

/**
 * Products built without the optional fields get the same default values, so any two of them
 * differ only in the five required fields.
 */
data class RecommendedProduct(
    val id: String,
    val category: String,
    val name: String,
    val subtitle: String,
    val priceInRupees: Int,
    val volume: String = "100 ml",
    val rating: Float = 4.8f,
    val reviewCount: String = "2.3k reviews",
    val tags: List<String> = listOf("Gentle", "pH balanced", "Fragrance free"),
    val benefits: List<String> = listOf("Cleanses gently", "Removes dirt and excess oil", "Maintains natural moisture"),
    val ingredients: List<String> = listOf("Water (Aqua)", "Glycerin", "Sodium Cocoyl Isethionate", "Ceramide NP", "Centella Asiatica Extract", "Niacinamide"),
    val imageUrl: String = "https://images.unsplash.com/photo-1556228720-195a672e8a03?auto=format&fit=crop&w=500&q=80",
    val brand: String = "Clinical Pharmacy",
    val activeConcentration: String = "",
    val isRxOrPharmacy: Boolean = false,
    val isOralTablet: Boolean = false,
    val isHairScalpCare: Boolean = false,
    val tata1mgUrl: String = "",
    val amazonUrl: String = "",
    val flipkartUrl: String = "",
    val clinicalClusters: List<String> = emptyList(),
    val howToUseInstructions: String = "Apply as directed by your personalized morning/night routine."
)
