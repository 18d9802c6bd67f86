// Stand-in for androidx.activity's SystemBarStyle and enableEdgeToEdge: the bars take the styles'
// scrim colours and the window draws behind them.
package androidx.activity

class SystemBarStyle private constructor(val scrim: Int) {
    companion object {
        fun dark(scrim: Int) = SystemBarStyle(scrim)
    }
}

@Suppress("DEPRECATION")
fun ComponentActivity.enableEdgeToEdge(statusBarStyle: SystemBarStyle, navigationBarStyle: SystemBarStyle) {
    window.setDecorFitsSystemWindows(false)
    window.statusBarColor = statusBarStyle.scrim
    window.navigationBarColor = navigationBarStyle.scrim
}
