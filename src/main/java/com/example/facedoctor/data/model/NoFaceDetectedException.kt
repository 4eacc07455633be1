/*
 * Exception for a photo with no detected face, carrying a default message that callers may
 * override.
 */
package com.example.facedoctor.data.model

class NoFaceDetectedException(message: String = "No human face was detected in the photo. Please ensure your face is well-lit and centered.") : Exception(message)
