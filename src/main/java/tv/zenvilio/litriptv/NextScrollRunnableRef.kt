package tv.zenvilio.litriptv

import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Reference bound to one activity's nextScrollRunnable; reads and writes go straight through.
 */
internal class NextScrollRunnableRef(
    activity: IptvActivity
) : MutablePropertyReference0Impl(
    activity,
    IptvActivity::class.java,
    "nextScrollRunnable",
    "getNextScrollRunnable()Ljava/lang/Runnable;",
    0
) {
    override fun get(): Any? = (receiver as IptvActivity).nextScrollRunnable

    /**
     * Null is accepted; a non-Runnable value throws ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as IptvActivity).nextScrollRunnable = value as Runnable?
    }
}
