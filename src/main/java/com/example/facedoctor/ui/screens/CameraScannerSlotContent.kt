/*
 * Defines the icons and labels for the camera-scanner controls as composable lambda values, so
 * each can be passed to any parameter of the matching lambda type. Every standalone icon has a
 * content description for screen readers. Two values take a RowScope receiver, so they can only be
 * invoked from a RowScope caller.
 */
package com.example.facedoctor.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.facedoctor.theme.forestPrimary

internal val exitScannerIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Exit Scanner", modifier = Modifier.size(20.dp), tint = Color.White)
}

/**
 * The AutoMirrored arrow flips to point right in right-to-left layouts.
 */
internal val previousAngleIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", modifier = Modifier.size(20.dp), tint = Color.White)
}

internal val switchCameraIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Cameraswitch, "Switch Camera", modifier = Modifier.size(20.dp), tint = Color.White)
}

/**
 * The gallery and retake icons are 24 dp, larger than the 20 dp exit, back and switch icons.
 */
internal val pickFromGalleryIcon: @Composable () -> Unit = {
    Icon(Icons.Default.PhotoLibrary, "Pick from Gallery", modifier = Modifier.size(24.dp), tint = Color.White)
}

internal val retakeAngleIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh, "Retake current angle", modifier = Modifier.size(24.dp), tint = Color.White)
}

/**
 * The padding gives the label its badge inset, and forestPrimary is the only non-white color in
 * this file.
 */
internal val previewBadgeText: @Composable () -> Unit = {
    Text("Preview", modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), color = forestPrimary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * The RowScope receiver places the icon, a 6 dp gap and the label side by side. The icon has no
 * description because the "Retake" text already names the action.
 */
internal val retakeButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Refresh, null, modifier = Modifier.size(16.dp), tint = Color.White)
    Spacer(Modifier.width(6.dp))
    Text("Retake", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

internal val closePreviewIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Close", modifier = Modifier.size(18.dp), tint = Color.White)
}

/**
 * Alpha 0.7 dims this text below the full-white controls.
 */
internal val backToViewfinderText: @Composable RowScope.() -> Unit = {
    Text("← Back to Camera Viewfinder", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
}
