/*
 * A duration as an amount plus a TimeUnit; minutes(5) gives Time(5, MINUTES).
 */
package ir.tapsell.utils.common

import java.util.concurrent.TimeUnit

class Time(val value: Long, val unit: TimeUnit)

fun minutes(value: Long) = Time(value, TimeUnit.MINUTES)
