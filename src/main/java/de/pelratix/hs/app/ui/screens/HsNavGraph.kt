/*
 * Maps string routes to the app's screens and wires each screen's callbacks to navigation actions,
 * sharing one set of view models that the caller creates and passes in. Control starts at login or
 * home depending on the login state. Home and the order detail fan out to per-order sub-screens
 * whose routes carry the order id, and the report screens add a report id and a picture type.
 * Arguments are read back from the back stack entry, and a missing required argument leaves that
 * destination empty. Route strings built by the Screen helpers must match the patterns declared
 * here, or navigation to them fails.
 */
package de.pelratix.hs.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import de.pelratix.hs.app.ui.viewmodel.AbwesenheitViewModel
import de.pelratix.hs.app.ui.viewmodel.AuftragViewModel
import de.pelratix.hs.app.ui.viewmodel.AuthViewModel
import de.pelratix.hs.app.ui.viewmodel.BenachrichtigungViewModel
import de.pelratix.hs.app.ui.viewmodel.BenutzerViewModel
import de.pelratix.hs.app.ui.viewmodel.DienstplanViewModel
import de.pelratix.hs.app.ui.viewmodel.DokumentViewModel
import de.pelratix.hs.app.ui.viewmodel.MontageberichtViewModel
import de.pelratix.hs.app.ui.viewmodel.UpdateViewModel
import de.pelratix.hs.app.ui.viewmodel.VorherBilderViewModel
import de.pelratix.hs.app.ui.viewmodel.ZeiterfassungViewModel

/**
 * Every screen receives the same view model instances, so state loaded on one screen, such as
 * orders or the current user, is visible on the others without reloading. The default start
 * destination is computed from isLoggedIn when the graph is composed, so a stored session skips
 * the login screen.
 */
