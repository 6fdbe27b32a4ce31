package kd.bos.db.blinking;

/**
 * Used when blinking is off: the interface's defaults report every table as not synced and not latest, so the slave
 * is never taken as up to date.
 */
public class BlinkingAWaitNone implements BlinkingAWait {
}
