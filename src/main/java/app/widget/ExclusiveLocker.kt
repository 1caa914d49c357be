package app.widget

import java.util.concurrent.Semaphore

/**
 * A lock that one task holds at a time; release() lets the next one in.
 */
class ExclusiveLocker : Semaphore(1)
