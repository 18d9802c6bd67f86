package ru.r28.msh.ui.today

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.r28.msh.ui.components.Rubric

/**
 * Held as a lambda with LazyItemScope receiver so it can be passed directly as an item's content
 * in a lazy list.
 */
private val todayRubricItem: @Composable LazyItemScope.() -> Unit = {
    Rubric(label = "Записи на сегодня", modifier = Modifier.padding(top = 2.dp))
}
