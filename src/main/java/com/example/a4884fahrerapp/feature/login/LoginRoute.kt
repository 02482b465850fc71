/*
 * Renders the driver login form from AuthViewModel's state flow. The text fields report each
 * change through the view model's update functions, and the button passes onLoginSuccess to login.
 * Every state change recomposes the form, so the fields, the button's enabled flag, the spinner
 * and the error text all follow one state object.
 */
package com.example.a4884fahrerapp.feature.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/** Login form over AuthViewModel; onLoginSuccess runs once the session is stored. */
@Composable
fun LoginRoute(
    navController: NavController,
    vm: AuthViewModel,
    onLoginSuccess: () -> Unit
) {
    // The typed values are not held here. They go through the view model and come back in state,
    // which collectAsState turns into recomposition.
    val state by vm.state.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Fahrer-Login", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(
            value = state.user,
            onValueChange = vm::updateUser,
            label = { Text("Benutzername / E-Mail") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // PasswordVisualTransformation only masks the display, while state.password keeps the
        // plain text.
        OutlinedTextField(
            value = state.password,
            onValueChange = vm::updatePassword,
            label = { Text("Passwort") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        // The button stays disabled while state.loading is true, so taps are ignored during a
        // running login.
        Button(
            onClick = { vm.login(onLoginSuccess) },
            enabled = !state.loading,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Anmelden") }
        if (state.loading) CircularProgressIndicator()
        // The error line appears only while state.error holds a message.
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
