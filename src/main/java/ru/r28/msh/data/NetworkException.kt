package ru.r28.msh.data

import java.io.IOException

/** Сайт недоступен: нет сети, неверный адрес или оборванное соединение. */
class NetworkException(cause: IOException) : Exception("Нет связи с сайтом", cause)
