/*
 * Carries the version and download URL parsed from an XML document rooted at update, ignoring any
 * elements it does not declare.
 */
package br.cdn.tv.br.stbnative.update

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "update", strict = false)
data class Update @JvmOverloads constructor(@param:Element(name = "version", required = false) @field:Element(name = "version", required = false) val version: Int? = null,
                  @param:Element(name = "url") @field:Element(name = "url") val url: String? = null)
