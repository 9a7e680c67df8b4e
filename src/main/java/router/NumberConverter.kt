package router

object NumberConverter {
    // Dart's ints arrive as Integer or Long; a String of digits is parsed.
    fun toLong(value: Any?): Long {
        // Null becomes "null", and toLong then throws NumberFormatException, as any non-numeric
        // text does.
        return if (value is Number) value.toLong() else value.toString().toLong()
    }
}
