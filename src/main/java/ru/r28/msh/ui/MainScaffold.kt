/*
 * Hosts the signed-in main screen. It picks one of three views: settings, the open client card, or
 * the tabbed scaffold with an order details sheet on top. Orders, finance and clients each have
 * their own view model, and each is observed as lifecycle-aware state. Messages from all three
 * flow into one snackbar host, and one shared refresh action reloads all three. Helper composables
 * restart order refreshing on each resume and request the notification permission once.
 */
package ru.r28.msh.ui

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.time.ZoneId
import kotlinx.coroutines.delay
import ru.r28.msh.AppContainer
import ru.r28.msh.data.Session
import ru.r28.msh.ui.clients.ClientCardScreen
import ru.r28.msh.ui.clients.ClientsScreen
import ru.r28.msh.ui.clients.ClientsViewModel
import ru.r28.msh.ui.finance.FinanceScreen
import ru.r28.msh.ui.finance.FinanceViewModel
import ru.r28.msh.ui.orders.OrderDetailsSheet
import ru.r28.msh.ui.orders.OrdersContent
import ru.r28.msh.ui.orders.OrdersViewModel
import ru.r28.msh.ui.schedule.ScheduleScreen
import ru.r28.msh.ui.settings.SettingsScreen
import ru.r28.msh.ui.today.TodayScreen

/**
 * Pause between order refreshes while resumed: 60_000 ms, so a refresh runs about once a minute.
 */
private const val VISIBLE_REFRESH_MS = 60_000L

/**
 * Main screen of the app with the tabs TODAY, SCHEDULE, ORDERS, CLIENTS and FINANCE.
 *
 * Settings and the client card open as full screens. Orders are refreshed
 * periodically while the screen is resumed.
 */