@Composable
fun HsNavGraph(
    navController: NavHostController,
    authViewModel: AuthViewModel,
    auftragViewModel: AuftragViewModel,
    zeiterfassungViewModel: ZeiterfassungViewModel,
    abwesenheitViewModel: AbwesenheitViewModel,
    dienstplanViewModel: DienstplanViewModel,
    montageberichtViewModel: MontageberichtViewModel,
    vorherBilderViewModel: VorherBilderViewModel,
    dokumentViewModel: DokumentViewModel,
    updateViewModel: UpdateViewModel,
    benachrichtigungViewModel: BenachrichtigungViewModel,
    benutzerViewModel: BenutzerViewModel,
    startDestination: String = if (authViewModel.isLoggedIn()) "home" else "login"
) {
    // Each composable entry below registers one route pattern, and every placeholder in braces
    // becomes a string argument of the matching back stack entry.
    NavHost(navController = navController, startDestination = startDestination) {

        composable("login") {
            // The reload calls run before the navigate call, so the shared view models are already
            // loading by the time the home screen reads them.
            LoginScreen(
                authViewModel = authViewModel,
                onLoginSuccess = {
                    // Daten nach dem Login neu laden
                    auftragViewModel.loadAuftraege(true)
                    dienstplanViewModel.ladeWoche()
                    benutzerViewModel.ladeMich(true)
                    benachrichtigungViewModel.ladeUngelesen()
                    navController.navigate("home") {
                        // Popping login itself (inclusive) means Back from home leaves the graph
                        // instead of returning to the login form.
                        popUpTo("login") { inclusive = true }
                    }
                }
            )
        }

        // Home is the hub: an order click opens its detail, an address opens the in-app navigation
        // screen, and logout returns to login.
        composable("home") {
            HomeScreen(
                auftragViewModel = auftragViewModel,
                authViewModel = authViewModel,
                zeiterfassungViewModel = zeiterfassungViewModel,
                abwesenheitViewModel = abwesenheitViewModel,
                dienstplanViewModel = dienstplanViewModel,
                updateViewModel = updateViewModel,
                benachrichtigungViewModel = benachrichtigungViewModel,
                benutzerViewModel = benutzerViewModel,
                aufAuftragKlick = { auftragId ->
                    navController.navigate(Screen.auftragDetail(auftragId))
                },
                aufInAppNavigation = { adresse ->
                    val kodiert = Uri.encode(adresse)
                    navController.navigate("navigation/$kodiert")
                },
                aufLogout = {
                    navController.navigate("login") {
                        // popUpTo(0) with inclusive drops the whole back stack before login is
                        // shown, so Back after logout cannot reach home or any order screen.
                        popUpTo(0) { inclusive = true }
                    }
                }
            )
        }

        // Detail route for a single order. Every sub-screen reached from here gets the same
        // auftragId, and report pictures opened from here always start with the type "NACHHER".
        composable(
            route = "auftrag_detail/{auftragId}",
            arguments = listOf(navArgument("auftragId") { type = NavType.StringType })
        ) { backStackEntry ->
            val auftragId = backStackEntry.arguments?.getString("auftragId") ?: return@composable
            // If the auftragId argument is absent, the block returns early and the destination
            // shows nothing rather than failing.
            AuftragDetailScreen(
                auftragId = auftragId,
                auftragViewModel = auftragViewModel,
                benutzerViewModel = benutzerViewModel,
                montageberichtViewModel = montageberichtViewModel,
                vorherBilderViewModel = vorherBilderViewModel,
                onBack = { navController.popBackStack() },
                onMontageberichte = {
                    navController.navigate(Screen.auftragMontageberichte(auftragId))
                },
                onDokumente = {
                    navController.navigate(Screen.auftragDokumente(auftragId))
                },
                onHistorie = {
                    navController.navigate(Screen.auftragHistorie(auftragId))
                },
                onMaterial = {
                    navController.navigate(Screen.auftragMaterial(auftragId))
                },
                onVorherBilder = {
                    navController.navigate(Screen.auftragVorherBilder(auftragId))
                },
                onBerichtAnlegen = {
                    navController.navigate(Screen.berichtAnlegen(auftragId))
                },
                onBerichtBilder = { berichtId ->
                    navController.navigate(Screen.berichtBilder(auftragId, berichtId, "NACHHER"))
                },
                onNavigation = { adresse ->
                    val kodiert = Uri.encode(adresse)
                    navController.navigate("navigation/$kodiert")
                }
            )
        }

        // Both callers encode the address with Uri.encode, and it is decoded here. Without
        // encoding, a slash in the address would split the path and no route would match. For
        // example, "Hauptstr. 5/7, Ulm" travels as "Hauptstr.%205%2F7%2C%20Ulm".
        composable(
            route = "navigation/{adresse}",
            arguments = listOf(navArgument("adresse") { type = NavType.StringType })
        ) { backStackEntry ->
            val adresse = backStackEntry.arguments?.getString("adresse")
                ?.let { Uri.decode(it) } ?: return@composable
            // An empty address is still shown, because only a missing argument returns early.
            NavigationScreen(
                adresse = adresse,
                onBack = { navController.popBackStack() }
            )
        }

        // Report list for one order. Creating a report, previewing one and opening its pictures
        // each keep the order id in the next route.
        composable(
            route = "auftrag_montageberichte/{auftragId}",
            arguments = listOf(navArgument("auftragId") { type = NavType.StringType })
        ) { backStackEntry ->
            val auftragId = backStackEntry.arguments?.getString("auftragId") ?: return@composable
            MontageberichtScreen(
                auftragId = auftragId,
                viewModel = montageberichtViewModel,
                benutzerViewModel = benutzerViewModel,
                onBack = { navController.popBackStack() },
                onBerichtAnlegen = {
                    navController.navigate(Screen.berichtAnlegen(auftragId))
                },
                onBerichtVorschau = { berichtId ->
                    navController.navigate(Screen.berichtVorschau(auftragId, berichtId))
                },
                onBerichtBilder = { berichtId ->
                    navController.navigate(Screen.berichtBilder(auftragId, berichtId, "NACHHER"))
                }
            )
        }

        composable(
            route = "auftrag_vorher_bilder/{auftragId}",
            arguments = listOf(navArgument("auftragId") { type = NavType.StringType })
        ) { backStackEntry ->
            val auftragId = backStackEntry.arguments?.getString("auftragId") ?: return@composable
            VorherBilderScreen(
                auftragId = auftragId,
                vorherBilderViewModel = vorherBilderViewModel,
                auftragViewModel = auftragViewModel,
                onBack = { navController.popBackStack() }
            )
        }

        composable(
            route = "bericht_vorschau/{auftragId}/{berichtId}",
            arguments = listOf(
                navArgument("auftragId") { type = NavType.StringType },
                navArgument("berichtId") { type = NavType.StringType }
            )
        ) { backStackEntry ->
            val auftragId = backStackEntry.arguments?.getString("auftragId") ?: return@composable
            // Both ids are required, so a missing berichtId returns early just like a missing
            // auftragId.
            val berichtId = backStackEntry.arguments?.getString("berichtId") ?: return@composable
            BerichtVorschauScreen(
                auftragId = auftragId,
                berichtId = berichtId,
                viewModel = montageberichtViewModel,
                onBack = { navController.popBackStack() }
            )
        }

        // The create form reaches the before-pictures screen as a normal push, so Back from there
        // returns to the form.
        composable(
            route = "bericht_anlegen/{auftragId}",
            arguments = listOf(navArgument("auftragId") { type = NavType.StringType })
        ) { backStackEntry ->
            val auftragId = backStackEntry.arguments?.getString("auftragId") ?: return@composable
            BerichtAnlegenScreen(
                auftragId = auftragId,
                viewModel = montageberichtViewModel,
                vorherBilderViewModel = vorherBilderViewModel,
                onBerichtBilder = { berichtId ->
                    navController.navigate(Screen.berichtBilder(auftragId, berichtId, "NACHHER")) {
                        // The create form is popped (inclusive) while the picture screen is
                        // pushed, so Back from the pictures returns to the screen that opened the
                        // form, not to the filled-in form. The string is the route pattern with
                        // its literal placeholder, matched against the destination's declared
                        // route rather than a concrete id.
                        popUpTo("bericht_anlegen/{auftragId}") { inclusive = true }
                    }
                },
                onBack = { navController.popBackStack() },
                onVorherBilder = {
                    navController.navigate(Screen.auftragVorherBilder(auftragId))
                }
            )
        }

        composable(
            route = "bericht_bilder/{auftragId}/{berichtId}/{typ}",
            arguments = listOf(
                navArgument("auftragId") { type = NavType.StringType },
                navArgument("berichtId") { type = NavType.StringType },
                navArgument("typ") { type = NavType.StringType }
            )
        ) { backStackEntry ->
            val auftragId = backStackEntry.arguments?.getString("auftragId") ?: return@composable
            val berichtId = backStackEntry.arguments?.getString("berichtId") ?: return@composable
            // typ falls back to "NACHHER" when absent. Every shown caller passes "NACHHER"
            // explicitly, and the value only sets the starting type handed to BerichtBilderScreen
            // as startTyp.
            val typ = backStackEntry.arguments?.getString("typ") ?: "NACHHER"
            BerichtBilderScreen(
                auftragId = auftragId,
                berichtId = berichtId,
                startTyp = typ,
                viewModel = montageberichtViewModel,
                onBack = { navController.popBackStack() }
            )
        }

        // Documents use their own view model, while the history and material routes below reuse
        // the shared order view model.
        composable(
            route = "auftrag_dokumente/{auftragId}",
            arguments = listOf(navArgument("auftragId") { type = NavType.StringType })
        ) { backStackEntry ->
            val auftragId = backStackEntry.arguments?.getString("auftragId") ?: return@composable
            DokumenteScreen(
                auftragId = auftragId,
                viewModel = dokumentViewModel,
                onBack = { navController.popBackStack() }
            )
        }

        // The status history is read through auftragViewModel with the order id from the route, so
        // it shares whatever order data that view model already holds.
        composable(
            route = "auftrag_historie/{auftragId}",
            arguments = listOf(navArgument("auftragId") { type = NavType.StringType })
        ) { backStackEntry ->
            val auftragId = backStackEntry.arguments?.getString("auftragId") ?: return@composable
            StatushistorieScreen(
                auftragId = auftragId,
                auftragViewModel = auftragViewModel,
                onBack = { navController.popBackStack() }
            )
        }

        composable(
            route = "auftrag_material/{auftragId}",
            arguments = listOf(navArgument("auftragId") { type = NavType.StringType })
        ) { backStackEntry ->
            val auftragId = backStackEntry.arguments?.getString("auftragId") ?: return@composable
            // Like every per-order screen here, the material screen only pops on Back and pushes
            // no further routes.
            MaterialScreen(
                auftragId = auftragId,
                auftragViewModel = auftragViewModel,
                onBack = { navController.popBackStack() }
            )
        }
    }
}
