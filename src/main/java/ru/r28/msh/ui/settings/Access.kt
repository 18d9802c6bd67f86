package ru.r28.msh.ui.settings

/** Состояние разрешения в настройках: есть, нужно включить, ограничено. */
enum class Access { OK, NEEDED, LIMITED }
