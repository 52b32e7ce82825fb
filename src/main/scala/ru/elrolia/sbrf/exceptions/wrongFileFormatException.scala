/*
 * Defines an IllegalArgumentException with a fixed Russian message: file format doesn't match the
 * selected type.
 */
package ru.elrolia.sbrf.exceptions

class wrongFileFormatException extends IllegalArgumentException ("формат файла не соответствует выбранному типу")
