package com.melsavo.zerofill.ui.splash

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melsavo.zerofill.R
import com.melsavo.zerofill.ui.theme.SuccessGreen

import kotlinx.coroutines.delay

/**
 * A composable function that defines the splash screen UI.
 *
 * @param onSplashFinished Callback triggered when the splash screen delay has elapsed.
 */
@Composable
fun SplashScreen(onSplashFinished: () -> Unit) {
    // LaunchedEffect to launch a coroutine that delays for 2 seconds and then calls the callback.
    LaunchedEffect(Unit) {
        // Because the key never changes, recomposition does not restart the two-second wait. If
        // the screen leaves composition before 2000 ms have passed, the coroutine is cancelled and
        // the callback never runs. Entering composition again starts a fresh full wait.
        delay(2000) // Delay for 2 seconds
        // The effect is keyed on Unit, so this call uses the callback captured at first
        // composition; a different lambda passed on a later recomposition is not picked up.
        onSplashFinished() // Trigger the callback
    }

    // Main container of the splash screen (Box with a black background).
    Box(
        modifier = Modifier
            .fillMaxSize() // Fills the entire screen
            .background(Color.Black), // Black background for the splash screen
        contentAlignment = Alignment.Center // Centers content inside the Box
    ) {
        // Column contains the app logo and the text.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally, // Centers the content horizontally
            verticalArrangement = Arrangement.Center // Centers the content vertically
        ) {
            // App logo image displayed at the top.
            Image(
                painter = painterResource(id = R.drawable.zerofill),
                contentDescription = "App Logo", // Content description for accessibility
                modifier = Modifier.size(200.dp) // Sets the size of the logo to 200dp x 200dp
            )

            // "Secure Data Eraser" text displayed below the logo with a green color.
            Text(
                text = "Secure Data Eraser",
                color = SuccessGreen, // Text color set to green using a constant from the theme
                fontWeight = FontWeight.Bold, // Bold font weight for emphasis
                letterSpacing = 1.sp, // Adds some letter spacing
                style = MaterialTheme.typography.headlineSmall // Uses the headline style from the typography
            )
        }
    }
}
