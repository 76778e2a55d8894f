package br.cdn.tv.br.stbnative.utils.config

import android.content.Context
import java.util.Properties

/**
 * Reads the app's settings from assets/config.properties; a missing key reads as "".
 */
class Config(context: Context) {
    private val properties = Properties().apply {
        // Read once on construction; a missing config.properties throws IOException from the
        // constructor.
        context.assets.open(FILE_NAME).use { load(it) }
    }

    operator fun get(key: PropertiesEnum): String = properties.getProperty(key.name, "")

    companion object {
        private const val FILE_NAME = "config.properties"
    }
}
