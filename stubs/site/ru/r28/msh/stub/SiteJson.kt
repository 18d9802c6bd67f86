// Stand-in for the studio website's JSON API, used by tests and the start command:
// how the site writes its state on the wire (snake_case, as the app's data classes read it).
package ru.r28.msh.stub

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

fun errorJson(code: String, message: String) = buildJsonObject {
    putJsonObject("error") { put("code", code); put("message", message) }
}

fun staffJson(s: StaffAccount) = buildJsonObject { put("id", s.id); put("login", s.login); put("name", s.name) }

fun SiteState.orderJson(b: Booking) = buildJsonObject {
    val c = client(b.clientId)
    put("id", b.id)
    put("status", b.status)
    putJsonObject("client") { put("name", c.name); put("phone", c.phone); put("email", c.email) }
    putJsonArray("intervals") {
        b.intervals.forEach { addJsonObject { put("start", it.start.toString()); put("end", it.end.toString()) } }
    }
    putJsonArray("items") {
        b.items.forEach { addJsonObject { put("id", it.id); put("name", it.name); put("price", it.price) } }
    }
    put("total", b.total)
    val paid = b.paid
    if (paid == null) put("paid", JsonNull) else putJsonObject("paid") { put("amount", paid.amount); put("method", paid.method) }
    put("contact_method", b.contactMethod)
    put("comment", b.comment)
    put("extra", b.extra)
}

/** Client figures, all computed from the client's bookings. */
fun SiteState.clientSummaryJson(c: SiteClient) = buildJsonObject {
    val mine = bookingsOf(c)
    val done = mine.filter { it.status == DONE }.sortedBy { it.date }
    val total = done.sumOf { shownAmount(it) }
    val last = done.lastOrNull()?.date
    put("id", c.id)
    put("name", c.name)
    put("phone", c.phone)
    put("email", c.email)
    put("visits", done.size)
    put("canceled", mine.count { it.status == CANCELED })
    put("total", total)
    put("average_check", if (done.isEmpty()) 0.0 else round2(total / done.size))
    put("first_visit_on", done.firstOrNull()?.date?.toString())
    put("last_visit_on", last?.toString())
    put("days_since", last?.let { daysSince(it) })
    put("next_visit_on", upcoming(c).firstOrNull()?.date?.toString())
    putJsonArray("tags") { c.tags.forEach { add(it) } }
    put("has_notes", c.notes.isNotBlank())
    put("notes", c.notes)
    put("allergies", c.allergies)
}

private fun SiteState.upcoming(c: SiteClient) =
    bookingsOf(c).filter { (it.status == NEW || it.status == CONFIRMED) && it.date >= today() }
        .sortedBy { it.intervals.first().start }

/** The card: figures, visits (done and canceled, newest first) and the bookings ahead. */
fun SiteState.clientCardJson(c: SiteClient) = buildJsonObject {
    put("client", clientSummaryJson(c))
    putJsonArray("visits") {
        bookingsOf(c).filter { it.status == DONE || it.status == CANCELED }
            .sortedByDescending { it.intervals.first().start }
            .forEach { b ->
                addJsonObject {
                    put("visited_on", b.date.toString())
                    put("status", b.status)
                    put("items", b.items.joinToString(", ") { it.name })
                    put("amount", shownAmount(b))
                }
            }
    }
    putJsonArray("upcoming") { upcoming(c).forEach { add(orderJson(it)) } }
}

fun SiteState.txJson(t: Tx) = buildJsonObject {
    put("id", t.id)
    put("type", t.type)
    put("amount", t.amount)
    put("occurred_on", t.occurredOn.toString())
    put("category_id", t.categoryId)
    put("category", t.categoryId?.let { id -> categories.firstOrNull { it.id == id }?.name })
    put("note", t.note)
    put("order_id", t.orderId)
    put("recurring_id", t.recurringId)
}

fun categoryJson(c: Category) = buildJsonObject { put("id", c.id); put("name", c.name) }

