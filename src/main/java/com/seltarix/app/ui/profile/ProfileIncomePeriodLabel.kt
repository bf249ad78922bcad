/*
 * Lookup that returns an IncomePeriod's own label, used as ProfileIncomePeriodLabel[period].
 */
package com.seltarix.app.ui.profile

internal object ProfileIncomePeriodLabel {
    operator fun get(period: IncomePeriod): String = period.label
}
