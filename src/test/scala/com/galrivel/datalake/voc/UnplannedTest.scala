/*
 * Runs Unplanned.main once per scenario and checks what it prints and writes. Each run gets a
 * fresh Spark session on Launcher's shared catalog and seeded DynamoDB items, with its own output
 * directory under target/test-extracts. The pipe-delimited part files are read back as maps keyed
 * by the lowercased columns of the finalextract table. The daily run is made once before every
 * test and shared. The cap tests first overwrite udw_stage.cc_param_factors and then make their
 * own runs.
 */
package com.galrivel.datalake.voc

import java.io.{ByteArrayOutputStream, File, PrintStream}
import java.time.LocalDate
import java.time.format.DateTimeFormatter

import org.apache.commons.io.FileUtils
import org.apache.spark.sql.SparkSession
import org.junit.Assert._
import org.junit.{BeforeClass, Test}
import stubs.Launcher

import scala.io.Source

/** Runs Unplanned.main as the launcher joins it, on the seeded stand-ins (see stubs/), and reads the extract. */
object UnplannedTest {
  /**
   * The port comes from VOC_PGPORT (default 55432); the jdbc:redshift: URL is rewritten by the
   * Driver under stubs into a jdbc:postgresql: one.
   */
  private val redshiftUrl = s"jdbc:redshift://localhost:${sys.env.getOrElse("VOC_PGPORT", "55432")}/postgres?user=postgres"

  /**
   * printed is the captured console output, rows holds one map per extract line, and written tells
   * whether the output directory exists after the run.
   */
  case class Run(printed: String, rows: Seq[Map[String, String]], written: Boolean)

  def run(name: String, env: String = "conf/local"): Run = {
    val out = new File("target/test-extracts/" + name)
    // Clearing the directory first keeps an earlier run's part files out of rows and makes written
    // reflect only this run.
    FileUtils.deleteDirectory(out)
    // The new session shares the SparkContext and Hive catalog but has its own temporary views,
    // and is made active for this thread.
    val session = Launcher.spark.newSession()
    SparkSession.setActiveSession(session)
    val printed = new ByteArrayOutputStream()
    // Console.withOut captures Scala println output only, not direct writes to System.out.
    Console.withOut(new PrintStream(printed, true)) {
      Unplanned.main(Array(env, out.getPath, redshiftUrl))
    }
    val rows = if (!out.exists) Nil else {
      val names = session.table("finalextract").columns.map(_.toLowerCase)
      // Only part- files are read, which skips Spark's _SUCCESS and .crc files.
      for (part <- out.listFiles.toSeq if part.getName.startsWith("part-"); line <- Source.fromFile(part).getLines.toList) yield {
        // A limit of -1 keeps trailing empty fields, so "a||" splits into 3 fields rather than 1.
        val fields = line.split("\\|", -1)
        assertEquals(line, names.length, fields.length)
        names.zip(fields).toMap
      }
    }
    Run(printed.toString, rows, out.exists)
  }

  def setCap(rows: String): Unit =
    // INSERT OVERWRITE replaces every row and nothing restores them, so later runs in this JVM see
    // the last cap written.
    Launcher.spark.sql(s"INSERT OVERWRITE TABLE udw_stage.cc_param_factors VALUES $rows")

  var daily: Run = _

  @BeforeClass def runDaily(): Unit = daily = run("daily")
}

class UnplannedTest {
  import UnplannedTest._

  /**
   * Dates are relative to today, like Launcher's seed data; for example, day(1, "yyyy-MM-dd") is
   * yesterday.
   */
  private def day(daysAgo: Int, pattern: String) = LocalDate.now.minusDays(daysAgo).format(DateTimeFormatter.ofPattern(pattern))

  private def rowOf(premise: String) = {
    val rows = daily.rows.filter(_("prem_no") == premise)
    // Each premise must appear exactly once in the extract.
    assertEquals(s"rows of $premise", 1, rows.size)
    rows.head
  }

  @Test def dailyExtractIsWrittenWithItsKeys(): Unit = {
    assertTrue(daily.printed, daily.printed.contains(">>> UnPlanned Extract count IS :5"))
    val key = "V006" + day(0, "yyyyMMdd")
    assertEquals(Set(key + "1000001B", key + "2000001B", key + "4000002B", key + "3000003B", key + "4000004B"),
      daily.rows.map(_("ky_email_comm_no")).toSet)
  }

