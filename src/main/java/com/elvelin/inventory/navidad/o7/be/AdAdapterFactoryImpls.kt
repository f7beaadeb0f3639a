package com.elvelin.inventory.navidad.o7.be

/** The implementation kinds a network's adapter factory offers. */
enum class AdAdapterFactoryImpls { DEFAULT, MEDIATION, TM, HB_RENDERER }
