/*
 * Priority levels for telemetry events, each with an integer wireValue; declaration order does not
 * follow value order.
 */
package com.example.choferpro

enum class TelemetryV2Priority(val wireValue: Int) {
    ROUTINE_HEALTH(10),
    SESSION(60),
    EVALUATION(30),
    TRAVEL(40),
    CRITICAL_DIAGNOSTIC(50)
}
