// Stand-in for the studio website's JSON API, used by tests and the start command:
// the site's in-memory state, seeded from seed.json, and the rules the site applies to it.
package ru.r28.msh.stub

import java.time.Clock
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** An answer of the site with an error: {"error":{"code","message"}} under the HTTP [status]. */
class SiteError(val status: Int, val code: String, message: String) : Exception(message)

@Serializable class StaffAccount(val id: Int, val login: String, val name: String, val password: String)
@Serializable class Category(val id: Int, val name: String)
@Serializable class CatalogEntry(val id: String, val name: String, val price: Double)
@Serializable class WorkDay(val dow: Int, val start: String, val end: String)

@Serializable
class SiteClient(
    val id: Int,
    var name: String,
    val phone: String,
    var email: String = "",
    var notes: String = "",
    var allergies: String = "",
    var tags: List<String> = emptyList(),
)

data class Span(val start: LocalDateTime, val end: LocalDateTime)
data class Paid(val amount: Double, val method: String)

class Booking(
    val id: Int,
    val clientId: Int,
    var status: String,
    var intervals: List<Span>,
    val items: List<CatalogEntry>,
    val total: Double,
    val contactMethod: String?,
    val comment: String,
    val extra: JsonObject,
) {
    var paid: Paid? = null
    val date: LocalDate get() = intervals.first().start.toLocalDate()
}

class Tx(
    val id: Int,
    val type: String,
    var amount: Double,
    var occurredOn: LocalDate,
    var categoryId: Int?,
    var note: String,
    val orderId: Int? = null,
    val recurringId: Int? = null,
)

class Recurring(
    val id: Int,
    val amount: Double,
    val dayOfMonth: Int,
    val categoryId: Int?,
    val note: String,
    val startOn: LocalDate,
    var active: Boolean = true,
)

@Serializable
private class Seed(
    val site: JsonObject,
    val staff: List<StaffAccount>,
    val categories: List<Category>,
    val clients: List<SiteClient>,
    val bookings: List<SeedBooking>,
    val transactions: List<SeedTx> = emptyList(),
    val recurring: List<SeedRecurring> = emptyList(),
)

/** The part of the site meta the rules need; the rest is served as written in the seed. */
@Serializable
private class SiteCore(
    val timezone: String,
    @SerialName("slot_minutes") val slotMinutes: Int,
    val schedule: List<WorkDay>,
    val catalog: List<CatalogEntry>,
)

/** A booking of the seed: [day] counts from today in the site's timezone. */
@Serializable
private class SeedBooking(
    val client: Int,
    val day: Int,
    val start: String,
    val end: String,
    val items: List<String>,
    val status: String = NEW,
    /** Payment method of a done booking, paid in full. */
    val paid: String? = null,
    @SerialName("contact_method") val contactMethod: String? = null,
    val comment: String = "",
    val extra: JsonObject = JsonObject(emptyMap()),
)

@Serializable
private class SeedTx(
    val type: String,
    val amount: Double,
    val day: Int,
    @SerialName("category_id") val categoryId: Int? = null,
    val note: String = "",
)

/** [startMonths]: the first day of the month that many months from today's. */
@Serializable
private class SeedRecurring(
    val amount: Double,
    @SerialName("day_of_month") val dayOfMonth: Int,
    @SerialName("category_id") val categoryId: Int? = null,
    val note: String = "",
    @SerialName("start_months") val startMonths: Int = 0,
)

const val NEW = "new"
const val CONFIRMED = "confirmed"
const val DONE = "done"
const val CANCELED = "canceled"
const val INCOME = "income"
const val EXPENSE = "expense"

private val seedJson = Json { ignoreUnknownKeys = true }

class SiteState(seedText: String, private val clock: Clock) {
    private val seed = seedJson.decodeFromString<Seed>(seedText)
    private val core = seedJson.decodeFromJsonElement(SiteCore.serializer(), seed.site)
    /** The site meta as the API serves it. */
    val meta: JsonObject = seed.site
    val zone: ZoneId = ZoneId.of(core.timezone)
    private val step = core.slotMinutes.coerceAtLeast(1).toLong()

