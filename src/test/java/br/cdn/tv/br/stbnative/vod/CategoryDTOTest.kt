/*
 * Parses the output of CategoryDTO.toJson back into a plain map with Jackson. The test therefore
 * checks the keys theme, title and vods and the order of the VODs, not one exact formatting of the
 * string.
 */
package br.cdn.tv.br.stbnative.vod

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import org.junit.Assert.assertEquals
import org.junit.Test

class CategoryDTOTest {
    @Test
    fun toJsonHoldsThemeTitleAndEveryVod() {
        val category = CategoryDTO("banner", "Destaques", listOf(
            VodDTO("matrix", "Matrix", "0", "8160"),
            VodDTO("up", "Up", "600", "5760")))

        val json: Map<String, Any> = jacksonObjectMapper().readValue(category.toJson())

        assertEquals("banner", json["theme"])
        assertEquals("Destaques", json["title"])
        assertEquals(listOf("matrix", "up"), (json["vods"] as List<*>).map { (it as Map<*, *>)["name"] })
    }
}
