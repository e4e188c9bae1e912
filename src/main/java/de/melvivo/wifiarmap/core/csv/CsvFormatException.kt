package de.melvivo.wifiarmap.core.csv

/** Broken structure in a CSV file that [CsvFormat.parse] cannot interpret. */
class CsvFormatException(
    message: String,
) : IllegalArgumentException(message)
