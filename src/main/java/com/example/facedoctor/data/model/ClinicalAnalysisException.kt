/*
 * Exception whose message the caller must supply; unlike the blurry-image exception, it has no
 * default text.
 */
package com.example.facedoctor.data.model

class ClinicalAnalysisException(message: String) : Exception(message)
