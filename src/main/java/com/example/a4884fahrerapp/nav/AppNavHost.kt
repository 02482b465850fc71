/*
 * Defines the app's navigation graph, which starts at login, moves on to vehicle selection and
 * then to home. Each of those forward steps drops the previous screen from the back stack. Home
 * builds its own view model from the geocoding repository and token, and passes it the driver's
 * position as a Compose state. The other destinations share the one navController, and profile and
 * settings go back by popping the stack. Order detail reads a string orderId argument from its
 * route.
 */
package com.example.a4884fahrerapp.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.example.a4884fahrerapp.feature.home.HomeScreen
import com.example.a4884fahrerapp.feature.home.HomeViewModel
import com.example.a4884fahrerapp.feature.home.map.LocationTracker
import com.example.a4884fahrerapp.feature.login.LoginRoute
import com.example.a4884fahrerapp.feature.menu.MenuScreen
import com.example.a4884fahrerapp.feature.orders.OrderDetailScreen
import com.example.a4884fahrerapp.feature.orders.OrdersScreen
import com.example.a4884fahrerapp.feature.profile.ui.ProfileScreen
import com.example.a4884fahrerapp.feature.settings.SettingsScreen
import com.example.a4884fahrerapp.feature.vehicle.VehicleSelectScreen
import com.mapbox.geojson.Point
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

@Composable
fun AppNavHost(
    navController: NavHostController,
    geocoding: GeocodingRepository,
    mapboxToken: String,
    authViewModelFactory: ViewModelProvider.Factory
) {
    // Login is the start destination, so each new composition of this host begins there.
    NavHost(
        navController = navController,
        startDestination = Routes.Login.route
    ) {

        // 1) LOGIN
        composable(Routes.Login.route) {
            LoginRoute(
                navController = navController,
                vm = viewModel(factory = authViewModelFactory),
                onLoginSuccess = {
                    navController.navigate(Routes.VehicleSelect.route) {
                        // Inclusive removes the login entry itself, so pressing back on vehicle
                        // selection cannot return to login.
                        popUpTo(Routes.Login.route) { inclusive = true }
                        // If the callback fires twice, a second copy of the destination is not
                        // stacked on top.
                        launchSingleTop = true
                    }
                }
            )
        }

        // 2) Fahrzeug wählen
        composable(Routes.VehicleSelect.route) {
            VehicleSelectScreen(
                navController = navController,
                onVehicleChosen = {
                    navController.navigate(Routes.Home.route) {
                        // Same pattern as login, so home sits without vehicle selection beneath
                        // it.
                        popUpTo(Routes.VehicleSelect.route) { inclusive = true }
                        launchSingleTop = true
                    }
                }
            )
        }

        // 3) Home
        composable(Routes.Home.route) {
            // Unlike viewModel(), this instance is not held in a ViewModelStore, so it is rebuilt
            // whenever this destination is composed anew, including after the activity is
            // recreated.
            val vm = remember {
                HomeViewModel(
                    geocoding,
                    mapboxToken
                )
            }

            // The latest fix of the driver; without the location permission the request fails and
            // it stays null.
            val appContext = LocalContext.current.applicationContext
            // The map is typed to Point? so that catch can emit null. After an error the flow
            // completes, so the state stays null until this destination is composed again.
            // remember keeps a single flow across recompositions rather than restarting tracking
            // on each one.
            val location by remember {
                LocationTracker(appContext).updates()
                    .map<_, Point?> { Point.fromLngLat(it.longitude, it.latitude) }
                    .catch { emit(null) }
            }.collectAsState(initial = null)

            HomeScreen(
                navController = navController,
                vm = vm,
                location = location
            )
        }

        // 4) Menu
        composable(Routes.Menu.route) {
            MenuScreen(navController = navController)
        }

        // 5) Orders
        composable(Routes.Orders.route) {
            OrdersScreen(rootNavController = navController)
        }

        // 6) Order Detail
        composable(
            route = Routes.OrderDetail.route,
            arguments = listOf(navArgument("orderId") { type = NavType.StringType })
        ) { backStackEntry ->
            val orderId = backStackEntry.arguments?.getString("orderId") ?: return@composable
            // If the orderId argument is missing, the early return above leaves this destination
            // blank instead of opening a detail screen.
            OrderDetailScreen(
                rootNavController = navController,
                orderId = orderId
            )
        }

        // 7) Profil
        composable(Routes.Profile.route) {
            // popBackStack returns to whichever entry lies beneath profile on the stack.
            ProfileScreen(
                onBackToMenu = { navController.popBackStack() }
            )
        }

        // 8) Einstellungen
        composable(Routes.Settings.route) {
            SettingsScreen(
                onBack = { navController.popBackStack() }
            )
        }
    }
}