@Composable
fun MainScaffold(
  container: AppContainer,
  session: Session,
  vm: OrdersViewModel
) {
  // rememberSaveable keeps the selected tab and the settings flag when the activity is recreated.
  var tab by rememberSaveable { mutableStateOf(MainTab.TODAY) }
  var showSettings by rememberSaveable { mutableStateOf(false) }
  val state by vm.state.collectAsStateWithLifecycle()

  // The key holds the site and staff ids, so each site and staff pair gets its own instance, built
  // with that session's timezone. ZoneId.of throws if the timezone string is not a valid zone id.
  val financeVm: FinanceViewModel = viewModel(
    key = "finance-${session.site.id}-${session.staff.id}",
    factory = viewModelFactory {
      initializer { FinanceViewModel(container.repository, ZoneId.of(session.meta.timezone)) }
    }
  )
  val financeState by financeVm.state.collectAsStateWithLifecycle()
  // Keyed the same way as finance, so each site and staff pair gets its own clients instance.
  val clientsVm: ClientsViewModel = viewModel(
    key = "clients-${session.site.id}-${session.staff.id}",
    factory = viewModelFactory { initializer { ClientsViewModel(container.repository) } }
  )
  val clientsState by clientsVm.state.collectAsStateWithLifecycle()

  // On Android 13+ ask for the notification permission only once.
  AskNotificationPermissionOnce(container)

  // Called before the early returns below, so the refresh loop stays in composition while settings
  // or a client card is shown.
  RefreshWhileVisible(vm)

  // Settings is a full screen; clients card is also a full screen.
  if (showSettings) {
    // Back closes settings instead of passing to the next back handler.
    BackHandler { showSettings = false }
    SettingsScreen(
      container = container,
      session = session,
      onBack = { showSettings = false }
    )
    // Returning here skips the snackbar effects, the scaffold and the order sheet while settings
    // is open.
    return
  }
  // Checked only when settings is closed, so settings takes precedence over an open card.
  clientsState.card?.let { card ->
    BackHandler { clientsVm.closeCard() }
    ClientCardScreen(
      card = card,
      meta = session.meta,
      loading = clientsState.cardLoading,
      busy = clientsState.busy,
      onBack = clientsVm::closeCard,
      onSave = clientsVm::save
    )
    return
  }

  // One host is shared by all three message sources.
  val snackbar = remember { SnackbarHostState() }
  // showSnackbar suspends until the snackbar is dismissed, so messageShown runs only after that.
  // If the message changes first, the effect restarts and this call is cancelled.
  LaunchedEffect(state.message) {
    state.message?.let {
      snackbar.showSnackbar(it)
      vm.messageShown()
    }
  }
  LaunchedEffect(financeState.message) {
    financeState.message?.let {
      snackbar.showSnackbar(it)
      financeVm.messageShown()
    }
  }
  LaunchedEffect(clientsState.message) {
    clientsState.message?.let {
      snackbar.showSnackbar(it)
      clientsVm.messageShown()
    }
  }

  // Reloads all three sources whatever tab is selected. The top bar and pull-to-refresh both use
  // it.
  fun refreshAll() {
    vm.refresh()
    financeVm.reload()
    clientsVm.reload()
  }

  Scaffold(
    topBar = {
      MshTopBar(
        tab = tab,
        siteName = session.meta.name,
        staffName = session.staff.name,
        onRefresh = ::refreshAll,
        onOpenSettings = { showSettings = true },
        onLogout = vm::logout
      )
    },
    bottomBar = {
      MshBottomBar(selected = tab, onSelect = { tab = it })
    },
    snackbarHost = { SnackbarHost(snackbar) },
    containerColor = MaterialTheme.colorScheme.background
  ) { padding ->
    Column(
      Modifier
        .fillMaxSize()
        .padding(padding),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      // Offline banner with the time of the shown data when there is an error.
      if (state.error != null) {
        // The fetch time is formatted in the device's zone, not the site timezone from the
        // session.
        val cacheTs = state.fetchedAtMillis?.let { formatUpdatedAt(it, ZoneId.systemDefault()) }
        // With no fetch time only the error text is shown. Otherwise a sentence with the formatted
        // time is appended.
        val msg = state.error + (cacheTs?.let { " Показаны данные на $it." } ?: "")
        OfflineBanner(msg)
      }

      // Orders loading always shows the spinner. Finance or clients loading shows it only while
      // that tab is selected.
      val isRefreshing =
        state.loading ||
          (tab == MainTab.FINANCE && financeState.loading) ||
          (tab == MainTab.CLIENTS && clientsState.loading)
      PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = ::refreshAll,
        modifier = Modifier.fillMaxSize()
      ) {
        when (tab) {
          MainTab.TODAY -> TodayScreen(
            session = session,
            orders = state.orders,
            onSelect = vm::select,
            onChangeStatus = { order, status -> vm.changeStatus(order, status, null, null) }
          )
          MainTab.SCHEDULE -> ScheduleScreen(
            session = session,
            orders = state.orders,
            onSelect = vm::select,
            onCreate = vm::createOrder
          )
          MainTab.ORDERS -> OrdersContent(
            session = session,
            state = state,
            onFilter = vm::setFilter,
            onSelect = vm::select
          )
          MainTab.CLIENTS -> ClientsScreen(session.meta, clientsState, clientsVm)
          MainTab.FINANCE -> FinanceScreen(session.meta, financeState, financeVm)
        }
      }
    }
  }

  // Composed after the Scaffold, so the sheet sits over whichever tab is showing whenever an order
  // is selected.
  state.selected?.let { order ->
    OrderDetailsSheet(
      order = order,
      meta = session.meta,
      busy = state.busy,
      onDismiss = vm::dismissDetails,
      onChangeStatus = vm::changeStatus
    )
  }
}

@Composable
private fun RefreshWhileVisible(vm: OrdersViewModel) {
  val lifecycleOwner = LocalLifecycleOwner.current
  // repeatOnLifecycle cancels the block when the lifecycle drops below RESUMED and starts it again
  // on the next resume.
  LaunchedEffect(lifecycleOwner) {
    lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
      // Refresh on resume, then periodically while resumed.
      while (true) {
        // Refreshing before the delay makes every resume refresh at once, then once per interval.
        vm.refresh()
        delay(VISIBLE_REFRESH_MS)
      }
    }
  }
}

@Composable
private fun AskNotificationPermissionOnce(container: AppContainer) {
  val ctx = LocalContext.current
  // The result is ignored. The prefs flag alone decides whether to ask again.
  val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { /* granted or not */ }
  // Runs once each time this enters composition. The prefs flag carries the "asked" state across
  // launches.
  LaunchedEffect(Unit) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !container.notifier.canPost()) {
      val prefs = ctx.getSharedPreferences("msh_ui", Context.MODE_PRIVATE)
      if (!prefs.getBoolean("notification_permission_asked", false)) {
        // The flag is set before launching, so a dismissed or denied dialog is not shown again.
        prefs.edit().putBoolean("notification_permission_asked", true).apply()
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
      }
    }
  }
}
