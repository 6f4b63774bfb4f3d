// Stand-in for the carrier-tracking Edge Function (/functions/v1/carrier-tracking): the carriers'
// tracking services can't be reached here, so each open tracker of the caller's org gets the status
// that its number's form and its dates give. The carrier is the one whose number form matches
// (UPS 1Z…, FedEx 12 or 15 digits, USPS 20-22 digits or XX123456789US, DHL 10 digits), and the
// parcel is due that carrier's transit days after the tracker was added: "label_created" on the
// first day, "in_transit" until the due day, "out_for_delivery" on it, "delivered" after it. A
// number in no carrier's form is an "exception". Answers {"live": true} when some open tracker
// could be followed (or there is none open), else false.
package stub.supabase

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.sql.Connection
import java.time.LocalDate

private val carriers = listOf(
    Regex("1Z[0-9A-Z]{16}") to 3L,
    Regex("\\d{12}|\\d{15}") to 2L,
    Regex("\\d{20,22}|[A-Z]{2}\\d{9}US") to 4L,
    Regex("\\d{10}") to 5L,
)

fun carrierTracking(userId: String?, body: JsonElement?, db: Connection): JsonElement {
    val open = db.rows(
        """select s.id, s.tracking_number, s.created_at::date from hf_shipments s
           join hf_user_profiles p on p.org_id = s.org_id
           where p.auth_user_id = ? and not s.is_archived and s.status <> 'delivered'""",
        userId,
    )
    var followed = 0
    for ((id, number, added) in open) {
        val transit = carriers.firstOrNull { it.first.matches(number!!.replace(" ", "").uppercase()) }?.second
        if (transit == null) {
            db.rows("update hf_shipments set status = 'exception', eta = null where id = ?", id)
            continue
        }
        followed++
        val eta = LocalDate.parse(added).plusDays(transit)
        val today = LocalDate.now()
        val status = when {
            today.isAfter(eta) -> "delivered"
            today == eta -> "out_for_delivery"
            today == LocalDate.parse(added) -> "label_created"
            else -> "in_transit"
        }
        db.rows("update hf_shipments set status = ?, eta = ?::date where id = ?", status, eta.toString(), id)
    }
    return buildJsonObject { put("live", open.isEmpty() || followed > 0) }
}
