package ru.r28.msh.data

/**
 * Список настроенных сайтов.
 *
 * Сайт выбирается по логину: логин совпадает с id сайта
 * или начинается с «id.».
 */
object Sites {
    // Адрес API — из системного свойства msh.site.<id> (прогоны и тесты), иначе записанный;
    // читается при каждом обращении.
    private fun all() = listOf(
        SiteEntry(
            "demosalon",
            "DemoSalon (депиляция)",
            System.getProperty("msh.site.demosalon", "https://demosalon.example/api/v1/"),
        ),
    )

    fun getAll(): List<SiteEntry> = all()

    fun byId(id: String): SiteEntry? = all().firstOrNull { it.id == id }

    /**
     * Находит сайт по логину: логин равен id сайта или начинается с «id.».
     * Регистр не важен, пробелы по краям убираются. Если сайт не найден — null.
     */
    fun forLogin(login: String): SiteEntry? {
        // Normalising here lets "  DemoSalon.Anna " match "demosalon".
        val normalized = normalizeLogin(login)
        // The "id." prefix keeps a site id from matching a longer id that merely starts with it;
        // the first match in list order wins.
        return all().firstOrNull { normalized == it.id || normalized.startsWith("${it.id}.") }
    }

    /** Логин к сравнению с id сайта: обрезан по краям и в нижнем регистре. */
    fun normalizeLogin(login: String): String = login.trim().lowercase()
}
