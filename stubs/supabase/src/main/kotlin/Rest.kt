// Stand-in for Supabase's PostgREST (/rest/v1): the subset that postgrest-kt 3.7.0 sends, run as SQL
// on the local PostgreSQL. Tables, columns and functions are looked up in the catalogue on every
// request (so new tables in schema.sql need no code), names go into SQL only as quoted identifiers
// after that check, and every value goes as a bind parameter.
package stub.supabase

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.postgresql.util.PSQLException
import java.sql.Connection

/** A piece of SQL text with the values bound to its `?` placeholders, in order. */
class Frag(val sql: String, val params: List<Any?> = emptyList()) {
    operator fun plus(o: Frag) = Frag(sql + o.sql, params + o.params)
}

fun q(identifier: String) = "\"" + identifier.replace("\"", "\"\"") + "\""

object Rest {
    private val reserved = setOf("select", "order", "limit", "offset", "on_conflict", "columns")
    private val compare = mapOf("eq" to "=", "neq" to "<>", "gt" to ">", "gte" to ">=", "lt" to "<", "lte" to "<=",
        "cs" to "@>", "cd" to "<@", "ov" to "&&", "match" to "~", "imatch" to "~*", "like" to "like", "ilike" to "ilike")

    fun error(status: Int, code: String, message: String, details: String? = null, hint: String? = null) =
        HttpError(status, buildJsonObject { put("code", code); put("message", message); put("details", details); put("hint", hint) })

    fun sqlError(e: PSQLException): Res {
        val m = e.serverErrorMessage
        val state = e.sqlState ?: "XX000"
        // PostgREST answers 42501 with 401 for an unauthenticated caller and 403 otherwise, and
        // sends states such as 42P01 or 42883 to 404. Here 42501 is always 403, and any state not
        // named below answers 400.
        val status = when {
            state == "23505" || state == "23503" -> 409
            state == "42501" -> 403
            state.startsWith("08") || state.startsWith("53") || state.startsWith("57") || state.startsWith("XX") -> 500
            else -> 400
        }
        return jsonRes(status, buildJsonObject {
            put("code", state); put("message", m?.message ?: e.message); put("details", m?.detail); put("hint", m?.hint)
        })
    }

    /** A table or view as the catalogue describes it: columns (name to type, in order) and primary key. */
    class Table(val schema: String, val name: String, val cols: Map<String, String>, val pk: List<String>) {
        val sql = "${q(schema)}.${q(name)}"
        fun col(c: String): String =
            if (c in cols) c else throw error(400, "42703", "column $name.$c does not exist")
        fun bodyCol(c: String): String =
            if (c in cols) c else throw error(400, "PGRST204", "Could not find the '$c' column of '$name' in the schema cache")
    }

    private fun table(c: Connection, schema: String, name: String): Table {
        val rows = c.rows(
            """select a.attname, format_type(a.atttypid, a.atttypmod),
                      exists(select 1 from pg_index i where i.indrelid = cl.oid and i.indisprimary and a.attnum = any(i.indkey))
               from pg_class cl join pg_namespace n on n.oid = cl.relnamespace join pg_attribute a on a.attrelid = cl.oid
               where n.nspname = ? and cl.relname = ? and cl.relkind in ('r', 'v', 'm', 'p', 'f')
                 and a.attnum > 0 and not a.attisdropped order by a.attnum""", schema, name,
        )
        if (rows.isEmpty()) throw error(404, "PGRST205", "Could not find the table '$schema.$name' in the schema cache")
        return Table(schema, name, rows.associate { it[0]!! to it[1]!! }, rows.filter { it[2] == "t" }.map { it[0]!! })
    }

    private fun schemaOf(req: Req): String {
        val s = (if (req.method in setOf("GET", "HEAD")) req.headers["Accept-Profile"] else req.headers["Content-Profile"]) ?: "public"
        // Only public is accepted here, whatever schemas a PostgREST setup is configured to
        // expose. A profile header naming any other schema gets 406.
        if (s != "public") throw error(406, "PGRST106", "The schema must be one of the following: public")
        return s
    }

