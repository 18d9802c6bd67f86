package ru.r28.msh.ui.components

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Визуальный разделитель тысяч для денежных полей: «1 234 567».
 *
 * Хранится и редактируется обычное значение, а разделитель добавляется только
 * для отображения. Для этого нужен мапинг offset'ов между сырой и
 * преобразованной строками через [OffsetMapping], чтобы курсор оставался
 * у своей цифры.
 */
object ThousandsTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        val sep = '\u202F' // узкий неразрывный пробел

        // Длина целой части: с точкой или без — дробная часть остаётся как есть.
        val dot = raw.indexOfFirst { it == ',' || it == '.' }
        // Only the integer part, up to the first comma or dot, is grouped. Without a separator the
        // whole string counts as integer.
        val ip = if (dot < 0) raw.length else dot

        // This has one more slot than there are characters, so a cursor placed after the last
        // character still maps. That slot is filled once the loop ends.
        val seps = IntArray(raw.length + 1) // сколько разделителей встало слева от каждой позиции
        val sepPos = arrayListOf<Int>()     // позиции транс. строки, где стоят пробелы
        val out = StringBuilder()
        // For example, "12345" has ip = 5, so a separator goes before index 2 and gives "12 345".
        // The raw offset 3 then maps to 4.
        for ((i, c) in raw.withIndex()) {
            // Разделитель — не перед первым символом, и там, где до конца целой части кратно трём символам.
            if (i in 1 until ip && (ip - i) % 3 == 0) {
                sepPos.add(out.length)
                out.append(sep)
            }
            seps[i] = sepPos.size
            out.append(c)
        }
        // The end-of-text cursor counts every separator.
        seps[raw.length] = sepPos.size

        val map = object : OffsetMapping {
            // В сыром offset + столько пробелов осталось левее — так разделитель
            // никогда не «переезжает», а курсор остаётся у своей цифры.
            override fun originalToTransformed(offset: Int): Int =
                offset + seps[offset.coerceIn(0, raw.length)]
            // Обратно: вычитаем только те пробелы, что стоят ДО курсора.
            override fun transformedToOriginal(offset: Int): Int =
                (offset - sepPos.count { it < offset }).coerceIn(0, raw.length)
        }
        // Only the displayed text changes; the edited value keeps no separators.
        return TransformedText(AnnotatedString(out.toString()), map)
    }
}
