/*
 * Sets up the single activity: it creates the notification channel, asks for the notification
 * permission on Android 13 and newer, tries to start the background service, and then builds all
 * dependencies by hand. One SessionManager is created and handed to every repository and to the
 * AuthViewModel factory, so session state read or written through any of them is the same. Each
 * repository is wrapped in its own ViewModel factory, and each ViewModel is fetched through a
 * ViewModelProvider scoped to this activity. Finally the Compose content passes every ViewModel
 * into HsNavGraph, which is the only place the UI gets them from.
 */
package de.pelratix.hs.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.compose.rememberNavController
import de.pelratix.hs.app.data.repository.AbwesenheitRepository
import de.pelratix.hs.app.data.repository.AuftragRepository
import de.pelratix.hs.app.data.repository.BenachrichtigungRepository
import de.pelratix.hs.app.data.repository.BenutzerRepository
import de.pelratix.hs.app.data.repository.DienstplanRepository
import de.pelratix.hs.app.data.repository.DokumentRepository
import de.pelratix.hs.app.data.repository.MontageberichtRepository
import de.pelratix.hs.app.data.repository.SessionManager
import de.pelratix.hs.app.data.repository.UpdateRepository
import de.pelratix.hs.app.data.repository.ZeiterfassungRepository
import de.pelratix.hs.app.notifications.BenachrichtigungsDienst
import de.pelratix.hs.app.notifications.BenachrichtigungsHelper
import de.pelratix.hs.app.ui.screens.HsNavGraph
import de.pelratix.hs.app.ui.theme.HsSoftwareTheme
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
import de.pelratix.hs.app.util.LokaleBilderStore

/**
 * Einziger Activity-Einstieg.
 *
 * Legt den Benachrichtigungskanal an, fordert bei Android 13+ die
 * Laufzeit-Berechtigung an, startet den Hintergrunddienst und baut die
 * Abhängigkeiten zentral (manuelle Dependency-Injection) auf: ein gemeinsamer
 * [SessionManager], die Repositories und je ViewModel eine eigene Factory.
 */
class MainActivity : ComponentActivity() {

