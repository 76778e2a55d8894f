/*
 * Accepts a value only when, after removing hyphens, exactly eight digits remain.
 */
package br.cdn.tv.br.stbnative.utils.validation

object CEPValidator {
    fun isValid(value: String): Boolean {
        val realCep = value.replace("-", "")
        if (realCep.length == 8 && realCep.matches("\\d+".toRegex())) {
            return true
        }
        return false
    }
}
