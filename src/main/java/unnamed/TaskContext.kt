/*
 * The context a task runs in: a set of elements looked up by key, such as the job under
 * JobKey.key and the dispatcher under InterceptorKey.INSTANCE. Each element is a context holding
 * only itself; plus joins two contexts, the right one's elements winning. f7 is the lookup as
 * ExecutorDispatcher sees it.
 */
package unnamed

interface f7 {
    fun a(key: Any): Any?
}

interface TaskContext : f7 {
    /** This context's elements by key. */
    fun elements(): Map<Any, TaskContext>

    fun find(key: Any): Any? = elements()[key]

    fun plus(other: TaskContext): TaskContext =
        if (other === EmptyContext.INSTANCE) this else CombinedContext(elements() + other.elements())

    override fun a(key: Any): Any? = find(key)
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
