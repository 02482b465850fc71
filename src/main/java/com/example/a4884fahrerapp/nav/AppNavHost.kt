package com.example.a4884fahrerapp.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.example.a4884fahrerapp.feature.home.HomeScreen
import com.example.a4884fahrerapp.feature.home.HomeViewModel
import com.example.a4884fahrerapp.feature.login.LoginRoute
import com.example.a4884fahrerapp.feature.menu.MenuScreen
import com.example.a4884fahrerapp.feature.orders.OrderDetailScreen
import com.example.a4884fahrerapp.feature.orders.OrdersScreen
import com.example.a4884fahrerapp.feature.profile.ui.ProfileScreen
import com.example.a4884fahrerapp.feature.settings.SettingsScreen
import com.example.a4884fahrerapp.feature.vehicle.VehicleSelectScreen

@Composable
fun AppNavHost(
    navController: NavHostController,
    geocoding: GeocodingRepository,
    mapboxToken: String
) {
    NavHost(
        navController = navController,
        startDestination = Routes.Login.route
    ) {

        // 1) LOGIN
        composable(Routes.Login.route) {
            LoginRoute(
                navController = navController,
                onLoginSuccess = {
                    navController.navigate(Routes.VehicleSelect.route) {
                        // Removing Login from the back stack means Back from vehicle selection
                        // exits instead of returning to the login form. launchSingleTop keeps a
                        // repeated success callback from stacking a second VehicleSelect.
                        popUpTo(Routes.Login.route) { inclusive = true }
                        launchSingleTop = true
                    }
                }
            )
        }

        // 2) Fahrzeug wählen
        composable(Routes.VehicleSelect.route) {
            VehicleSelectScreen(
                navController = navController,
                onVehicleSelected = {
                    navController.navigate(Routes.Home.route) {
                        // Removing VehicleSelect, after Login is already gone, leaves Home as the
                        // bottom entry of the back stack.
                        popUpTo(Routes.VehicleSelect.route) { inclusive = true }
                        launchSingleTop = true
                    }
                }
            )
        }

        // 3) Home
        composable(Routes.Home.route) {
            // remember keys the view model to this composition only, so a new HomeViewModel is
            // built whenever Home re-enters composition.
            val vm = remember {
                HomeViewModel(
                    geocoding,
                    mapboxToken
                )
            }

            HomeScreen(
                rootNavController = navController,
                vm = vm,
                null
            )
        }

        // 4) Menu
        composable(Routes.Menu.route) {
            MenuScreen(rootNavController = navController)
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
            // Only reached with a non-null orderId; if the argument is absent, this destination
            // draws nothing.
            OrderDetailScreen(
                rootNavController = navController,
                orderId = orderId
            )
        }

        // 7) Profil
        composable(Routes.Profile.route) {
            // popBackStack returns to whatever entry sits below Profile, not necessarily Menu.
            ProfileScreen(
                onBackToMenu = { navController.popBackStack() }
            )
        }

        // 8) Einstellungen
        composable(Routes.Settings.route) {
            SettingsScreen(
                onBackToMenu = { navController.popBackStack() }
            )
        }
    }
}
