package com.example.choferpro

enum class B1Platform {
    DIDI,
    UBER;

    companion object {
        /**
         * A null or unknown stored name falls back to DIDI.
         */
        fun fromStored(value: String?): B1Platform {
            return entries.firstOrNull { it.name == value } ?: DIDI
        }
    }
}
