/*
 * Provides a branded top app bar for the main screens and a confirmation dialog for logging out.
 * The bar fills its slots from the given callbacks: a null back callback shows the logo instead of
 * a back arrow, and each action icon appears only when its callback is non-null. The unread count
 * decides whether the bell carries a badge. The dialog calls the caller's dismiss callback before
 * the logout callback, so the caller can hide it before logging out.
 */
package de.pelratix.hs.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.pelratix.hs.app.R
import de.pelratix.hs.app.ui.theme.brand

/**
 * Gemeinsame Top-Bar für alle Hauptscreens. Setzt das Branding um
 * (`brand`, Logo-Icon) und übernimmt Zurück-Navigation, optionale
 * Benachrichtigungs-Glocke (mit Badge für ungelesene Einträge) und
 * optionalen Aktualisieren-Button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HsAppBar(
    titel: String,
    untertitel: String? = null,
    onZurueck: (() -> Unit)? = null,
    refreshAktion: (() -> Unit)? = null,
    onBenachrichtigungen: (() -> Unit)? = null,
    /** null oder 0 = kein Badge; sonst Anzahl ungelesener Benachrichtigungen. */
    ungeleseneAnzahl: Long? = null,
) {
    // Title, subtitle and icons use fixed white rather than theme content colors, so their
    // contrast depends only on the brand container color.
    TopAppBar(
        colors = TopAppBarDefaults.topAppBarColors(containerColor = brand),
        navigationIcon = {
            if (onZurueck == null) {
                // Ohne Zurück-Navigation wird das Logo angezeigt.
                Image(
                    painter = painterResource(R.drawable.logo_icon),
                    contentDescription = "Hausservice-Desk",
                    modifier = Modifier
                        .padding(start = 12.dp, end = 4.dp)
                        .size(32.dp),
                )
            } else {
                // Inside this else branch onZurueck is smart-cast to non-null, because a parameter
                // cannot change, so it can be passed directly as the click handler.
                IconButton(onClick = onZurueck) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Zurück",
                        tint = Color.White,
                    )
                }
            }
        },
        title = {
            Column {
                Text(
                    text = titel,
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    fontSize = 18.sp,
                )
                // When untertitel is null the second line is left out entirely; otherwise it is
                // shown smaller and at 80% alpha beneath the bold title.
                untertitel?.let {
                    Text(
                        text = it,
                        color = Color.White.copy(alpha = 0.8f),
                        fontSize = 12.sp,
                    )
                }
            }
        },
        actions = {
            if (onBenachrichtigungen != null) {
                IconButton(onClick = onBenachrichtigungen) {
                    // Null is treated as zero. Because the badge needs a count above zero, null,
                    // zero and negative values all use the plain icon in the else branch.
                    val anzahl = ungeleseneAnzahl ?: 0L
                    if (anzahl > 0) {
                        BadgedBox(badge = {
                            Badge(containerColor = MaterialTheme.colorScheme.error, contentColor = Color.White) {
                                // The badge text is capped: a count of 7 shows "7", 99 shows "99",
                                // and 150 shows "99+".
                                Text(if (anzahl > 99) "99+" else anzahl.toString())
                            }
                        }) {
                            Icon(
                                Icons.Default.Notifications,
                                "Benachrichtigungen",
                                tint = Color.White,
                            )
                        }
                    } else {
                        // This is the same icon as in the badged branch, but without the BadgedBox
                        // wrapper, so no badge is drawn.
                        Icon(
                            Icons.Default.Notifications,
                            "Benachrichtigungen",
                            tint = Color.White,
                        )
                    }
                }
            }
            if (refreshAktion != null) {
                // Refresh comes after the bell, so when both callbacks are set it is the rightmost
                // action.
                IconButton(onClick = refreshAktion) {
                    Icon(Icons.Default.Refresh, "Aktualisieren", tint = Color.White)
                }
            }
        },
    )
}

@Composable
fun LogoutDialog(onDismiss: () -> Unit, onLogout: () -> Unit) {
    // Tapping outside the dialog or pressing back calls only onDismiss. Only the confirm button
    // also triggers onLogout, and it does so after onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = {
                onDismiss()
                onLogout()
            }) {
                Text("Abmelden")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Abbrechen")
            }
        },
        title = { Text("Abmelden") },
        text = { Text("Möchtest du dich wirklich abmelden?") },
    )
}
