/*
 * Draws a four-digit PIN pad that either unlocks or sets up a PIN, plus a security-question
 * recovery path. PinLockScreen keeps all its state in remembered Compose values and picks one of
 * three layouts per composition: the reset screen when showResetScreen is set, the question setup
 * when step is SETUP_SECURITY, and otherwise the keypad. Setup runs in order: question, then new
 * PIN, then confirmation, and finally hands the caller one joined string. Unlock hands the caller
 * each four-digit entry. PinPreferences supplies the saved question as a flow and checks recovery
 * answers inside a coroutine, while NumpadButton renders each key and passes taps back to the
 * keypad's shared click handler.
 */
package com.melsavo.zerofill.ui.security

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melsavo.zerofill.security.PinPreferences
import com.melsavo.zerofill.ui.theme.CyanNeon
import com.melsavo.zerofill.ui.theme.NavyDark
import com.melsavo.zerofill.ui.theme.TextGray
import com.melsavo.zerofill.ui.theme.TextWhite
import kotlinx.coroutines.launch

/**
 * Reports results only through callbacks and stores nothing itself. onPinEntered gets the bare PIN
 * when unlocking, or "pin::::question::::answer" once setup is confirmed. onCancel is reachable
 * only in setup, where the CANCEL key replaces FORGOT. onResetPin runs after a correct recovery
 * answer; when it is null, a correct answer leaves the screen as it is.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PinLockScreen(
    isSetup: Boolean = false,
    onPinEntered: (String) -> Unit,
    onCancel: () -> Unit = {},
    onResetPin: (() -> Unit)? = null
) {
    // Holds the digits of the first entry; in unlock mode it is cleared right after each
    // four-digit submission.
    var pin by remember { mutableStateOf("") }
    // Second entry, used only in CONFIRM_NEW and compared against pin once it reaches four digits.
    var confirmPin by remember { mutableStateOf("") }
    // The starting step is read from isSetup only on first composition because remember keeps the
    // value, so a later change to isSetup does not move the flow.
    var step by remember { mutableStateOf(if (isSetup) PinStep.SETUP_SECURITY else PinStep.UNLOCK) }
    // One message slot shared by all three layouts; null hides the red text.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var securityQuestion by remember { mutableStateOf("") }
    // Shared by the setup field and the reset field. FORGOT exists only when isSetup is false and
    // SETUP_SECURITY only when it is true, so one instance uses this value for only one of the two
    // purposes.
    var securityAnswer by remember { mutableStateOf("") }
    var showResetScreen by remember { mutableStateOf(false) }
    var isDropdownExpanded by remember { mutableStateOf(false) }

    // The only choices the setup dropdown offers; because the question field is read-only,
    // securityQuestion is always one of these or still empty.
    val predefinedQuestions = listOf(
        "What is your mother's maiden name?",
        "What was the name of your first pet?",
        "What uses to be your childhood nickname?",
        "In what city were you born?",
        "What is your favorite food?",
        "What is the name of your favorite teacher?",
        "What make was your first car?",
        "What is your favorite movie?"
    )

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Reads as null until the flow yields its first value, so the reset screen can briefly show
    // the fallback text even when a question is stored.
    val savedQuestion = PinPreferences.getSecurityQuestion(context).collectAsState(initial = null).value

    // Each layout ends with return, so exactly one of the three is emitted per composition, with
    // the reset screen taking priority.
    if (showResetScreen) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(NavyDark)
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("RESET PIN", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = TextWhite)
            Spacer(Modifier.height(24.dp))

            Text(savedQuestion ?: "No security question set", style = MaterialTheme.typography.bodyLarge, color = CyanNeon)
            Spacer(Modifier.height(16.dp))

            OutlinedTextField(
                value = securityAnswer,
                onValueChange = { securityAnswer = it },
                label = { Text("Answer") },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = TextWhite,
                    unfocusedTextColor = TextWhite,
                    focusedBorderColor = CyanNeon,
                    unfocusedBorderColor = TextGray
                )
            )

            if (errorMessage != null) {
                Spacer(Modifier.height(8.dp))
                Text(errorMessage!!, color = Color.Red)
            }

            Spacer(Modifier.height(24.dp))
            // Verification runs in a coroutine launched from the remembered scope, so the error
            // text updates only after the check finishes. The answer goes to PinPreferences
            // exactly as typed, with no trimming here.
            Button(
                onClick = {
                    scope.launch {
                        if (PinPreferences.verifySecurityAnswer(context, securityAnswer)) {
                            // On success the error is not cleared and showResetScreen stays true;
                            // whether this screen goes away depends on what the caller does in
                            // onResetPin.
                            onResetPin?.invoke()
                        } else {
                            errorMessage = "Incorrect answer"
                        }
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = CyanNeon)
            ) { Text("VERIFY", color = NavyDark) }

            Spacer(Modifier.height(16.dp))
            // Leaving the reset screen returns to the pad with pin and step as they were; the
            // answer's error is cleared.
            Text("CANCEL", color = TextGray, modifier = Modifier.clickable { showResetScreen = false; errorMessage = null })
        }
        return
    }

    if (step == PinStep.SETUP_SECURITY) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(NavyDark)
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("SECURITY QUESTION", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = TextWhite)
            Spacer(Modifier.height(8.dp))
            Text("Set a question to recover your PIN", style = MaterialTheme.typography.bodyMedium, color = TextGray)
            Spacer(Modifier.height(24.dp))

            // onExpandedChange toggles the menu, and both selecting a question and dismissing
            // force it back to false so it closes.
            ExposedDropdownMenuBox(
                expanded = isDropdownExpanded,
                onExpandedChange = { isDropdownExpanded = !isDropdownExpanded },
                modifier = Modifier.fillMaxWidth()
            ) {
                // Read-only with an empty onValueChange, so typing cannot alter the question; only
                // menu selections set it.
                OutlinedTextField(
                    value = securityQuestion,
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("Question") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = isDropdownExpanded) },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TextWhite,
                        unfocusedTextColor = TextWhite,
                        focusedBorderColor = CyanNeon,
                        unfocusedBorderColor = TextGray
                    ),
                    modifier = Modifier
                        .menuAnchor(type = MenuAnchorType.PrimaryNotEditable)
                        .fillMaxWidth()
                )
                ExposedDropdownMenu(
                    expanded = isDropdownExpanded,
                    onDismissRequest = { isDropdownExpanded = false },
                    modifier = Modifier.background(NavyDark)
                ) {
                    predefinedQuestions.forEach { question ->
                        DropdownMenuItem(
                            text = { Text(question, color = TextWhite) },
                            onClick = {
                                securityQuestion = question
                                isDropdownExpanded = false
                            }
                        )
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            OutlinedTextField(
                value = securityAnswer,
                onValueChange = { securityAnswer = it },
                label = { Text("Answer") },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = TextWhite,
                    unfocusedTextColor = TextWhite,
                    focusedBorderColor = CyanNeon,
                    unfocusedBorderColor = TextGray
                )
            )

            Spacer(Modifier.height(32.dp))
            // The same non-blank check guards both the enabled flag and the click, so the step
            // moves to ENTER_NEW only when both fields are filled. Text made only of whitespace
            // counts as blank and keeps the button disabled.
            Button(
                onClick = { if (securityQuestion.isNotBlank() && securityAnswer.isNotBlank()) step = PinStep.ENTER_NEW },
                enabled = securityQuestion.isNotBlank() && securityAnswer.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = CyanNeon)
            ) {
                Text("NEXT", color = NavyDark, fontWeight = FontWeight.Bold)
            }
        }
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(NavyDark)
            .padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = Icons.Default.Lock,
            contentDescription = null,
            modifier = Modifier.size(64.dp),
            tint = CyanNeon
        )
        Spacer(Modifier.height(8.dp))

        // The SETUP_SECURITY branch cannot be reached here because that step returned earlier, but
        // the when is used as an expression and must cover every enum value.
        val title = when (step) {
            PinStep.UNLOCK -> "ENTER PIN"
            PinStep.ENTER_NEW -> "SET NEW PIN"
            PinStep.CONFIRM_NEW -> "CONFIRM PIN"
            PinStep.SETUP_SECURITY -> "SECURITY QUESTION"
        }

        Text(
            text = title,
            color = TextWhite,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            letterSpacing = 2.sp
        )

        if (errorMessage != null) {
            Spacer(Modifier.height(8.dp))
            Text(errorMessage!!, color = Color.Red, style = MaterialTheme.typography.bodyMedium)
        }

        Spacer(Modifier.height(16.dp))

        // Dots
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // Example: in CONFIRM_NEW with confirmPin "73", two dots light up; the length of pin
            // is ignored while confirming.
            val currentLength = if (step == PinStep.CONFIRM_NEW) confirmPin.length else pin.length
            // Always draws four dots, matching the four-digit cap applied in the digit handler
            // below.
            repeat(4) { index ->
                Box(
                    modifier = Modifier
                        .padding(8.dp)
                        .size(16.dp)
                        .clip(CircleShape)
                        .background(
                            if (index < currentLength) CyanNeon else TextGray.copy(alpha = 0.3f)
                        )
                )
            }
        }

        Spacer(Modifier.height(24.dp))

        // Numpad
        Column(
            modifier = Modifier.width(280.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The bottom-left key depends on isSetup: setup offers CANCEL and unlock offers
            // FORGOT, so recovery is reachable only from the unlock pad.
            val rows = listOf(
                listOf("1", "2", "3"),
                listOf("4", "5", "6"),
                listOf("7", "8", "9"),
                listOf(if (isSetup) "CANCEL" else "FORGOT", "0", "DEL")
            )

            rows.forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    row.forEach { label ->
                        NumpadButton(label) {
                            // Every key shares this handler and branches on its label; any label
                            // other than DEL, CANCEL or FORGOT is a digit and is appended as its
                            // text.
                            when (label) {
                                "DEL" -> {
                                    // DEL edits only the entry for the current step, so while
                                    // confirming it cannot reach back into pin. An empty entry is
                                    // left alone.
                                    if (step == PinStep.CONFIRM_NEW) {
                                        if (confirmPin.isNotEmpty()) confirmPin = confirmPin.dropLast(1)
                                    } else {
                                        if (pin.isNotEmpty()) pin = pin.dropLast(1)
                                    }
                                    errorMessage = null
                                }
                                "CANCEL" -> {
                                    onCancel()
                                }
                                "FORGOT" -> {
                                    showResetScreen = true
                                }
                                else -> {
                                    // A new digit clears any earlier message, such as a mismatch,
                                    // so an error shows only until the next key.
                                    errorMessage = null
                                    if (step == PinStep.CONFIRM_NEW) {
                                        // Digits past four are ignored. After a successful match
                                        // confirmPin stays full, so further taps do nothing.
                                        if (confirmPin.length < 4) {
                                            confirmPin += label
                                            if (confirmPin.length == 4) {
                                                if (confirmPin == pin) {
                                                    // Example: pin "1234", question "In what city were
                                                    // you born?" and answer "Paris" yield "1234::::In
                                                    // what city were you born?::::Paris".
                                                    onPinEntered("$pin::::$securityQuestion::::$securityAnswer")
                                                } else {
                                                    // On mismatch only confirmPin is cleared; the first
                                                    // PIN and the CONFIRM_NEW step remain, so the user
                                                    // retypes just the confirmation.
                                                    errorMessage = "PINs do not match"
                                                    confirmPin = ""
                                                }
                                            }
                                        }
                                    } else {
                                        // Serves both UNLOCK and ENTER_NEW; the fourth digit
                                        // decides what happens next.
                                        if (pin.length < 4) {
                                            pin += label
                                            if (pin.length == 4) {
                                                // In setup the fourth digit moves to confirmation,
                                                // and pin is kept for the comparison.
                                                if (isSetup && step == PinStep.ENTER_NEW) {
                                                    step = PinStep.CONFIRM_NEW
                                                    errorMessage = null
                                                } else if (!isSetup) {
                                                    // Unlock flow
                                                    onPinEntered(pin)
                                                    // Clearing after submission lets a rejected unlock
                                                    // be retried at once; whether the PIN was correct is
                                                    // decided by the caller, not here.
                                                    pin = ""
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one 64dp circular key and passes taps through unchanged. The label decides what is drawn,
 * and the same labels drive the keypad handler's branches.
 */
@Composable
fun NumpadButton(text: String, onClick: () -> Unit) {
    // Labels longer than one character (DEL, CANCEL, FORGOT) get a transparent border, so only
    // digit keys show a ring. For example, "5" has length 1 and gets the gray outline.
    Box(
        modifier = Modifier
            .size(64.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick)
            .border(
                1.dp,
                if (text.length > 1) Color.Transparent else TextGray.copy(alpha = 0.5f),
                CircleShape
            ),
        contentAlignment = Alignment.Center
    ) {
        // DEL shows a backspace icon with a content description instead of its text; any other
        // label not matched here is drawn as a large digit.
        if (text == "DEL") {
            Icon(Icons.AutoMirrored.Filled.Backspace, "Delete", tint = TextWhite)
        } else if (text == "CANCEL") {
            Text("CANCEL", color = TextGray, style = MaterialTheme.typography.labelSmall)
        } else if (text == "FORGOT") {
            Text("FORGOT", color = CyanNeon, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
        } else {
            Text(text, color = TextWhite, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
    }
}
