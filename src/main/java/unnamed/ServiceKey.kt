/* Names a bindable service by package and class; equal by value, printed as "package/class". */
package unnamed

data class ServiceKey(@JvmField val packageName: String, @JvmField val className: String) {
    override fun toString() = "$packageName/$className"
}
