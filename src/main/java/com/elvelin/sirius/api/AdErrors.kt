package com.elvelin.sirius.api

/** Why a load failed. */
enum class LoadError { NO_FILL, TIMEOUT, NETWORK_ERROR, INVALID_REQUEST, NOT_INITIALIZED, INTERNAL_ERROR }

/** Why a show failed. */
enum class ShowError { NOT_LOADED, AD_EXPIRED, ALREADY_SHOWING, MISSING_VIEW_CONTAINER, INTERNAL_ERROR }
