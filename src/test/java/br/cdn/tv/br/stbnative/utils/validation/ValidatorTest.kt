/*
 * Checks CPFValidator and CEPValidator at their edges. A CPF must pass both check digits, with or
 * without punctuation, and repeated digits or a short number fail. A CEP needs eight digits with
 * an optional hyphen.
 */
package br.cdn.tv.br.stbnative.utils.validation

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ValidatorTest {
    @Test
    fun cpfChecksBothDigitsWithOrWithoutPunctuation() {
        assertTrue(CPFValidator.isValid("529.982.247-25"))
        assertTrue(CPFValidator.isValid("52998224725"))
        // Changing either check digit alone must fail, which shows that both digits are verified.
        assertFalse(CPFValidator.isValid("529.982.247-24"))
        assertFalse(CPFValidator.isValid("529.982.247-15"))
        assertFalse(CPFValidator.isValid("111.111.111-11"))
        assertFalse(CPFValidator.isValid("5299822472"))
    }

    @Test
    fun cepNeedsEightDigitsWithOptionalHyphen() {
        assertTrue(CEPValidator.isValid("01310-100"))
        assertTrue(CEPValidator.isValid("01310100"))
        assertFalse(CEPValidator.isValid("0131A-100"))
        assertFalse(CEPValidator.isValid("0131-100"))
    }
}
