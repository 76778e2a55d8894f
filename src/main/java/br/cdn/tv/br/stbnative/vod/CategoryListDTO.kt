/*
 * A concrete ArrayList of CategoryDTO with no added state. Each override here only delegates to
 * ArrayList, so the list behaves exactly like ArrayList<CategoryDTO>.
 */
package br.cdn.tv.br.stbnative.vod

import java.util.ArrayList

class CategoryListDTO: ArrayList<CategoryDTO>() {
    override fun indexOf(element: CategoryDTO): Int {
        return super.indexOf(element)
    }

    override fun lastIndexOf(element: CategoryDTO): Int {
        return super.lastIndexOf(element)
    }

    override fun remove(element: CategoryDTO): Boolean {
        return super.remove(element)
    }

    override fun removeAt(index: Int): CategoryDTO {
        return super.removeAt(index)
    }

    override val size: Int
        get() = super.size

    override fun contains(element: CategoryDTO): Boolean {
        return super.contains(element)
    }
}
