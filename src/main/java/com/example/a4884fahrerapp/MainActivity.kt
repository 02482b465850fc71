/*
 * Sets up the app's only activity. It lets content draw behind the system bars, schedules periodic
 * update checks and runs an update check on every creation, plus one more when launched with the
 * update action. Version code and name come from the package manager and go to checkAndUpdate. The
 * Compose UI creates one TokenStore, an AuthRepository built on it and a view model factory, and
 * passes them to AppNav under a dark Material theme.
 */
package com.example.a4884fahrerapp

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import com.example.a4884fahrerapp.data.AuthRepository
import com.example.a4884fahrerapp.data.TokenStore
import com.example.a4884fahrerapp.update.checkAndUpdate
import com.example.a4884fahrerapp.update.UpdateWorker
import com.example.a4884fahrerapp.update.scheduleUpdateChecks
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Update-Checks planen
        scheduleUpdateChecks(applicationContext)
        // With ACTION_UPDATE_NOW, this call and the launch below both run, so checkAndUpdate is
        // called twice for that intent.
        handleUpdateIntent(intent)


        // Optionaler sofortiger Check beim Start
        lifecycleScope.launch {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            // On API 28+ toInt keeps only the low 32 bits of longVersionCode, which is the plain
            // versionCode. Older devices read the deprecated int field directly.
            val localCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode.toInt() else @Suppress("DEPRECATION") pInfo.versionCode
            val localName = pInfo.versionName ?: "0.0.0"
            checkAndUpdate(this@MainActivity, localCode, localName)
        }

        setContent {
            // Auth-Infrastruktur initialisieren
            val context = LocalContext.current.applicationContext
            // remember keeps one instance across recompositions, so the repository and the factory
            // share the same TokenStore. The application context stops it from holding on to the
            // activity.
            val tokenStore = remember { TokenStore(context) }
            val repo = remember { AuthRepository(tokenStore) }
            val vmFactory = remember { AuthViewModelFactory(repo, tokenStore) }
            // Theming über MaterialTheme ansteuern
            MaterialTheme(
                colorScheme = darkColorScheme()
            ) {
                com.example.a4884fahrerapp.ui.AppNav(
                    repo = repo,
                    tokenStore = tokenStore,
                    vmFactory = vmFactory
                )
            }
        }
    }

    /**
     * A null intent or any other action makes the safe-call comparison false, so nothing runs.
     */
    private fun handleUpdateIntent(intent: Intent?) {
        if (intent?.action == UpdateWorker.ACTION_UPDATE_NOW) {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode.toInt() else @Suppress("DEPRECATION") pInfo.versionCode
            val name = pInfo.versionName ?: "0.0.0"
            checkAndUpdate(this@MainActivity, code, name)
        }
    }
}
