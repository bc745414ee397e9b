package app.time;

import com.okta.devices.api.time.DeviceClock;

import io.jsonwebtoken.Clock;

import java.util.Date;

/**
 * An implementation of {@link DeviceClock} that delegates to the {@link System} class's clock.
 */
public final class SystemClock implements DeviceClock, Clock {

    /**
     * The constructor is private, so this is the only instance.
     */
    public static final SystemClock INSTANCE = new SystemClock();

    /**
     * Static and assigned only here, so every read goes to System.currentTimeMillis.
     */
    private static DeviceClock delegate = SystemClock::systemTimeMillis;
    private SystemClock() {}

    private static final long systemTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public long currentTimeMillis() {
        return delegate.currentTimeMillis();
    }

    /**
     * Get a Date instance representing the current, real or simulated, time in terms of the system
     * clock that is used to determine when clock-sensitive security or cryptographic operations
     * (such as JWT expiration or signing operations) should occur.
     *
     * Provided to satisfy JJWT's {@link io.jsonwebtoken.Clock} interface.
     *
     * @return a Date representing the current (or simulated) time of the system clock.
     */
    @Override
    public Date now() {
        // Reads the same source as currentTimeMillis, so JWT checks and device code see one clock.
        return new Date(this.currentTimeMillis());
    }
}
