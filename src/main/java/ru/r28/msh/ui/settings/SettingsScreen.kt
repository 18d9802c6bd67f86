/*
 * Renders the settings screen for reminders, the daily digest, new-order alerts, permission
 * status, a Xiaomi warning and test actions. SettingsScreen gathers live values from the
 * container: reminder preferences as lifecycle-aware state and three permission probes. It also
 * wires every action to the settings store, notifier, scheduler and OrdersPollWorker.
 * SettingsContent holds no state besides its scroll position; it draws whatever values and
 * callbacks it receives. Preference edits travel upward as transform lambdas passed to onPrefs,
 * and each one changes a single field through copy. Permission statuses are re-queried only when
 * the refresh counter changes, which happens on each ON_RESUME and after the inline notification
 * request returns.
 */
package ru.r28.msh.ui.settings

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.net.toUri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import ru.r28.msh.AppContainer
import ru.r28.msh.data.Session
import ru.r28.msh.reminders.OrdersPollWorker
import ru.r28.msh.reminders.ReminderPrefs
import ru.r28.msh.reminders.ReminderSettings
import ru.r28.msh.ui.components.ButtonTone
import ru.r28.msh.ui.components.IconSquare
import ru.r28.msh.ui.components.Kicker
import ru.r28.msh.ui.components.MshButton
import ru.r28.msh.ui.components.MshCard
import ru.r28.msh.ui.components.MshChip
import ru.r28.msh.ui.components.MshSwitch
import ru.r28.msh.ui.components.Ph
import ru.r28.msh.ui.components.RowDivider
import ru.r28.msh.ui.components.Tag
import ru.r28.msh.ui.components.WarnCard
import ru.r28.msh.ui.theme.bg
import ru.r28.msh.ui.theme.statusBad
import ru.r28.msh.ui.theme.statusBadBg
import ru.r28.msh.ui.theme.statusOk
import ru.r28.msh.ui.theme.statusOkBg
import ru.r28.msh.ui.theme.statusWarn
import ru.r28.msh.ui.theme.statusWarnBg
import ru.r28.msh.ui.theme.textSecondary
import ru.r28.msh.ui.theme.textTertiary

/**
 * Настройки: напоминания, сводка и новые заявки, статус разрешений,
 * блок для Xiaomi, проверка напоминаний и версия.
 */
@Composable
fun SettingsScreen(
    container: AppContainer,
    session: Session,
    onBack: () -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED, so preference changes made elsewhere
    // are picked up when the screen becomes visible again.
    val prefs by container.settings.state.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Статусы разрешений пересчитываем при каждом возврате на экран (runtime-запрос может
    // произойти в системном диалоге или в настройках) и после инлайн-запроса ниже.
    var refresh by remember { mutableIntStateOf(0) }
    // The screen cannot observe permission changes made in system dialogs or settings pages
    // directly, so it bumps the counter on each resume. That invalidates the three
    // remember(refresh) caches below.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { refresh++ }
    // Keyed on refresh, this value survives ordinary recompositions and is re-read only when the
    // counter changes. For example, returning from system settings moves refresh from 0 to 1, and
    // canPost, canExact and unrestricted are all queried again.
    val canPost = remember(refresh) { container.notifier.canPost() }
    val canExact = remember(refresh) { container.scheduler.canScheduleExact() }
    // Delegates to the PowerManager helper at the bottom of the file, which falls back to true
    // when no PowerManager is returned.
    val unrestricted = remember(refresh) { isIgnoringBatteryOptimizations(context) }

    // The result callback ignores the granted flag and only bumps refresh, so canPost is re-read
    // from the notifier rather than trusted from the dialog result.
    val notificationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { refresh++ }

    // The version label is a literal passed in here. The test reminder is scheduled with the
    // argument 10, which matches the "10 секунд" wording in the test card, so keep the two in
    // step.
    SettingsContent(
        prefs = prefs,
        canPost = canPost,
        canExact = canExact,
        unrestricted = unrestricted,
        siteName = session.meta.name,
        staffName = session.staff.name,
        version = "1.2",
        onPrefs = container.settings::update,
        onAllowNotifications = {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Below
                // that there is nothing to request, so the else branch opens the app details page
                // instead.
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                openAppSettings(context)
            }
        },
        onAllowExact = {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // ACTION_REQUEST_SCHEDULE_EXACT_ALARM exists from API 31 (S). The package URI
                // points the system page at this app rather than at a list of apps.
                context.startActivity(
                    Intent(
                        Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        "package:${context.packageName}".toUri(),
                    ),
                )
            } else {
                // Before API 31 there is no dedicated exact-alarm page, so the same app details
                // fallback is used.
                openAppSettings(context)
            }
        },
        onTestNotification = { container.notifier.showTest() },
        onTestReminder = { container.scheduler.scheduleTest(10) },
        onPollNow = { OrdersPollWorker.runNow(context) },
        onAppSettings = { openAppSettings(context) },
        onBack = onBack,
    )
}

/**
 * Every value and callback comes in as a parameter, so the caller fully controls this UI. onPrefs
 * receives a function from the current ReminderPrefs to the new one.
 */
