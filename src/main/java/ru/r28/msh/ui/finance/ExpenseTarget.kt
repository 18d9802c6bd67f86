package ru.r28.msh.ui.finance

import ru.r28.msh.data.Transaction

/**
 * Обёртка над редактируемой записью; [transaction] может быть null.
 */
data class ExpenseTarget(val transaction: Transaction?)
