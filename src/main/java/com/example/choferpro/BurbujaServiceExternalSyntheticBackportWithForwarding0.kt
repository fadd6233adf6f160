/*
 * Declares an empty final class with no members or behavior.
 */
package com.example.choferpro

public final /* synthetic */ class BurbujaServiceExternalSyntheticBackportWithForwarding0
