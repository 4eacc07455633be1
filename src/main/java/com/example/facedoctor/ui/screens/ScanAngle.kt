package com.example.facedoctor.ui.screens

/**
 * The three scan angles in capture order; name.lowercase() names the saved photo files.
 */
enum class ScanAngle(val title: String, val instruction: String) {
    FRONT("Front face", "Look straight at the camera with your whole face inside the frame."),
    RIGHT_CHEEK("Right cheek", "Turn your head left so your right cheek and jawline face the camera."),
    LEFT_CHEEK("Left cheek", "Turn your head right so your left cheek and jawline face the camera.")
}