    val staff: List<StaffAccount> = seed.staff
    val tokens = mutableMapOf<String, StaffAccount>()
    val categories = seed.categories.toMutableList()
    val clients = seed.clients.toMutableList()
    val bookings = mutableListOf<Booking>()
    val transactions = mutableListOf<Tx>()
    val recurring = mutableListOf<Recurring>()
    /** Recurring expenses already written (id, day): a deleted one is not written again. */
    private val written = mutableSetOf<Pair<Int, LocalDate>>()
    private var seq = 100

    init {
        val today = today()
        for (b in seed.bookings) {
            val date = today.plusDays(b.day.toLong())
            val items = b.items.map(::catalogItem)
            val span = Span(date.atTime(LocalTime.parse(b.start)), date.atTime(LocalTime.parse(b.end)))
            val booking = Booking(newId(), b.client, b.status, listOf(span), items, items.sumOf { it.price },
                b.contactMethod, b.comment, b.extra)
            bookings += booking
            if (b.paid != null) pay(booking, booking.total, b.paid)
        }
        for (t in seed.transactions) {
            transactions += Tx(newId(), t.type, t.amount, today.plusDays(t.day.toLong()), t.categoryId, t.note)
        }
        for (r in seed.recurring) {
            val start = today.withDayOfMonth(1).plusMonths(r.startMonths.toLong())
            recurring += Recurring(newId(), r.amount, r.dayOfMonth, r.categoryId, r.note, start)
        }
        writeRecurring()
    }

    fun newId() = ++seq
    fun today(): LocalDate = LocalDate.now(clock.withZone(zone))
    fun serverTime(): String = OffsetDateTime.now(clock.withZone(zone)).truncatedTo(ChronoUnit.SECONDS).toString()

    // ── Staff and tokens ─────────────────────────────────────────────

    fun login(login: String, password: String): Pair<String, StaffAccount> {
        val account = staff.firstOrNull { it.login == login.trim().lowercase() && it.password == password }
            ?: throw SiteError(401, "invalid_credentials", "Неверный логин или пароль.")
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = account
        return token to account
    }

    fun staffFor(token: String?): StaffAccount =
        token?.let { tokens[it] } ?: throw SiteError(401, "unauthorized", "Сессия закончилась, войдите снова.")

    // ── Bookings ─────────────────────────────────────────────────────

    fun booking(id: Int) = bookings.firstOrNull { it.id == id }
        ?: throw SiteError(404, "not_found", "Запись не найдена.")

    fun client(id: Int) = clients.firstOrNull { it.id == id }
        ?: throw SiteError(404, "not_found", "Клиент не найден.")

    private fun catalogItem(id: String) = core.catalog.firstOrNull { it.id == id }
        ?: throw SiteError(422, "validation", "Нет такой услуги: $id.")

    /** Working slot starts of the day by the schedule (1 = Monday … 7 = Sunday). */
    fun workingSlots(date: LocalDate): List<LocalTime> {
        val day = core.schedule.firstOrNull { it.dow == date.dayOfWeek.value } ?: return emptyList()
        val end = LocalTime.parse(day.end)
        return generateSequence(LocalTime.parse(day.start)) { t -> t.plusMinutes(step).takeIf { it > t } }
            .takeWhile { it < end }.toList()
    }

