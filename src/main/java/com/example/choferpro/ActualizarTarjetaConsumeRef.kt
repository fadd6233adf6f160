/*
 * Wraps PublicationCoordinator.consume as a one-argument function object bound to the given
 * coordinator, usable wherever a (PublicationCommit) -> Any? is expected.
 */
package com.example.choferpro

import kotlin.jvm.internal.FunctionReferenceImpl

private class ActualizarTarjetaConsumeRef(coordinator: Any) :
    FunctionReferenceImpl(
        1,
        coordinator,
        PublicationCoordinator::class.java,
        "consume",
        "consume(Lcom/example/choferpro/PublicationCommit;)Z",
        0
    ),
    (PublicationCommit) -> Any? {

    override fun invoke(p1: PublicationCommit): Boolean {
        // The receiver is the constructor's coordinator; casting fails if it is anything else.
        return (receiver as PublicationCoordinator).consume(p1)
    }
}