fun SiteState.recurringJson(r: Recurring) = buildJsonObject {
    put("id", r.id)
    put("amount", r.amount)
    put("day_of_month", r.dayOfMonth)
    put("category_id", r.categoryId)
    put("category", r.categoryId?.let { id -> categories.firstOrNull { it.id == id }?.name })
    put("note", r.note)
    put("start_on", r.startOn.toString())
    put("active", r.active)
}

/**
 * Sums of the transactions in [from, to] by day, week (key: its Monday) or month (key: its first
 * day), keys clipped to [from]; expenses by category; figures of the bookings in range.
 * Rates are fractions 0..1.
 */
fun SiteState.financeSummaryJson(from: LocalDate, to: LocalDate, group: String): JsonObject {
    val keyOf: (LocalDate) -> LocalDate = when (group) {
        "day" -> { d -> d }
        "week" -> { d -> maxOf(d.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)), from) }
        "month" -> { d -> maxOf(d.withDayOfMonth(1), from) }
        else -> throw SiteError(422, "validation", "group: day, week или month.")
    }
    val days = generateSequence(from) { it.plusDays(1) }.takeWhile { it <= to }.toList()
    val txs = transactions.filter { it.occurredOn in from..to }
    fun sum(list: List<Tx>, type: String) = list.filter { it.type == type }.sumOf { it.amount }
    val income = sum(txs, INCOME)
    val expense = sum(txs, EXPENSE)

    val inRange = bookings.filter { it.date in from..to }
    val done = inRange.filter { it.status == DONE }
    val canceled = inRange.count { it.status == CANCELED }
    val live = inRange.filter { it.status != CANCELED }
    val doneSum = done.sumOf { shownAmount(it) }
    val slotsTotal = days.sumOf { workingSlots(it).size }
    val slotsBooked = live.sumOf { slotsOf(it) }

    return buildJsonObject {
        put("from", from.toString())
        put("to", to.toString())
        put("group", group)
        put("income", income)
        put("expense", expense)
        put("profit", income - expense)
        putJsonArray("buckets") {
            val byKey = txs.groupBy { keyOf(it.occurredOn) }
            days.map(keyOf).distinct().forEach { key ->
                val list = byKey[key].orEmpty()
                addJsonObject {
                    put("key", key.toString())
                    put("income", sum(list, INCOME))
                    put("expense", sum(list, EXPENSE))
                    put("profit", sum(list, INCOME) - sum(list, EXPENSE))
                }
            }
        }
        putJsonArray("categories") {
            txs.filter { it.type == EXPENSE }.groupBy { it.categoryId }
                .map { (id, list) -> id to list.sumOf { it.amount } }
                .sortedByDescending { it.second }
                .forEach { (id, amount) ->
                    addJsonObject {
                        put("id", id)
                        put("name", categories.firstOrNull { it.id == id }?.name ?: "Без категории")
                        put("amount", amount)
                    }
                }
        }
        putJsonObject("stats") {
            put("orders", inRange.size)
            put("done", done.size)
            put("canceled", canceled)
            put("clients", live.map { it.clientId }.distinct().size)
            put("average_check", if (done.isEmpty()) 0.0 else round2(doneSum / done.size))
            put("cancel_rate", if (inRange.isEmpty()) 0.0 else round2(canceled.toDouble() / inRange.size))
            put("slots_total", slotsTotal)
            put("slots_booked", slotsBooked)
            put("occupancy_rate", if (slotsTotal == 0) 0.0 else round2(slotsBooked.toDouble() / slotsTotal))
            putJsonArray("top_items") {
                done.flatMap { it.items }.groupBy { it.id }.values
                    .sortedWith(compareByDescending<List<CatalogEntry>> { it.size }.thenByDescending { l -> l.sumOf { it.price } })
                    .take(5)
                    .forEach { list ->
                        addJsonObject {
                            put("id", list[0].id)
                            put("name", list[0].name)
                            put("count", list.size)
                            put("amount", list.sumOf { it.price })
                        }
                    }
            }
        }
    }
}

private fun round2(x: Double) = (x * 100).roundToLong() / 100.0
