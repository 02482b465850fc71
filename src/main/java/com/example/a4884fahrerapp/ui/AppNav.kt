/*
 * Creates the objects AppNavHost needs once per composition and passes them in.
 * rememberNavController keeps the back stack across recompositions and configuration changes.
 */
package com.example.a4884fahrerapp.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.compose.rememberNavController
import com.example.a4884fahrerapp.R
import com.example.a4884fahrerapp.data.AuthRepository
import com.example.a4884fahrerapp.data.TokenStore
import com.example.a4884fahrerapp.nav.AppNavHost
import com.example.a4884fahrerapp.nav.GeocodingRepository

/** The app's navigation root: NavController, geocoding and Mapbox token for AppNavHost. */
@Composable
fun AppNav(
    repo: AuthRepository,
    tokenStore: TokenStore,
    vmFactory: ViewModelProvider.Factory
) {
    val context = LocalContext.current
    val navController = rememberNavController()
    // remember builds one GeocodingRepository and reads the token resource once per composition,
    // not on every recomposition.
    val geocoding = remember { GeocodingRepository(context) }
    val mapboxToken = remember { context.getString(R.string.mapbox_access_token) }
    // Of the three parameters, only vmFactory is handed on to AppNavHost.
    AppNavHost(
        navController = navController,
        geocoding = geocoding,
        mapboxToken = mapboxToken,
        authViewModelFactory = vmFactory
    )
}