    /** A new booking of the chosen slots, as the website's form makes it: status "new". */
    fun book(
        name: String, phone: String, email: String, date: LocalDate, times: List<String>,
        itemIds: List<String>, comment: String, totalPrice: Double?, contactMethod: String? = null,
    ): Booking {
        if (name.isBlank() || phone.isBlank()) throw SiteError(422, "validation", "Укажите имя и телефон клиента.")
        if (itemIds.isEmpty()) throw SiteError(422, "validation", "Выберите хотя бы одну услугу.")
        if (totalPrice != null && totalPrice < 0) throw SiteError(422, "validation", "Сумма не может быть меньше нуля.")
        val items = itemIds.map(::catalogItem)
        val spans = spansFor(date, times, exceptId = null)
        val client = clients.firstOrNull { phoneKey(it.phone) == phoneKey(phone) }
            ?: SiteClient(newId(), name.trim(), phone.trim()).also { clients += it }
        if (client.email.isBlank()) client.email = email.trim()
        val booking = Booking(newId(), client.id, NEW, spans, items, totalPrice ?: items.sumOf { it.price },
            contactMethod, comment.trim(), JsonObject(emptyMap()))
        bookings += booking
        return booking
    }

    /** The client moved the booking to other slots (the site keeps its status). */
    fun move(id: Int, date: LocalDate, times: List<String>): Booking {
        val booking = booking(id)
        booking.intervals = spansFor(date, times, exceptId = id)
        return booking
    }

    /** Slots checked against the schedule and other bookings; neighbouring slots make one interval. */
    private fun spansFor(date: LocalDate, times: List<String>, exceptId: Int?): List<Span> {
        val slots = times.map {
            runCatching { LocalTime.parse(it) }.getOrNull() ?: throw SiteError(422, "validation", "Неверное время: $it.")
        }.distinct().sorted()
        if (slots.isEmpty()) throw SiteError(422, "validation", "Выберите время.")
        val working = workingSlots(date)
        val spans = mutableListOf<Span>()
        for (t in slots) {
            if (t !in working) throw SiteError(422, "outside_schedule", "В $t студия не работает.")
            val start = date.atTime(t)
            val end = start.plusMinutes(step)
            val busy = bookings.any { b ->
                b.id != exceptId && b.status != CANCELED && b.intervals.any { it.start < end && start < it.end }
            }
            if (busy) throw SiteError(409, "slot_taken", "Время $t уже занято, выберите другое.")
            val last = spans.lastOrNull()
            if (last != null && last.end == start) spans[spans.lastIndex] = Span(last.start, end)
            else spans += Span(start, end)
        }
        return spans
    }

    /** Moves the booking on; answers the notification of a cancel ("sent" or "no_email"). */
    fun setStatus(id: Int, status: String, paidAmount: Double?, paymentMethod: String?): String? {
        val booking = booking(id)
        val allowed = when (status) {
            CONFIRMED -> booking.status == NEW
            DONE, CANCELED -> booking.status == NEW || booking.status == CONFIRMED
            else -> throw SiteError(422, "validation", "Неизвестный статус: $status.")
        }
        if (!allowed) throw SiteError(409, "status_conflict", "Запись уже ${statusName(booking.status)}.")
        if (paidAmount != null && paidAmount < 0) throw SiteError(422, "validation", "Сумма не может быть меньше нуля.")
        booking.status = status
        return when (status) {
            DONE -> { pay(booking, paidAmount ?: booking.total, paymentMethod ?: "cash"); null }
            CANCELED -> if (client(booking.clientId).email.isBlank()) "no_email" else "sent"
            else -> null
        }
    }

    private fun statusName(status: String) = when (status) {
        NEW -> "новая"
        CONFIRMED -> "подтверждена"
        DONE -> "выполнена"
        else -> "отменена"
    }

    /** Records the payment and its income transaction. */
    private fun pay(booking: Booking, amount: Double, method: String) {
        booking.paid = Paid(amount, method)
        val note = client(booking.clientId).name + ": " + booking.items.joinToString(", ") { it.name }
        transactions += Tx(newId(), INCOME, amount, booking.date, null, note, orderId = booking.id)
    }

    fun shownAmount(booking: Booking) = booking.paid?.amount ?: booking.total

    // ── Clients ──────────────────────────────────────────────────────

    fun findClients(query: String): List<SiteClient> {
        val needle = query.trim().lowercase()
        val digits = query.filter { it.isDigit() }
        return clients.filter {
            needle.isEmpty() || it.name.lowercase().contains(needle) ||
                (digits.isNotEmpty() && it.phone.filter { c -> c.isDigit() }.contains(digits))
        }.sortedBy { it.name }
    }

