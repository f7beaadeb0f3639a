package com.elvelin.inventory.api.errors

/** Why a show failed. */
enum class ShowCode { NOT_READY, AD_EXPIRED, MISSING_VIEW_CONTAINER, SHOW_FAILED }