    fun handle(req: Req): Res {
        val schema = schemaOf(req)
        if (req.path.size == 2 && req.path[0] == "rpc") return Db.tx(req.claims) { c -> rpc(c, req, schema, req.path[1]) }
        if (req.path.size != 1) throw error(404, "PGRST125", "Invalid path specified in request URL")
        return Db.tx(req.claims) { c ->
            val t = table(c, schema, req.path[0])
            // PUT, which PostgREST takes as a single-row upsert, falls to the 405 branch here.
            when (req.method) {
                "GET", "HEAD" -> select(c, req, t)
                "POST" -> insert(c, req, t)
                "PATCH" -> update(c, req, t)
                "DELETE" -> write(c, req, t, Frag("delete from ${t.sql} _t where ") + where(req, t) + Frag(" returning _t.*"), 200)
                else -> throw error(405, "PGRST117", "Unsupported HTTP method: ${req.method}")
            }
        }
    }

    // ---- filters ----

    /** Splits on commas that are outside parentheses and double quotes. */
    private fun splitTop(s: String): List<String> {
        val out = mutableListOf<String>()
        var depth = 0; var quoted = false; var i = 0; val cur = StringBuilder()
        while (i < s.length) {
            val ch = s[i]
            when {
                quoted && ch == '\\' && i + 1 < s.length -> { cur.append(ch).append(s[i + 1]); i++ }
                ch == '"' -> { quoted = !quoted; cur.append(ch) }
                !quoted && ch == '(' -> { depth++; cur.append(ch) }
                !quoted && ch == ')' -> { depth--; cur.append(ch) }
                !quoted && depth == 0 && ch == ',' -> { out.add(cur.toString()); cur.clear() }
                else -> cur.append(ch)
            }
            i++
        }
        if (cur.isNotEmpty() || out.isNotEmpty()) out.add(cur.toString())
        return out
    }

    /** A value as postgrest-kt escapes it inside lists and logic trees: optional quotes, backslash escapes. */
    private fun unquote(v: String): String {
        val s = if (v.length >= 2 && v.startsWith("\"") && v.endsWith("\"")) v.substring(1, v.length - 1) else v
        return s.replace(Regex("""\\(.)"""), "$1")
    }

    /** One `col=[not.]op.value` filter, as SQL over the table alias `_t`. */
    private fun cond(t: Table, column: String, expression: String, inLogic: Boolean): Frag {
        var e = expression
        val negate = e.startsWith("not.")
        if (negate) e = e.substring(4)
        if ('.' !in e) throw error(400, "PGRST100", "\"failed to parse filter ($expression)\"")
        val op = e.substringBefore('.')
        val raw = e.substringAfter('.')
        val v = if (inLogic && op != "in") unquote(raw) else raw
        val c = "_t." + q(t.col(column.trim()))
        val type = t.cols.getValue(column.trim())
        // PostgREST also accepts operators such as fts, plfts, phfts, wfts and isdistinct, the
        // range operators sl, sr, nxl, nxr and adj, and the any/all modifiers. Here all of these
        // reach the else branch and answer 400.
        val f = when (op) {
            "eq", "neq", "gt", "gte", "lt", "lte", "cs", "cd", "ov" -> Frag("$c ${compare[op]} cast(? as $type)", listOf(v))
            "like", "ilike" -> Frag("$c::text ${compare[op]} ?", listOf(v.replace('*', '%')))
            "match", "imatch" -> Frag("$c::text ${compare[op]} ?", listOf(v))
            "is" -> when (v.lowercase()) {
                "null" -> Frag("$c is null")
                "true" -> Frag("$c is true")
                "false" -> Frag("$c is false")
                "unknown" -> Frag("$c is unknown")
                else -> throw error(400, "PGRST100", "\"failed to parse filter (is.$v)\"")
            }
            "in" -> {
                if (!raw.startsWith("(") || !raw.endsWith(")")) throw error(400, "PGRST100", "\"failed to parse filter (in.$raw)\"")
                val items = splitTop(raw.substring(1, raw.length - 1)).map(::unquote)
                if (items.isEmpty()) Frag("false")
                else Frag("$c in (${items.joinToString { "cast(? as $type)" }})", items)
            }
            else -> throw error(400, "PGRST100", "\"failed to parse filter ($expression)\": unsupported operator $op")
        }
        return if (negate) Frag("not (${f.sql})", f.params) else f
    }

