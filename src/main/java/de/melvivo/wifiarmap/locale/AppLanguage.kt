package de.melvivo.wifiarmap.locale

/**
 * Supported UI languages. [tag] is the BCP-47 code handed to Android (null = follow the system
 * locale).
 */
enum class AppLanguage(val tag: String?) {
    /**
     * Constant names are persisted, so renaming one resets saved choices to SYSTEM.
     */
    SYSTEM(null),
    ENGLISH("en"),
    GERMAN("de"),
}
