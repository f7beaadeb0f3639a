package com.elvelin.inventory.navidad

/** The services the ad units and adapters share; each is added with the code that uses it. */
class AppServices
