/*
 * Defines an exception type signalling an empty file as an illegal argument.
 */
package ru.elrolia.sbrf.exceptions

/**
 * Takes no arguments, so every instance carries the same fixed Russian message.
 */
class emptyFileException extends IllegalArgumentException("пустой файл")
