package br.cdn.tv.br.stbnative.channel;

import java.util.ArrayList;

/**
 * A list whose get wraps around: an index past the end starts again from the first element.
 */
class CircularList<E> extends ArrayList<E> {

    @Override
    public E get(int index) {
        // floorMod(-1, 4) is 3; an empty list throws ArithmeticException.
        return super.get(Math.floorMod(index, size()));
    }
}
