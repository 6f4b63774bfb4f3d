package com.tellato.desktop.data

import com.tellato.desktop.data.model.HFBillableJob
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to SharedStore.isBilled; a receiver that is not a SharedStore throws
 * ClassCastException.
 */
internal class BillableSplitForInvoiceFirst(receiver: Any?): FunctionReferenceImpl(1, receiver, SharedStore::class.java, "isBilled", "isBilled(Lcom/tellato/desktop/data/model/HFBillableJob;)Z", 0), Function1<HFBillableJob, Boolean> {
    override fun invoke(p0: HFBillableJob): Boolean = (receiver as SharedStore).isBilled(p0)
}
