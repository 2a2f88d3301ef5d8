package tv.zenvilio.litriptv

import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Reference bound to one activity's nowScrollRunnable; reads and writes go straight through.
 */
internal class NowScrollRunnableRef(
    activity: IptvActivity
) : MutablePropertyReference0Impl(
    activity,
    IptvActivity::class.java,
    "nowScrollRunnable",
    "getNowScrollRunnable()Ljava/lang/Runnable;",
    0
) {
    override fun get(): Any? = (receiver as IptvActivity).nowScrollRunnable

    /**
     * Null is accepted; a non-Runnable value throws ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as IptvActivity).nowScrollRunnable = value as Runnable?
    }
}
