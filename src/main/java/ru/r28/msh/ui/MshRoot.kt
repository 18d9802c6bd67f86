/*
 * Picks the top-level screen: a one-time welcome screen first, then the login screen while the
 * repository session is null, otherwise the main scaffold with an orders view model. The session
 * is collected from the repository's flow, so logging in or out recomposes this function and
 * switches branches without explicit navigation.
 */
package ru.r28.msh.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ru.r28.msh.AppContainer
import ru.r28.msh.ui.login.LoginScreen
import ru.r28.msh.ui.login.LoginViewModel
import ru.r28.msh.ui.orders.OrdersViewModel

/** Корень UI. Сначала экран приветствия (если нужен); без сессии — логин, с сессией — оболочка приложения. */
@Composable
fun MshRoot(container: AppContainer) {
    val session by container.repository.session.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The initial lambda runs only when no saved value exists, so welcomeNeeded is not re-read
    // after recreation; the flag clears only through the continue callback.
    var welcome by rememberSaveable { mutableStateOf(welcomeNeeded(context)) }

    if (welcome) {
        WelcomeScreen(onContinue = {
            markWelcomeShown(context)
            welcome = false
        })
        // Returning early means no login or orders view model is created while the welcome screen
        // is showing.
        return
    }

    // Copying the delegated state into a local value lets the null check smart-cast it for the
    // else branch.
    val current = session
    if (current == null) {
        val vm: LoginViewModel = viewModel(
            factory = viewModelFactory { initializer { LoginViewModel(container.repository) } },
        )
        val state by vm.state.collectAsStateWithLifecycle()
        LoginScreen(
            state = state,
            onLogin = vm::onLogin,
            onPassword = vm::onPassword,
            onSubmit = vm::submit,
        )
    } else {
        // Ключ по сайту и сотруднику: при смене пользователя создаётся новая VM.
        val vm: OrdersViewModel = viewModel(
            key = "orders-${current.site.id}-${current.staff.id}",
            factory = viewModelFactory { initializer { OrdersViewModel(container.repository) } },
        )
        MainScaffold(container, current, vm)
    }
}
