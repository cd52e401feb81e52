/*
 * The context a task runs in: a set of elements looked up by key, such as the job under
 * JobKey.key and the dispatcher under InterceptorKey.INSTANCE. Each element is a context holding
 * only itself; plus joins two contexts, the right one's elements winning.
 */
package unnamed

interface TaskContext {
    /** This context's elements by key. */
    fun elements(): Map<Any, TaskContext>

    fun find(key: Any): Any? = elements()[key]

    fun plus(other: TaskContext): TaskContext =
        if (other === EmptyContext.INSTANCE) this else CombinedContext(elements() + other.elements())
}

enum class EmptyContext : TaskContext {
    INSTANCE;

    override fun elements(): Map<Any, TaskContext> = emptyMap()

    override fun plus(other: TaskContext): TaskContext = other
}

class CombinedContext(private val map: Map<Any, TaskContext>) : TaskContext {
    override fun elements(): Map<Any, TaskContext> = map

    override fun toString(): String = map.values.toString()
}

enum class InterceptorKey { INSTANCE }

enum class JobKey { key }