    /** An `or=(...)` / `and=(...)` logic tree, possibly nested. */
    private fun logic(t: Table, op: String, body: String, negate: Boolean): Frag {
        if (!body.startsWith("(") || !body.endsWith(")")) throw error(400, "PGRST100", "\"failed to parse logic tree ($body)\"")
        val parts = splitTop(body.substring(1, body.length - 1)).map { p ->
            val neg = p.startsWith("not.")
            val s = if (neg) p.substring(4) else p
            when {
                s.startsWith("or(") -> logic(t, "or", s.substring(2), neg)
                s.startsWith("and(") -> logic(t, "and", s.substring(3), neg)
                else -> cond(t, p.substringBefore('.'), p.substringAfter('.'), inLogic = true)
            }
        }
        if (parts.isEmpty()) return Frag("true")
        val joined = Frag("(" + parts.joinToString(if (op == "or") " or " else " and ") { it.sql } + ")", parts.flatMap { it.params })
        return if (negate) Frag("not ${joined.sql}", joined.params) else joined
    }

    private fun where(req: Req, t: Table): Frag {
        val parts = mutableListOf<Frag>()
        for ((key, values) in req.query.entries()) {
            if (key in reserved) continue
            for (v in values) parts += when (key) {
                "or", "and" -> logic(t, key, v, false)
                "not.or", "not.and" -> logic(t, key.substring(4), v, true)
                else -> cond(t, key, v, inLogic = false)
            }
        }
        if (parts.isEmpty()) return Frag("true")
        return Frag(parts.joinToString(" and ") { it.sql }, parts.flatMap { it.params })
    }

    // ---- select ----

    /** The `select=` column list over table alias [alias]; plain columns only. */
    private fun projection(req: Req, t: Table, alias: String): String {
        val sel = req.query["select"]?.trim().takeUnless { it.isNullOrEmpty() } ?: "*"
        return sel.split(",").map { it.trim() }.joinToString(", ") {
            when {
                it == "*" -> "$alias.*"
                it.contains('(') || it.contains(':') || it.contains("->") ->
                    throw error(400, "PGRST100", "The Supabase stand-in supports plain column lists in select= only ('$it')")
                else -> "$alias." + q(t.col(it.removeSurrounding("\"")))
            }
        }
    }

    private fun orderBy(req: Req, t: Table): String {
        val o = req.query["order"]?.takeIf { it.isNotBlank() } ?: return ""
        return " order by " + o.split(",").joinToString(", ") { item ->
            val parts = item.trim().split(".")
            val sb = StringBuilder("_t." + q(t.col(parts[0])))
            for (p in parts.drop(1)) sb.append(when (p) {
                "asc" -> " asc"; "desc" -> " desc"; "nullsfirst" -> " nulls first"; "nullslast" -> " nulls last"
                else -> throw error(400, "PGRST100", "\"failed to parse order ($item)\"")
            })
            sb.toString()
        }
    }

    private fun countWanted(req: Req) = req.prefer.any { it.startsWith("count=") }

    private fun contentRange(offset: Long, n: Int, total: Long?) =
        (if (n == 0) "*" else "$offset-${offset + n - 1}") + "/" + (total?.toString() ?: "*")

    /** The answer body: the JSON array, or its single element when the client asked for one object. */
    private fun body(req: Req, array: String, n: Int): String {
        if (req.headers["Accept"]?.contains("vnd.pgrst.object") != true) return array
        if (n != 1) throw error(406, "PGRST116", "JSON object requested, multiple (or no) rows returned",
            "The result contains $n rows")
        return Json.parseToJsonElement(array).jsonArray[0].toString()
    }

