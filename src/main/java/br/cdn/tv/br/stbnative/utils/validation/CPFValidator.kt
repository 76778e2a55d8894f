package br.cdn.tv.br.stbnative.utils.validation

import java.util.InputMismatchException

object CPFValidator {
    fun isValid(cpf: String): Boolean {
        val realCpf = cpf.replace("-", "").replace(".", "")
        // Sequences of one repeated digit pass the checksum arithmetic, so they are rejected
        // explicitly before it; the length check also guards the index reads below.
        if (realCpf == "00000000000" || realCpf == "11111111111" || realCpf == "22222222222" || realCpf == "33333333333" || realCpf == "44444444444" || realCpf == "55555555555" || realCpf == "66666666666" || realCpf == "77777777777" || realCpf == "88888888888" || realCpf == "99999999999" || realCpf.length != 11) return false
        try {
            var dig10: Char
            var dig11: Char
            var sm: Int
            var i: Int
            var num: Int
            var weight: Int
            sm = 0
            // The first check digit weights the first nine digits from 10 down to 2.
            weight = 10
            i = 0
            while (i < 9) {
                // converte o i-esimo caractere do CPF em um numero:
                // por exemplo, transforma o caractere '0' no inteiro 0
                // (48 eh a posicao de '0' na tabela ASCII)
                num = realCpf[i].code - 48
                sm += num * weight
                weight -= 1
                i++
            }
            // A remainder of 0 or 1 gives r of 11 or 10, and both map to check digit '0'; for
            // example sm = 295 gives 295 % 11 = 9, so r = 2.
            var r: Int = 11 - (sm % 11)
            dig10 = if (r == 10 || r == 11) '0' else (r + 48).toChar()
            // Calculo do 2o. Digito Verificador
            sm = 0
            // The second check digit covers ten digits, including the first check digit, with
            // weights 11 down to 2.
            weight = 11
            i = 0
            while (i < 10) {
                // Non-digit characters are not rejected here; they just produce out-of-range
                // values in the sum.
                num = realCpf[i].code - 48
                sm += num * weight
                weight -= 1
                i++
            }
            r = 11 - (sm % 11)
            dig11 = if (r == 10 || r == 11) '0' else (r + 48).toChar()

            // Verifica se os digitos calculados conferem com os digitos
            // informados.
            return if ((dig10 == realCpf[9]) && (dig11 == realCpf[10])) {
                true
            } else {
                false
            }
        } catch (erro: InputMismatchException) {
            return false
        }
    }
}
