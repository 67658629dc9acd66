/*
 * Two signature modes, MONTEUR and KUNDE, whose ordinals follow this declaration order.
 */
package de.pelratix.hs.app.ui.screens

enum class UnterschriftModus {
    MONTEUR,
    KUNDE
}
