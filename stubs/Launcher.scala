// Stand-in for YARN and spark-submit, which this machine lacks: builds a local SparkSession with Hive support
// (the Hive warehouse stand-in: Spark's embedded catalog, Derby metastore and warehouse under target/, seeded
// from stubs/hive/*.sql), starts the DynamoDB stand-in and fills it, points the connector at it, then calls
// Unplanned.main with the arguments it was given: env prefix, output directory, Redshift JDBC URL.
package stubs

import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.time.format.DateTimeFormatter

import com.galrivel.datalake.voc.Unplanned
import org.apache.spark.sql.SparkSession

object Launcher {

  lazy val spark: SparkSession = {
    System.setProperty("derby.stream.error.file", "target/derby.log")
    val session = SparkSession.builder()
      .master("local[2]")
      .appName("VOCUnplanned")
      .config("spark.sql.shuffle.partitions", "2")
      .config("spark.ui.enabled", "false")
      .config("spark.sql.warehouse.dir", new File("target/warehouse").getAbsolutePath)
      .config("spark.hadoop.javax.jdo.option.ConnectionURL", "jdbc:derby:;databaseName=target/metastore_db;create=true")
      .enableHiveSupport()
      .getOrCreate()
    for (file <- new File("stubs/hive").listFiles.filter(_.getName.endsWith(".sql")).sortBy(_.getName);
         statement <- new String(Files.readAllBytes(file.toPath), "UTF-8").split(";\\s*(\n|$)") if statement.trim.nonEmpty)
      session.sql(statement)

    System.setProperty("aws.dynamodb.endpoint", DynamoDbServer.start())
    System.setProperty("aws.region", "us-east-1")
    System.setProperty("aws.accessKeyId", "local")
    System.setProperty("aws.secretKey", "local")
    seedDynamoDb()
    session
  }

  def main(args: Array[String]): Unit = {
    spark
    sys.exit(if (scala.util.Try(Unplanned.main(args)).isSuccess) 0 else 1)
  }

  /** MM/dd/yyyy HH:mm:ss, days before the day of the run. */
  private def at(daysAgo: Int, time: String): String =
    LocalDate.now.minusDays(daysAgo).format(DateTimeFormatter.ofPattern("MM/dd/yyyy")) + " " + time

  private def ticket(rowkey: String, num: String, irptType: String, cause: String, ticketType: String, daysAgo: Int): Unit =
    DynamoDbServer.put("en411-pd-tcms-ticket", "Rowkey" -> rowkey, "num" -> num, "stat" -> "complete",
      "pot" -> at(daysAgo, "08:00:00"), "tm" -> at(daysAgo, "08:05:00"), "rt" -> at(daysAgo, "12:00:00"),
      "d_id" -> ("DEV-" + rowkey), "cc" -> cause, "nac" -> "1", "d_adt" -> "100 MAIN ST", "dsci" -> "SC01",
      "typ" -> "Fuse", "it" -> irptType, "d_dk" -> ("TLN" + num), "tt" -> ticketType)

  private def call(rowkey: String, premise: String, origin: String, remark: String, daysAgo: Int, time: String, codes: String*): Unit =
    DynamoDbServer.put("en411-pd-tcms-call", Seq("Rowkey" -> rowkey, "c_pid" -> premise, "dt_or" -> origin, "dt_rm" -> remark,
      "c_cb" -> (premise == "P101").toString, "ti" -> at(daysAgo, time), "dt_t" -> at(daysAgo, time)) ++
      codes.zipWithIndex.map { case (code, i) => s"dt_cc_${i + 1}_ds" -> code }: _*)

  /** One ticket of each kind: TCK1 (Lateral, restored yesterday) with an NC premise whose call asks for a
   *  call-back, a PNC premise that also called about fluctuating voltage, and a momentary one; TCK2 (no loss
   *  of service) with a fluctuation and a momentary premise; TCK3 (cause 195) and TCK4 (green ticket), whose
   *  premises would otherwise qualify as NC (P301, P401), PNC (P302, P402) and both NLS conditions (P303, P403). */
  private def seedDynamoDb(): Unit = {
    ticket("TCK1", "500101", "Lateral", "100", "TMDeviceTicket", 1)
    ticket("TCK2", "500102", "No Loss Of Service (includes ITCA/ RSB/RCF)", "100", "TMDeviceTicket", 2)
    ticket("TCK3", "500103", "Lateral", "195", "TMDeviceTicket", 1)
    ticket("TCK4", "500104", "Lateral", "100", "TMGreenTicket", 1)
    for ((rowkey, premises) <- Seq("TCK1" -> "P101,P102,P103", "TCK2" -> "P201,P202", "TCK3" -> "P301,P302,P303", "TCK4" -> "P401,P402,P403"))
      DynamoDbServer.put("en411-cs-ams-dvc-prem-map", "Rowkey" -> ("DEV-" + rowkey), "premPhABC" -> premises)

    call("TCK1_1", "P101", "VRU0VRU", "IVR CALL", 1, "08:20:00", "No Lights")
    call("TCK1_2", "P102", "webportal", "WEB REPORT", 1, "08:30:00", "Part No Current")
    call("TCK1_3", "P102", "ABC0DEF", "REP TOOK CALL", 1, "09:00:00", "Part No Current")
    call("TCK1_5", "P102", "VRU0VRU", "IVR CALL", 1, "08:10:00", "Fluctuating Voltage")
    call("TCK1_4", "P103", "webapp", "REPORTED FROM IOS APP", 1, "08:40:00", "Flickering Lights")
    call("TCK2_1", "P201", "webportal", "DESKTOP", 2, "08:20:00", "Fluctuating Voltage")
    call("TCK2_2", "P202", "DMS0DMS", "SYSTEM", 2, "08:20:00", "Other", "Flickering Lights")
    for (ticket <- Seq("TCK3", "TCK4"); n = ticket.last) {
      call(ticket + "_1", s"P${n}01", "VRU0VRU", "IVR CALL", 1, "08:20:00", "Flickering Lights")
      call(ticket + "_2", s"P${n}02", "VRU0VRU", "IVR CALL", 1, "08:20:00", "Part No Current")
      call(ticket + "_3", s"P${n}03", "VRU0VRU", "IVR CALL", 1, "08:20:00", "Fluctuating Voltage")
      call(ticket + "_4", s"P${n}03", "VRU0VRU", "IVR CALL", 1, "08:30:00", "Flickering Lights")
    }

    DynamoDbServer.put("en411-pd-oj-cbresults-outbound", "Rowkey" -> "CB1", "trbl_tckt_num" -> "500101", "prem_num" -> "P101",
      "trbl_tckt_dt" -> LocalDate.now.minusDays(1).toString, "itr_etr_dttm" -> "", "callback_type" -> "1",
      "outbount_call_ts" -> (LocalDate.now.minusDays(1).toString + " 09:00:00"), "call_rslt" -> "SU")
  }
}
