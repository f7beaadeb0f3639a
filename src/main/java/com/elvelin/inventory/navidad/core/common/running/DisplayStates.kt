package com.elvelin.inventory.navidad.core.common.running

/** Where an ad container stands: asked to show, showing, hidden, or paused. */
enum class ContainerDisplayStates { SHOW, DISPLAYING, HIDE, PAUSE }

/** Keeps the display state of one ad container. */
interface DisplayStateController {
    /** Asks for [state] and returns the state the container is in now. */
    fun setAndGet(state: ContainerDisplayStates): ContainerDisplayStates
}

/** A show makes the container display, unless it is paused: then the show waits. */
class DisplayStateControllerImpl : DisplayStateController {
    private var state = ContainerDisplayStates.HIDE

    @Synchronized
    override fun setAndGet(state: ContainerDisplayStates): ContainerDisplayStates {
        this.state = when (state) {
            ContainerDisplayStates.SHOW, ContainerDisplayStates.DISPLAYING ->
                if (this.state == ContainerDisplayStates.PAUSE) ContainerDisplayStates.PAUSE else ContainerDisplayStates.DISPLAYING
            else -> state
        }
        return this.state
    }
}
