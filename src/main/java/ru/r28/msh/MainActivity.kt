/*
 * Hosts the Compose UI: enables edge-to-edge with transparent dark system bars, then renders
 * MshRoot in MSHTheme with the process-wide AppContainer.
 */
package ru.r28.msh

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import ru.r28.msh.ui.MshRoot
import ru.r28.msh.ui.theme.MSHTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge с прозрачными системными барами в тёмном стиле.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        // The cast throws unless the application object is MshApp; its container is built in
        // MshApp.onCreate, which runs before any activity is created.
        val container = (application as MshApp).container

        setContent {
            MSHTheme {
                MshRoot(container)
            }
        }
    }
}
