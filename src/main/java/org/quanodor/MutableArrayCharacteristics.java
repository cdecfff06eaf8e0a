/*
 * Builds retain, add and remove of characteristic bits from a getter and a setter. The setter is
 * skipped when the argument changes nothing: -1 for retain, or 0 for add or remove. With bits 6,
 * removeCharacteristics(2) calls characteristics(4).
 */
package org.quanodor;

interface MutableArrayCharacteristics {
    int characteristics();

    int characteristics(int newCharacteristics);

    default int retainCharacteristics(int characteristics) {
        return characteristics == -1 ? characteristics() :
                characteristics(characteristics() & characteristics);
    }

    default int addCharacteristics(int characteristics) {
        return characteristics == 0 ? characteristics() :
                this.characteristics(characteristics() | characteristics);
    }

    default int removeCharacteristics(int characteristics) {
        return characteristics == 0 ? characteristics() :
                this.characteristics(characteristics() & ~characteristics);
    }
}
