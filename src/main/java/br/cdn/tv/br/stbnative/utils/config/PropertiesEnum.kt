package br.cdn.tv.br.stbnative.utils.config

/**
 * Keys of the app's settings file (assets/config.properties).
 */
enum class PropertiesEnum {
    /**
     * Entry names are the exact keys looked up in config.properties; renaming one changes the key.
     */
    BASE_URL,
    SHOULD_AUTO_START,
    SHOULD_UPDATE_XML,
    NO_LOGOUT
}
