/*
 * Shows a sheet title in headlineSmall, optionally preceded by an accent Tag set 8 dp above it.
 */
package ru.r28.msh.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.r28.msh.ui.theme.accent300
import ru.r28.msh.ui.theme.accent900

/** Заголовок листа; [chip] — необязательная плашка над ним. */
@Composable
fun SheetHeader(title: String, chip: String? = null) {
    Column {
        // Without a chip the column holds only the title, so no empty gap appears above it.
        if (chip != null) Tag(chip, bg = accent900, color = accent300, modifier = Modifier.padding(bottom = 8.dp))
        Text(title, style = MaterialTheme.typography.headlineSmall)
    }
}