    private fun select(c: Connection, req: Req, t: Table): Res {
        val w = where(req, t)
        var limit = req.query["limit"]?.toLongOrNull()
        var offset = req.query["offset"]?.toLongOrNull() ?: 0L
        Regex("""(\d+)-(\d*)""").find(req.headers["Range"] ?: "")?.let { m ->
            offset = m.groupValues[1].toLong()
            m.groupValues[2].toLongOrNull()?.let { end -> limit = minOf(limit ?: Long.MAX_VALUE, end - offset + 1) }
        }
        var sql = Frag("select ${projection(req, t, "_t")} from ${t.sql} _t where ") + w + Frag(orderBy(req, t))
        if (limit != null) sql += Frag(" limit ?", listOf(limit))
        if (offset > 0) sql += Frag(" offset ?", listOf(offset))
        val row = c.rows("select count(*), coalesce(json_agg(_r), '[]')::text from (${sql.sql}) _r", *sql.params.toTypedArray())[0]
        val n = row[0]!!.toInt()
        // Any count= preference gets an exact count(*) here, including planned and estimated,
        // which PostgREST answers from planner statistics.
        val total = if (countWanted(req)) c.one("select count(*) from ${t.sql} _t where ${w.sql}", *w.params.toTypedArray())!!.toLong() else null
        return jsonRes(200, body(req, row[1]!!, n), mapOf("Content-Range" to contentRange(offset, n, total)))
    }

    // ---- insert / upsert / update / delete ----

    /** Runs a data-changing statement that ends in `returning _t.*` and answers as PostgREST does. */
    private fun write(c: Connection, req: Req, t: Table, statement: Frag, status: Int): Res {
        val sql = "with _w as (${statement.sql}) select count(*), coalesce(json_agg(_r), '[]')::text " +
            "from (select ${projection(req, t, "_w")} from _w) _r"
        val row = c.rows(sql, *statement.params.toTypedArray())[0]
        val n = row[0]!!.toInt()
        val headers = mapOf("Content-Range" to contentRange(0, n, if (countWanted(req)) n.toLong() else null))
        return if ("return=representation" in req.prefer) jsonRes(if (status == 201) 201 else 200, body(req, row[1]!!, n), headers)
        else Res(if (status == 201) 201 else 204, headers = headers)
    }

    private fun insert(c: Connection, req: Req, t: Table): Res {
        val rows = when (val b = req.json()) {
            is JsonArray -> b
            is JsonObject -> JsonArray(listOf(b))
            else -> throw error(400, "PGRST102", "Expected a JSON object or array in the body")
        }
        val cols = (req.query["columns"]?.split(",")?.map { it.trim().removeSurrounding("\"") }
            ?: rows.flatMap { it.jsonObject.keys }).distinct().map { t.bodyCol(it) }
        if (rows.isEmpty()) return write(c, req, t, Frag("select * from ${t.sql} _t where false"), 201)
        val list = cols.joinToString(", ") { q(it) }
        var sql = if (cols.isEmpty()) Frag("insert into ${t.sql} as _t default values")
        else Frag("insert into ${t.sql} as _t ($list) select $list from json_populate_recordset(null::${t.sql}, cast(? as json))",
            listOf(rows.toString()))
        val merge = "resolution=merge-duplicates" in req.prefer
        if (merge || "resolution=ignore-duplicates" in req.prefer) {
            val target = req.query["on_conflict"]?.split(",")?.map { t.col(it.trim()) } ?: t.pk
            if (target.isEmpty()) throw error(400, "42P10", "there is no unique or exclusion constraint matching the ON CONFLICT specification")
            sql += Frag(" on conflict (${target.joinToString(", ") { q(it) }}) do " +
                if (merge && cols.isNotEmpty()) "update set " + cols.joinToString(", ") { "${q(it)} = excluded.${q(it)}" } else "nothing")
        }
        return write(c, req, t, sql + Frag(" returning _t.*"), 201)
    }

