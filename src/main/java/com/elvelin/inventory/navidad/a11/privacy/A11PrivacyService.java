package com.elvelin.inventory.navidad.a11.privacy;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.elvelin.sirius.api.UserConsent;
import kotlinx.coroutines.flow.StateFlow;

/**
 * The privacy settings the ad requests follow. Declared in Java so that Kotlin callers may read
 * isChildDirected both as a property and as a call.
 */
public interface A11PrivacyService {
    /** Null while the app has not said. */
    @Nullable
    Boolean isChildDirected();

    /** Null while the app has not said. */
    @NonNull
    StateFlow<Boolean> getDoNotSell();

    @NonNull
    StateFlow<UserConsent> getUserConsent();
}
