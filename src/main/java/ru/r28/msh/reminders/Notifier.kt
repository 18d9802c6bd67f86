/*
 * Posts the app's system notifications: appointment reminders, the morning digest, order news
 * found by polling, and a test notification. Every kind is built by the private builder, which
 * sets the icon, the title, the expandable text and a tap action that opens MainActivity and
 * removes the notification. On Android 8 and later a notification is shown only on a channel that
 * exists, so createChannels has to have run before any show call. Callers can check canPost to
 * learn whether posting will be visible at all. Each notification is keyed by a tag plus an id,
 * and a later post with the same pair replaces the earlier one.
 */
package ru.r28.msh.reminders

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import ru.r28.msh.MainActivity
import ru.r28.msh.R
import ru.r28.msh.domain.ClientCanceled
import ru.r28.msh.domain.ClientConfirmed
import ru.r28.msh.domain.ClientRescheduled
import ru.r28.msh.domain.Digest
import ru.r28.msh.domain.NewOrderArrived
import ru.r28.msh.domain.OrderChange
import ru.r28.msh.ui.formatIntervals
import ru.r28.msh.ui.formatShortDay

/**
 * Уведомления приложения: напоминание о записи, утренняя сводка, новости из опроса сайта
 * и тестовое. Нажатие открывает приложение.
 */
class Notifier(private val context: Context) {

    /**
     * The one NotificationManager used for channels, permission checks and every notify call.
     */
    private val manager = context.getSystemService(NotificationManager::class.java)

    /** Каналы создаются при каждом старте: повторное создание ничего не меняет. */
    fun createChannels() {
        // Once a channel id exists, a later call with the same id cannot change its importance, so
        // changing the levels here only affects channels that are created fresh.
        manager.createNotificationChannels(
            listOf(
                NotificationChannel(CHANNEL_REMINDERS, "Напоминания о записях", NotificationManager.IMPORTANCE_HIGH),
                NotificationChannel(CHANNEL_DIGEST, "Утренняя сводка", NotificationManager.IMPORTANCE_DEFAULT),
                NotificationChannel(CHANNEL_ORDERS, "Новые записи и изменения", NotificationManager.IMPORTANCE_HIGH),
            ),
        )
    }

    /** Можно ли показывать уведомления: разрешение (Android 13+) дано и они не выключены. */
    fun canPost(): Boolean =
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) &&
            manager.areNotificationsEnabled()

    /** Напоминание о записи; с телефоном — кнопка «Позвонить». */
    fun showReminder(orderId: Int, title: String, text: String, phone: String) {
        val builder = builder(CHANNEL_REMINDERS, title, text)
        if (phone.isNotBlank()) {
            // Only digits and '+' are kept, so "+7 (900) 123-45-67" becomes "tel:+79001234567".
            // Spaces, brackets and dashes are removed before the dialer gets the number.
            val dial = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.filter { it.isDigit() || it == '+' }))
            // The request code orderId ties the dial intent to its order, so a repeat reminder for
            // the same order updates that PendingIntent rather than adding another. FLAG_IMMUTABLE
            // states the mutability that Android 12 and later require.
            val pending = PendingIntent.getActivity(context, orderId, dial, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            builder.addAction(
                Notification.Action.Builder(Icon.createWithResource(context, R.drawable.ic_notification), "Позвонить", pending).build(),
            )
        }
        // TAG_REMINDER with orderId means a second reminder for the same order replaces the first.
        // A TAG_ORDER notification with the same id stays separate.
        manager.notify(TAG_REMINDER, orderId, builder.build())
    }

    /** Утренняя сводка: строка на визит. */
    fun showDigest(digest: Digest) {
        // InboxStyle shows each digest line as its own row when the notification is expanded.
        val style = Notification.InboxStyle()
        digest.lines.forEach { style.addLine(it) }
        // The collapsed text is the lines joined with ", ", so ["10:00 A", "12:00 B"] becomes
        // "10:00 A, 12:00 B". setStyle replaces the BigTextStyle that builder set.
        val builder = builder(CHANNEL_DIGEST, digest.title, digest.lines.joinToString(", "))
            .setStyle(style)
        // The id is always 0, so each new digest replaces the previous one.
        manager.notify(TAG_DIGEST, 0, builder.build())
    }

    /** Проверочное уведомление из настроек. */
    fun showTest() {
        // The test uses the reminders channel, so it shows with reminder importance, under its own
        // tag and the fixed id 0.
        manager.notify(TAG_TEST, 0, builder(CHANNEL_REMINDERS, "Проверка уведомлений", "Так будут выглядеть уведомления").build())
    }

    /** Новость из опроса сайта — одно уведомление на запись (новость о ней заменяет прежнюю). */
    fun showChange(change: OrderChange) {
        val order = change.order
        // This when is an expression with no else branch, so a new kind of change must get a title
        // here before the code compiles.
        val what = when (change) {
            is NewOrderArrived -> "Новая запись"
            is ClientConfirmed -> "Клиент подтвердил запись"
            is ClientCanceled -> "Клиент отменил запись"
            is ClientRescheduled -> "Клиент перенёс запись"
        }
        // listOfNotNull drops a missing date, so an order whose first interval does not parse gets
        // only the intervals text, with no leading " · ".
        val text = listOfNotNull(order.date?.let(::formatShortDay), formatIntervals(order.intervals))
            .joinToString(" · ")
        // The order id under TAG_ORDER makes the latest news about an order replace older news
        // about the same order.
        manager.notify(TAG_ORDER, order.id, builder(CHANNEL_ORDERS, "$what: ${order.client.name}", text).build())
    }

    /**
     * BigTextStyle lets long text expand instead of being cut off. setAutoCancel removes the
     * notification once it is tapped.
     */
    private fun builder(channel: String, title: String, text: String): Notification.Builder =
        Notification.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(openApp())
            .setAutoCancel(true)

    /**
     * Request code 0 and the same intent give every notification one shared PendingIntent.
     * NEW_TASK with CLEAR_TOP brings an existing MainActivity forward and closes any activities
     * above it.
     */
    private fun openApp(): PendingIntent =
        PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * Channel ids are what the system stores, so renaming one creates a new channel in settings
     * and leaves the old one there.
     */
    private companion object {
        const val CHANNEL_REMINDERS = "reminders"
        const val CHANNEL_DIGEST = "digest"
        const val CHANNEL_ORDERS = "orders"

        /** Теги разводят id: напоминание и новость об одной записи не заменяют друг друга. */
        const val TAG_REMINDER = "reminder"
        const val TAG_DIGEST = "digest"
        const val TAG_TEST = "test"
        const val TAG_ORDER = "order"
    }
}