  @Test def eachConditionHasItsOutageTypeFlagAndTicketTimes(): Unit = {
    for ((premise, condition, outageType, flag, daysAgo) <- Seq(
      ("P101", "NC", "LAT", "nc_flag", 1),
      ("P102", "PNC", "LAT", "pnc_flag", 1),
      ("P201", "NLS Fluctuation", "NLS Fluctuation", "flu_flag", 2),
      ("P103", "NLS Momentary", "NLS Momentary", "fliflag", 1))) {
      val row = rowOf(premise)
      assertEquals(premise, condition, row("condition"))
      assertEquals(premise, outageType, row("outage_type"))
      assertEquals(premise, "Y", row(flag))
      assertEquals(premise, day(daysAgo, "yyyy-MM-dd") + " 08:00:00", row("issue_date"))
      assertEquals(premise, "1", row("experience_duration"))
    }
    assertEquals("Y", rowOf("P101")("fl_customer_call_back"))
    assertEquals("N", rowOf("P102")("fl_customer_call_back"))
    assertEquals("handle time of P102's call in its outage window", "300", rowOf("P102")("call_handle_time"))
  }

  @Test def premiseHitByTwoConditionsKeepsTheHigherOne(): Unit = {
    val row = rowOf("P102")
    assertEquals("PNC", row("condition"))
    assertEquals("Y", row("flu_flag"))
  }

  @Test def plannedAndGreenTicketsGiveNoRow(): Unit =
    // The P3 and P4 premises hang off TCK3 (cause 195) and TCK4 (a green ticket).
    assertEquals(Nil, daily.rows.map(_("prem_no")).filter(premise => premise.startsWith("P3") || premise.startsWith("P4")))

  @Test def transactionChannelComesFromTheLatestCallsOriginAndRemark(): Unit =
    // "\\N" is the two characters backslash and N, which is what the extract holds for P202.
    assertEquals(Map("P101" -> "IVR", "P102" -> "CSR", "P103" -> "Mobile", "P201" -> "Web", "P202" -> "\\N"),
      daily.rows.map(row => row("prem_no") -> row("tran_channel")).toMap)

  @Test def tablesNamedInTheSettingsAreReadAndAFailedReadFailsTheRun(): Unit = {
    val settings = "-platform-en411-s3/dlmigration/source/emr/voc_planned_unplanned/voc_unplanned_wms/vocloader.config"
    // The dev config is the local one with the call table renamed, so reading it fails, and the
    // exception must name that table.
    FileUtils.writeStringToFile(new File("target/dev" + settings), FileUtils.readFileToString(new File("conf/local" + settings),
      "UTF-8").replace("en411-pd-tcms-call", "en411-dev-tcms-call"), "UTF-8")
    val failure = assertThrows(classOf[Exception], () => run("dev", "target/dev"))
    assertTrue(failure.toString, failure.toString.contains("en411-dev-tcms-call"))
  }

  @Test def capOfParameter113LimitsTheRows(): Unit = {
    // Only the first row is for parameter 113 and in effect today. The second is newer but ended
    // yesterday, and the third is for parameter 114. The run must keep 2 rows.
    setCap("(113, 2.00, date_sub(current_date(), 30), date_add(current_date(), 365), 2, current_timestamp() - INTERVAL 1 HOUR), " +
      "(113, 50.00, date_sub(current_date(), 30), date_sub(current_date(), 1), 2, current_timestamp()), " +
      "(114, 50.00, date_sub(current_date(), 30), date_add(current_date(), 365), 2, current_timestamp())")
    val capped = run("capped")
    assertTrue(capped.printed, capped.printed.contains(">>> UnPlanned Extract count IS :2"))
    assertEquals(2, capped.rows.size)
  }

  @Test def withoutAnEffectiveCapNoRecordsAreWritten(): Unit = {
    setCap("(113, 100.00, date_sub(current_date(), 30), date_add(current_date(), 365), 1, current_timestamp())")
    val none = run("none")
    assertTrue(none.printed, none.printed.contains(">>> NO RECORDS FOUND"))
    // With no records, no output directory may exist.
    assertFalse(none.written)
  }
}