    /**
     * Runs again after every configuration change such as rotation, so the whole setup below is
     * repeated each time the activity is recreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Benachrichtigungskanal anlegen und Berechtigung anfragen.
        BenachrichtigungsHelper.kanalAnlegen(this)
        // The permission request is asynchronous and this class does not override a result
        // callback, so the service start on the next step happens without waiting for the user's
        // answer.
        anfrageBenachrichtigungBerechtigung()

        // Hintergrunddienst starten, sofern möglich.
        BenachrichtigungsDienst.startenWennMoeglich(this)

        // Gemeinsamer Sitzungsspeicher + Repositories (App-Kontext, kein Leak).
        val sessionManager = SessionManager(applicationContext)
        // Every repository gets the same sessionManager instance; only UpdateRepository also
        // receives the application context, which outlives this activity.
        val auftragRepository = AuftragRepository(sessionManager)
        val zeiterfassungRepository = ZeiterfassungRepository(sessionManager)
        val abwesenheitRepository = AbwesenheitRepository(sessionManager)
        val updateRepository = UpdateRepository(applicationContext, sessionManager)
        val montageberichtRepository = MontageberichtRepository(sessionManager)
        val dokumentRepository = DokumentRepository(sessionManager)
        val dienstplanRepository = DienstplanRepository(sessionManager)
        val benachrichtigungRepository = BenachrichtigungRepository(sessionManager)
        val benutzerRepository = BenutzerRepository(sessionManager)

        // Factories bauen und ViewModels zentral anlegen. Das AuthViewModel erhält
        // zusätzlich den SessionManager und das Auftrags-Repository.
        val authViewModelFactory = AuthViewModel.Factory(applicationContext, sessionManager, auftragRepository)
        val auftragViewModelFactory = AuftragViewModel.Factory(auftragRepository)
        val zeiterfassungViewModelFactory = ZeiterfassungViewModel.Factory(zeiterfassungRepository)
        val abwesenheitViewModelFactory = AbwesenheitViewModel.Factory(abwesenheitRepository)
        val updateViewModelFactory = UpdateViewModel.Factory(updateRepository)
        val montageberichtViewModelFactory = MontageberichtViewModel.Factory(montageberichtRepository)
        // VorherBilderViewModel depends on no repository and no SessionManager, only on a
        // LokaleBilderStore bound to the application context.
        val vorherBilderViewModelFactory = VorherBilderViewModel.Factory(
            LokaleBilderStore(applicationContext),
        )
        val dokumentViewModelFactory = DokumentViewModel.Factory(dokumentRepository)
        val dienstplanViewModelFactory = DienstplanViewModel.Factory(dienstplanRepository)
        val benachrichtigungViewModelFactory = BenachrichtigungViewModel.Factory(benachrichtigungRepository)
        val benutzerViewModelFactory = BenutzerViewModel.Factory(benutzerRepository)
        // ViewModelProvider(this, ...) stores ViewModels in the activity's ViewModelStore, so
        // after a recreation it returns the existing instance and ignores the factory. The
        // repositories built on that later pass are then not used by those ViewModels, which keep
        // the ones from the first creation.
        val authViewModel = ViewModelProvider(this, authViewModelFactory)[AuthViewModel::class.java]
        val auftragViewModel = ViewModelProvider(this, auftragViewModelFactory)[AuftragViewModel::class.java]
        val zeiterfassungViewModel = ViewModelProvider(this, zeiterfassungViewModelFactory)[ZeiterfassungViewModel::class.java]
        val abwesenheitViewModel = ViewModelProvider(this, abwesenheitViewModelFactory)[AbwesenheitViewModel::class.java]
        val updateViewModel = ViewModelProvider(this, updateViewModelFactory)[UpdateViewModel::class.java]
        val montageberichtViewModel = ViewModelProvider(this, montageberichtViewModelFactory)[MontageberichtViewModel::class.java]
        val vorherBilderViewModel = ViewModelProvider(this, vorherBilderViewModelFactory)[VorherBilderViewModel::class.java]
        val dokumentViewModel = ViewModelProvider(this, dokumentViewModelFactory)[DokumentViewModel::class.java]
        val dienstplanViewModel = ViewModelProvider(this, dienstplanViewModelFactory)[DienstplanViewModel::class.java]
        val benachrichtigungViewModel = ViewModelProvider(this, benachrichtigungViewModelFactory)[BenachrichtigungViewModel::class.java]
        val benutzerViewModel = ViewModelProvider(this, benutzerViewModelFactory)[BenutzerViewModel::class.java]

        // Everything inside setContent is Compose UI; the ViewModel references are captured once
        // here and do not change across recompositions.
        setContent {
            // Immer helles Theme.
            HsSoftwareTheme(darkTheme = false) {
                // rememberNavController keeps the same controller across recompositions, so the
                // navigation back stack is not reset on each redraw.
                HsNavGraph(
                    navController = rememberNavController(),
                    authViewModel = authViewModel,
                    auftragViewModel = auftragViewModel,
                    zeiterfassungViewModel = zeiterfassungViewModel,
                    abwesenheitViewModel = abwesenheitViewModel,
                    dienstplanViewModel = dienstplanViewModel,
                    montageberichtViewModel = montageberichtViewModel,
                    vorherBilderViewModel = vorherBilderViewModel,
                    dokumentViewModel = dokumentViewModel,
                    updateViewModel = updateViewModel,
                    benachrichtigungViewModel = benachrichtigungViewModel,
                    benutzerViewModel = benutzerViewModel,
                )
            }
        }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so on older versions
     * this does nothing. It also asks only when the permission is not yet granted, so calling it
     * on every onCreate does not prompt again once the user has allowed it.
     */
    private fun anfrageBenachrichtigungBerechtigung() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val erteilt = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED
            if (!erteilt) {
                requestPermissions(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    ANFRAGE_BENACHRICHTIGUNG,
                )
            }
        }
    }

    companion object {
        /**
         * Request code passed with the permission request; it is what would identify this request
         * in a permission-result callback.
         */
        private const val ANFRAGE_BENACHRICHTIGUNG = 1001
    }
}
