/*
 * Channels between a producer and its collector. A BufferChannel holds up to capacity values:
 * trySend fails when it is full or closed, and a receiver that finds it empty is called back at the
 * next send or at close. A DroppingChannel, when full, drops the oldest value or the new one.
 */
package unnamed

enum class OverflowPolicy { SUSPEND, DROP_OLDEST, DROP_LATEST }

object ChannelDefaults {
    const val CAPACITY = 64
}

open class BufferChannel(@JvmField val capacity: Int) {
    private val items = ArrayDeque<Any?>()
    private val receivers = ArrayList<Runnable>()
    private val closeActions = ArrayList<Runnable>()

    @Volatile
    private var closed = false

    @Volatile
    @JvmField
    var closeCause: Throwable? = null

    fun isClosed(): Boolean = closed

    fun trySend(value: Any?): Boolean {
        val woken: List<Runnable>
        synchronized(this) {
            if (closed) return false
            if (items.size < capacity) items.addLast(value) else if (!whenFull(items, value)) return false
            woken = receivers.toList()
            receivers.clear()
        }
        woken.forEach { it.run() }
        return true
    }

    /** Whether a value sent while full is taken, after making room or dropping it. */
    protected open fun whenFull(items: ArrayDeque<Any?>, value: Any?): Boolean = false

    /**
     * The next value; CLOSED when the channel is closed and empty; otherwise COROUTINE_SUSPENDED,
     * and receiver runs once at the next send or at close.
     */
    fun poll(receiver: Runnable): Any? = synchronized(this) {
        when {
            items.isNotEmpty() -> items.removeFirst()
            closed -> CLOSED
            else -> {
                receivers.add(receiver)
                SuspendState.COROUTINE_SUSPENDED
            }
        }
    }

    /** Runs action once the channel closes and answers true, or answers false when it is closed. */
    fun whenClosed(action: Runnable): Boolean = synchronized(this) {
        if (!closed) closeActions.add(action)
        !closed
    }

    fun close(cause: Throwable?) {
        val woken: List<Runnable>
        synchronized(this) {
            if (closed) return
            closed = true
            closeCause = cause
            woken = receivers + closeActions
            receivers.clear()
            closeActions.clear()
        }
        woken.forEach { it.run() }
    }

    companion object {
        @JvmField
        val CLOSED = Any()
    }
}

class DroppingChannel(capacity: Int, @JvmField val overflow: OverflowPolicy) : BufferChannel(capacity) {
    override fun whenFull(items: ArrayDeque<Any?>, value: Any?): Boolean {
        if (overflow == OverflowPolicy.DROP_OLDEST) {
            items.removeFirst()
            items.addLast(value)
        }
        return true
    }
}
