/*
 * Key–value pair that displays only value through toString but compares and hashes both fields.
 * Two entries with the same value and different keys therefore look identical yet are unequal.
 */
package app.ui

class NamePair(val key: String, val value: String) {
    override fun toString(): String {
        return value
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NamePair) return false
        if (key != other.key) return false
        if (value != other.value) return false
        return true
    }

    override fun hashCode(): Int {
        var result = key.hashCode()
        result = 31 * result + value.hashCode()
        return result
    }
}
