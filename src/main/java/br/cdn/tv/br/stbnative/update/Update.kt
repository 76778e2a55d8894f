package br.cdn.tv.br.stbnative.update

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "update", strict = false)
data class Update @JvmOverloads constructor(@Element(name = "version") val version: Int? = null,
                  @Element(name = "url") val url: String? = null)
