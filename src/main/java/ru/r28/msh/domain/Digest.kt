package ru.r28.msh.domain

data class Digest(val title: String, val lines: List<String>)
