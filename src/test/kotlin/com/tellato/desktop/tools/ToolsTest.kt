package com.tellato.desktop.tools

import com.tellato.desktop.data.EquipmentTest.Companion.sql
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.lang.reflect.InvocationTargetException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** The embedding tools, run as their README commands run them. */
class ToolsTest {
    /** What the tool's main prints, run in this JVM. */
    private fun output(tool: String, vararg args: String): String {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out, true))
        try {
            Class.forName("com.tellato.desktop.tools.${tool}Kt").getMethod("main", Array<String>::class.java).invoke(null, args)
        } finally {
            System.setOut(stdout)
        }
        return out.toString()
    }

    /**
     * Runs the tool in a JVM of its own with [env] (a null value removes the variable); gives stdout and stderr. The class
     * path goes in CLASSPATH: onnxruntime crashes in a JVM whose command line is as long as this class path.
     */
    private fun run(tool: String, env: Map<String, String?>): String {
        val pb = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "com.tellato.desktop.tools.${tool}Kt").redirectErrorStream(true)
        pb.environment()["CLASSPATH"] = System.getProperty("java.class.path")
        env.forEach { (k, v) -> if (v == null) pb.environment().remove(k) else pb.environment()[k] = v }
        val p = pb.start()
        return p.inputStream.bufferedReader().readText().also { p.waitFor() }
    }

    @Test
    fun embedQueryPrintsA384NumberLiteralAndRefusesNoPhrase() {
        val literal = output("EmbedQuery", "hydraulic", "pump").trim()
        assertTrue(literal.startsWith("[") && literal.endsWith("]"), literal)
        assertEquals(384, literal.removeSurrounding("[", "]").split(",").map { it.toFloat() }.size)
        val refused = assertFailsWith<InvocationTargetException> { output("EmbedQuery") }
        assertEquals("pass a phrase: -Pq=\"...\"", refused.cause?.message)
    }

    @Test
    fun embedBackfillFillsNulledRowsOnlyWithTheServiceKey() {
        val org = com.tellato.desktop.data.AuthManagerTest.SEED_ORG
        val manual = sql("insert into hf_manuals (org_id, title) values (?, 'Backfill') returning id", org).single()
        val ids = (1..3).map { n ->
            sql("insert into hf_manual_references (org_id, manual_id, title, body_text) values (?, ?, ?, 'Inspect the brake disc for wear.') returning id", org, manual, "Brake $n").single()
        }
        // A first page of rows with no text (the lowest ids) is passed over, not fetched again and again or taken for the end.
        sql("insert into hf_manual_references (id, org_id, manual_id, body_text) select '0-' || lpad(g::text, 3, '0'), ?, ?, '' from generate_series(1, 200) g", org, manual)
        val missing = { sql("select count(*) from hf_manual_references where manual_id = ? and embedding is null and body_text <> ''", manual).single() }

        val refused = run("EmbedBackfill", mapOf("SUPABASE_SERVICE_ROLE_KEY" to null))
        assertTrue(refused.contains("SUPABASE_SERVICE_ROLE_KEY is not set. Refusing to run."), refused)
        assertEquals("3", missing())
        val out = run("EmbedBackfill", emptyMap())
        assertTrue(out.contains("done: wrote"), out)
        assertEquals("0", missing())
        assertEquals(383, sql("select embedding from hf_manual_references where id = ?", ids[0]).single()!!.count { it == ',' })
        sql("delete from hf_manual_references where manual_id = ? and body_text = ''", manual)
    }

    @Test
    fun importProfileReportsItsRowsAndThroughput() {
        val out = output("ImportProfile")
        assertTrue(out.contains("rows            : 200") && out.contains("rows/sec"), out)
    }
}