    fun bookingsOf(client: SiteClient) = bookings.filter { it.clientId == client.id }

    /** Phones match by their last ten digits (+7 914… and 8 914… are the same). */
    private fun phoneKey(phone: String) = phone.filter { it.isDigit() }.takeLast(10)

    fun daysSince(date: LocalDate) = ChronoUnit.DAYS.between(date, today()).toInt()

    // ── Money ────────────────────────────────────────────────────────

    fun category(id: Int?): Category? = id?.let { c ->
        categories.firstOrNull { it.id == c } ?: throw SiteError(422, "validation", "Нет такой категории.")
    }

    fun tx(id: Int) = transactions.firstOrNull { it.id == id }
        ?: throw SiteError(404, "not_found", "Операция не найдена.")

    fun checkAmount(amount: Double) {
        if (amount <= 0) throw SiteError(422, "validation", "Сумма должна быть больше нуля.")
    }

    fun addTransaction(type: String, amount: Double, date: LocalDate, categoryId: Int?, note: String): Tx {
        if (type != INCOME && type != EXPENSE) throw SiteError(422, "validation", "Тип операции: income или expense.")
        checkAmount(amount)
        category(categoryId)
        return Tx(newId(), type, amount, date, categoryId, note.trim()).also { transactions += it }
    }

    /** An income of a booking keeps the booking's payment in step with it. */
    fun updateTransaction(tx: Tx, amount: Double?, date: LocalDate?, categoryId: Int?, setCategory: Boolean, note: String?) {
        amount?.let { checkAmount(it); tx.amount = it }
        date?.let { tx.occurredOn = it }
        if (setCategory) { category(categoryId); tx.categoryId = categoryId }
        note?.let { tx.note = it.trim() }
        tx.orderId?.let { id -> bookings.firstOrNull { it.id == id }?.let { b -> b.paid = b.paid?.copy(amount = tx.amount) } }
    }

    fun deleteTransaction(id: Int) {
        val tx = tx(id)
        transactions.remove(tx)
        tx.orderId?.let { id -> bookings.firstOrNull { it.id == id }?.paid = null }
    }

    fun addCategory(name: String): Category {
        if (name.isBlank()) throw SiteError(422, "validation", "Введите название категории.")
        return categories.firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }
            ?: Category(newId(), name.trim()).also { categories += it }
    }

    fun addRecurring(amount: Double, dayOfMonth: Int, categoryId: Int?, note: String, startOn: LocalDate): Recurring {
        checkAmount(amount)
        if (dayOfMonth !in 1..31) throw SiteError(422, "validation", "День месяца — от 1 до 31.")
        category(categoryId)
        return Recurring(newId(), amount, dayOfMonth, categoryId, note.trim(), startOn)
            .also { recurring += it; writeRecurring() }
    }

    /** Deleting a recurring expense switches it off; the expenses already written stay. */
    fun disableRecurring(id: Int) {
        val r = recurring.firstOrNull { it.id == id } ?: throw SiteError(404, "not_found", "Регулярный расход не найден.")
        r.active = false
    }

    /** Writes each active recurring expense on its day of every month up to today. */
    fun writeRecurring() {
        val today = today()
        for (r in recurring.filter { it.active }) {
            var month = YearMonth.from(r.startOn)
            while (month <= YearMonth.from(today)) {
                val day = month.atDay(minOf(r.dayOfMonth, month.lengthOfMonth()))
                if (day >= r.startOn && day <= today && written.add(r.id to day)) {
                    transactions += Tx(newId(), EXPENSE, r.amount, day, r.categoryId, r.note, recurringId = r.id)
                }
                month = month.plusMonths(1)
            }
        }
    }

    /** Booked slots of a booking (its minutes in whole slots). */
    fun slotsOf(booking: Booking) = booking.intervals.sumOf { Duration.between(it.start, it.end).toMinutes() / step }.toInt()
}