@Composable
fun SettingsContent(
    prefs: ReminderPrefs,
    canPost: Boolean,
    canExact: Boolean,
    unrestricted: Boolean,
    siteName: String,
    staffName: String,
    version: String,
    onPrefs: ((ReminderPrefs) -> ReminderPrefs) -> Unit,
    onAllowNotifications: () -> Unit,
    onAllowExact: () -> Unit,
    onTestNotification: () -> Unit,
    onTestReminder: () -> Unit,
    onPollNow: () -> Unit,
    onAppSettings: () -> Unit,
    onBack: () -> Unit,
) {
    // Status bar padding is applied to the outer column, so the header row stays fixed while only
    // the inner column scrolls.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bg)
            .statusBarsPadding(),
    ) {
        // Заголовок
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, top = 8.dp, end = 16.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconSquare(Ph.arrowLeft, "Назад", onClick = onBack, iconSize = 22.dp)
            Text("Настройки", style = MaterialTheme.typography.headlineMedium, fontSize = 25.sp)
        }

        // verticalScroll comes before navigationBarsPadding, so the navigation bar inset and the
        // 24 dp bottom padding are part of the scrolled content. This lets the last item scroll
        // clear of the bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(11.dp),
        ) {
            // блок «Напоминания»
            SettingsCard {
                // Toggling rewrites only remindersEnabled. leadMinutes is left untouched.
                SwitchRow(
                    title = "Напоминать о записи",
                    caption = "Уведомление перед началом",
                    checked = prefs.remindersEnabled,
                    onChange = { v -> onPrefs { it.copy(remindersEnabled = v) } },
                )
                // The lead-time chips appear only while reminders are enabled. Turning reminders
                // off hides the chips, but the chosen leadMinutes stays in prefs and is shown
                // again when reminders are re-enabled.
                if (prefs.remindersEnabled) {
                    RowDivider()
                    Column {
                        Text(
                            "Когда напомнить", color = textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(bottom = 8.dp),
                        )
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(7.dp),
                            verticalArrangement = Arrangement.spacedBy(7.dp),
                        ) {
                            // A chip is selected when its value equals prefs.leadMinutes. If the
                            // stored value is not in LEAD_OPTIONS, no chip appears selected until
                            // the user taps one.
                            ReminderSettings.LEAD_OPTIONS.forEach { minutes ->
                                MshChip(
                                    label = leadChipLabel(minutes),
                                    selected = prefs.leadMinutes == minutes,
                                    onClick = { onPrefs { it.copy(leadMinutes = minutes) } },
                                    height = 40.dp,
                                    horizontalPadding = 12.dp,
                                    fontSize = 13.sp,
                                )
                            }
                        }
                    }
                }
            }

            // блок «Заявки и сводка»
            SettingsCard {
                // This switch only flips digestEnabled. The 08:00 in the caption is static text
                // and is not read from prefs.
                SwitchRow(
                    title = "Сводка на день",
                    caption = "Каждое утро в 08:00",
                    checked = prefs.digestEnabled,
                    onChange = { v -> onPrefs { it.copy(digestEnabled = v) } },
                )
                RowDivider()
                // Only newOrderAlerts is changed here. The 15-minute interval in the caption is
                // descriptive text, not a value this screen controls.
                SwitchRow(
                    title = "Новые заявки",
                    caption = "Проверка примерно раз в 15 минут; ещё — подтверждения, отмены и переносы по ссылке из письма",
                    checked = prefs.newOrderAlerts,
                    onChange = { v -> onPrefs { it.copy(newOrderAlerts = v) } },
                )
            }

            // блок «Разрешения»
            SettingsCard(gap = 11.dp) {
                Kicker("Разрешения")
                // A missing notification permission is shown as NEEDED, with the warning tag, and
                // tapping the row runs onAllowNotifications.
                PermissionRow(
                    icon = Ph.bell,
                    title = "Уведомления",
                    access = if (canPost) Access.OK else Access.NEEDED,
                    onFix = onAllowNotifications,
                )
                PermissionRow(
                    icon = Ph.alarm,
                    title = "Точные будильники",
                    access = if (canExact) Access.OK else Access.NEEDED,
                    onFix = onAllowExact,
                )
                // Background work uses LIMITED, with the bad-status colours, instead of NEEDED.
                // Its fix only opens the app details page rather than requesting an exemption.
                PermissionRow(
                    icon = Ph.batteryCharging,
                    title = "Работа в фоне",
                    access = if (unrestricted) Access.OK else Access.LIMITED,
                    onFix = onAppSettings,
                )
                // Both buttons carry weight 1f, so they split the row width equally regardless of
                // label length.
                Row(
                    modifier = Modifier.padding(top = 3.dp),
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Calls the notifier's test directly, so this checks that notifications can be
                    // shown now. It does not involve the alarm path.
                    MshButton(
                        "Проверить", onClick = onTestNotification, modifier = Modifier.weight(1f),
                        height = 48.dp, fontSize = 14.sp,
                    )
                    MshButton(
                        "Открыть настройки", onClick = onAppSettings,
                        modifier = Modifier.weight(1f), tone = ButtonTone.Secondary,
                        height = 48.dp, fontSize = 14.sp,
                    )
                }
            }

            // блок «Xiaomi»
            WarnCard(title = "Xiaomi", icon = Ph.deviceMobileFill) {
                Text(
                    "MIUI может выгружать приложение. Включите автозапуск и снимите ограничение батареи, иначе напоминания не придут: Настройки → Приложения → My Site Helper → «Автозапуск», «Экономия заряда» → «Нет ограничений».",
                    style = MaterialTheme.typography.bodyMedium, fontSize = 14.sp,
                    color = statusWarn, modifier = Modifier.padding(top = 7.dp),
                )
                // This goes to the same app details page as "Открыть настройки". The autostart and
                // battery steps must be done by hand as the text describes.
                MshButton(
                    "Как включить", onClick = onAppSettings,
                    modifier = Modifier.padding(top = 11.dp),
                    tone = ButtonTone.Warn, height = 44.dp,
                    contentPadding = 13.dp, fontSize = 14.sp,
                )
            }

            // «Проверка напоминаний»
            SettingsCard(gap = 10.dp) {
                Kicker("Проверка напоминаний")
                Text(
                    "Будильник через 10 секунд: закройте приложение и подождите — уведомление должно прийти само.",
                    color = textSecondary, style = MaterialTheme.typography.bodySmall,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Goes through the scheduler rather than the notifier, so it exercises the
                    // alarm path that the card text asks the user to test with the app closed.
                    MshButton(
                        "Через 10 секунд", onClick = onTestReminder,
                        modifier = Modifier.weight(1f), tone = ButtonTone.Secondary,
                        height = 48.dp, fontSize = 14.sp,
                    )
                    // Hands off to OrdersPollWorker.runNow with the screen's context, checking for
                    // new orders without waiting for the periodic run.
                    MshButton(
                        "Заявки сейчас", onClick = onPollNow,
                        modifier = Modifier.weight(1f), tone = ButtonTone.Secondary,
                        height = 48.dp, fontSize = 14.sp,
                    )
                }
            }

            // The footer joins site name, staff name and version with middle dots. An empty name
            // still leaves its separator in place.
            Text(
                "$siteName · $staffName · версия $version",
                color = textTertiary, style = MaterialTheme.typography.bodySmall,
                fontSize = 12.sp, textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
            )
        }
    }
}