    private fun update(c: Connection, req: Req, t: Table): Res {
        val b = req.json() as? JsonObject ?: throw error(400, "PGRST102", "Expected a JSON object in the body")
        val cols = b.keys.map { t.bodyCol(it) }
        if (cols.isEmpty()) return write(c, req, t, Frag("select * from ${t.sql} _t where false"), 200)
        val set = cols.joinToString(", ") { "${q(it)} = _s.${q(it)}" }
        val sql = Frag("update ${t.sql} _t set $set from json_populate_record(null::${t.sql}, cast(? as json)) _s where ",
            listOf(b.toString())) + where(req, t) + Frag(" returning _t.*")
        return write(c, req, t, sql, 200)
    }

    // ---- rpc ----

    private class Fn(val args: List<Pair<String, String>>, val required: Int, val set: Boolean, val composite: Boolean, val void: Boolean)

    private fun rpc(c: Connection, req: Req, schema: String, name: String): Res {
        val args: JsonObject = if (req.method == "POST") (req.json() ?: JsonObject(emptyMap())) as? JsonObject
            ?: throw error(400, "PGRST102", "Expected a JSON object of named arguments")
        else JsonObject(req.query.entries().filter { it.key !in reserved }.associate { it.key to JsonPrimitive(it.value.first()) })
        val fns = c.rows(
            """select p.pronargs - p.pronargdefaults, p.proretset, t.typtype = 'c' or t.oid = 'record'::regtype,
                      t.oid = 'void'::regtype,
                      (select coalesce(json_agg(json_build_array(a.name, format_type(a.type, null)) order by a.ord), '[]')
                       from unnest(coalesce(p.proallargtypes, p.proargtypes::oid[]),
                                   coalesce(p.proargmodes, array_fill('i'::"char", array[p.pronargs::int])),
                                   p.proargnames) with ordinality as a(type, mode, name, ord)
                       where a.mode in ('i', 'b'))::text
               from pg_proc p join pg_namespace n on n.oid = p.pronamespace join pg_type t on t.oid = p.prorettype
               where n.nspname = ? and p.proname = ? and p.prokind = 'f'""", schema, name,
        ).map { r ->
            val list = Json.parseToJsonElement(r[4]!!).jsonArray.map { a ->
                val pair = a.jsonArray
                (pair[0] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content.orEmpty() to (pair[1] as JsonPrimitive).content
            }
            Fn(list, r[0]!!.toInt(), r[1] == "t", r[2] == "t", r[3] == "t")
        }
        /**
         * PostgREST can pass the whole body to a function with a single unnamed json or jsonb
         * parameter. Here arguments match only by name, and such a parameter's name is empty, so
         * that function is never matched.
         */
        val fn = fns.firstOrNull { f ->
            val names = f.args.map { it.first }
            args.keys.all { it in names } && names.take(f.required).all { it in args.keys }
        } ?: throw error(404, "PGRST202", "Could not find the function $schema.$name(${args.keys.joinToString(", ")}) in the schema cache")
        val used = fn.args.filter { it.first in args.keys }
        val from = if (used.isEmpty()) "" else
            " from json_to_record(cast(? as json)) as _a(${used.joinToString(", ") { "${q(it.first)} ${it.second}" }})"
        val params = if (used.isEmpty()) emptyArray<Any?>() else arrayOf<Any?>(args.toString())
        val call = "${q(schema)}.${q(name)}(${used.joinToString(", ") { "${q(it.first)} => _a.${q(it.first)}" }})"
        val join = if (used.isEmpty()) " from " else "$from cross join lateral "
        return when {
            fn.void -> { c.rows("select $call$from", *params); Res(204) }
            fn.set -> jsonRes(200, c.one("select coalesce(json_agg(_r), '[]')::text$join$call _r", *params)!!)
            fn.composite -> jsonRes(200, c.one("select to_json(_r)::text$join$call _r", *params) ?: "null")
            else -> jsonRes(200, c.one("select to_json($call)::text$from", *params) ?: "null")
        }
    }
}
