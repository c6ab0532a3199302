package com.beldelor.responder.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Engineering
import androidx.compose.material.icons.filled.Flood
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.HealthAndSafety
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.LocalPolice
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material.icons.filled.Traffic
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Maps backend alert type ids to a display name + icon + color.
 *
 *   1 Fire · 2 Police · 3 Ambulance · 4 Engineering · 6 Traffic · 7 Garbage
 *   9 CSWD · 10 Health · 11 Flood
 */
object AlertTypes {

    /**
     * Ids 5 and 8 have no entry here, so they fall through to "Other" like any id that is not
     * listed.
     */
    fun name(typeId: Int): String = when (typeId) {
        1 -> "Fire"
        2 -> "Police"
        3 -> "Ambulance"
        4 -> "Engineering"
        6 -> "Traffic"
        7 -> "Garbage"
        9 -> "CSWD"
        10 -> "Health"
        11 -> "Flood"
        else -> "Other"
    }

    /**
     * Keep these ids in step with name and color, so a badge's icon, tint and label all describe
     * the same type.
     */
    fun icon(typeId: Int): ImageVector = when (typeId) {
        1 -> Icons.Filled.LocalFireDepartment   // Fire
        2 -> Icons.Filled.LocalPolice           // Police
        3 -> Icons.Filled.LocalHospital         // Ambulance
        4 -> Icons.Filled.Engineering           // Engineering
        6 -> Icons.Filled.Traffic               // Traffic
        7 -> Icons.Filled.Delete                // Garbage
        9 -> Icons.Filled.Groups                // CSWD
        10 -> Icons.Filled.HealthAndSafety      // Health
        11 -> Icons.Filled.Flood                // Flood
        // Any unknown id.
        else -> Icons.Filled.ReportProblem
    }

    /**
     * Unlisted ids, including 5 and 8, get blue-grey. TypeBadge draws a white icon on every one of
     * these fills.
     */
    fun color(typeId: Int): Color = when (typeId) {
        1 -> Color(0xFFE65100)   // Fire — deep orange
        2 -> Color(0xFF1565C0)   // Police — deep blue
        3 -> Color(0xFFC62828)   // Ambulance — red
        4 -> Color(0xFF6D4C41)   // Engineering — brown
        6 -> Color(0xFFF9A825)   // Traffic — yellow
        7 -> Color(0xFF2E7D32)   // Garbage — green
        9 -> Color(0xFF6A1B9A)   // CSWD — purple
        10 -> Color(0xFFAD1457)   // Health — pink
        11 -> Color(0xFF0277BD)   // Flood — light blue
        else -> Color(0xFF546E7A) // Other — blue-grey
    }
}