/**
 * Shared fallback for three actions. It opens this app's system details page from the given
 * context, using a package URI built from packageName.
 */
private fun openAppSettings(context: Context) {
    context.startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:${context.packageName}".toUri()),
    )
}

private fun isIgnoringBatteryOptimizations(context: Context): Boolean {
    // If the service lookup yields no PowerManager, the function returns true, so the background
    // row reads OK instead of LIMITED.
    val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return true
    return pm.isIgnoringBatteryOptimizations(context.packageName)
}

/**
 * Only 60, 120 and 1440 get word labels. Any other value uses the minute form, so 15 becomes "15
 * мин" and 90 becomes "90 мин" rather than hours.
 */
private fun leadChipLabel(minutes: Int): String = when {
    minutes == 60 -> "1 час"
    minutes == 120 -> "2 часа"
    minutes == 1440 -> "За день"
    else -> "$minutes мин"
}

/** Блок настроек в карточке с внутренними отступами 14 dp. */
@Composable
private fun SettingsCard(
    gap: Dp = 12.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Spacing between children comes from gap: 12 dp by default, 11 dp for the permissions card
    // and 10 dp for the test card.
    MshCard(contentPadding = PaddingValues(14.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(gap), content = content)
    }
}

/** Строка с заголовком, подписью и переключателем; нажатие по строке тоже переключает. */
@Composable
private fun SwitchRow(
    title: String,
    caption: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // The whole row passes !checked, while the switch passes its own new value. Both paths
    // therefore give onChange the same result, and the parent's onPrefs copy decides the stored
    // state.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onChange(!checked) },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            Text(
                caption, color = textSecondary, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        MshSwitch(checked = checked, onCheckedChange = onChange)
    }
}

/** Строка статуса разрешения с тегом; пока доступа нет, нажатие ведёт к исправлению. */
@Composable
private fun PermissionRow(
    icon: ImageVector,
    title: String,
    access: Access,
    onFix: () -> Unit,
) {
    // Rows with access OK are not clickable. NEEDED and LIMITED rows both lead to onFix.
    val clickable = access != Access.OK
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (clickable) Modifier.clickable(onClick = onFix) else Modifier)
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = textSecondary, modifier = Modifier.size(19.dp))
        Text(title, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        // This when covers every Access value, so adding a new value to Access needs its own tag
        // branch here.
        when (access) {
            Access.OK -> Tag("Разрешено", bg = statusOkBg, color = statusOk)
            Access.NEEDED -> Tag("Нужно включить", bg = statusWarnBg, color = statusWarn)
            Access.LIMITED -> Tag("Ограничено", bg = statusBadBg, color = statusBad)
        }
    }
}
