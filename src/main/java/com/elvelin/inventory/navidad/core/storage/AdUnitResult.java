package com.elvelin.inventory.navidad.core.storage;

import android.os.SystemClock;

import com.elvelin.inventory.navidad.core.adapters.AdAdapter;

import java.math.BigDecimal;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A stored ad: its adapter, its price (eCPM) and its state. A show consumes it once, which tells
 * the yield optimizer that handed it over.
 */
public class AdUnitResult {
    private final AdAdapter adAdapter;
    private final BigDecimal price;
    private final Function0<Unit> onConsumed;
    private volatile AdUnitResultStates state = AdUnitResultStates.READY;
    private boolean consumed;
    private long consumedAtMillis;

    public AdUnitResult(AdAdapter adAdapter, BigDecimal price, Function0<Unit> onConsumed) {
        this.adAdapter = adAdapter;
        this.price = price;
        this.onConsumed = onConsumed;
    }

    public AdAdapter getAdAdapter() {
        return adAdapter;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public AdUnitResultStates getState() {
        return state;
    }

    public void setState(AdUnitResultStates state) {
        this.state = state;
    }

    /** When a show took the ad (elapsed realtime, ms); 0 while none did. */
    public synchronized long getConsumedAtMillis() {
        return consumedAtMillis;
    }

    /** A show takes the ad; the first call tells the yield optimizer. */
    public void consume() {
        synchronized (this) {
            if (consumed) return;
            consumed = true;
            consumedAtMillis = SystemClock.elapsedRealtime();
        }
        onConsumed.invoke();
    }

    @Override
    public String toString() {
        return "AdUnitResult(" + adAdapter.getAdProviderId() + ", price=" + price + ", state=" + state + ")";
    }
}
