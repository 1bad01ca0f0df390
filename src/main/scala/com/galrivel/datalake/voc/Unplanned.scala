/*
 * Builds a pipe-delimited survey extract of customers affected by outage tickets. It reads table
 * names and day offsets from a HOCON file, tickets, devices and calls from DynamoDB, channel and
 * breaker data from Redshift, and other tables from Hive. Four chains of SQL views tag
 * ticket-premise rows 'NC', 'PNC', 'NLS Fluctuation' or 'NLS Momentary', and their union gains
 * call, employee, account and meter figures. One condition per ticket create time, premise and
 * customer survives, a parameter row caps the row count, and the result overwrites directory
 * args(1). Each step registers a temp view that later SQL reads by name, so creation order
 * matters.
 */
package com.galrivel.datalake.voc
import com.audienceproject.spark.dynamodb.implicits._
import com.typesafe.config.ConfigFactory
import org.apache.log4j.{Level, Logger}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.sql.SparkSession
import org.apache.spark.storage.StorageLevel

import scala.util.Try

/**
 * Stateless holder for the job. main runs the whole pipeline top to bottom on one SparkSession,
 * and printMsg only prints the empty-result messages. Nothing is kept between calls; all
 * intermediate data lives in session temp views created inside main, and each view name can be
 * registered only once per session.
 */
object Unplanned {

  /**
   * Expects three positional arguments: an environment prefix for the config path, the output
   * directory, and the Redshift JDBC URL. With fewer than three, args(...) throws
   * ArrayIndexOutOfBoundsException before any Spark work starts. Errors raised before the try
   * block below, such as an unreadable config file or an absent key, bypass the print-and-rethrow
   * handler and surface directly.
   */
  def main(args: Array[String]): Unit = {
    val rootLogger = Logger.getRootLogger()
    // Raising the root logger to ERROR hides Spark's INFO and WARN output, so the println markers
    // and the show() tables written to stdout are the main progress trace of a run.
    rootLogger.setLevel(Level.ERROR)

    // env is glued directly in front of the fixed config path with no separator or scheme added,
    // so any scheme or bucket prefix the path needs has to be part of this argument.
    val env = args(0)
    // Target of the INSERT OVERWRITE DIRECTORY at the end. It is written only when the capped
    // extract has at least one row, and then its previous contents are replaced.
    val hdfs_path = args(1)
    // Passed unchanged to all three Redshift JDBC reads (channel info, breaker counts,
    // premise-device bridge), so it must carry whatever credentials or options the driver needs.
    val redshift_url = args(2)

    // Hive support is required because later SQL reads metastore tables qualified as udw, cxa,
    // stage and udw_stage. The LEGACY time parser policy makes unix_timestamp with patterns such
    // as 'MM/dd/yyyy HH:mm:ss' use the older SimpleDateFormat parsing. Text that fails to parse
    // then yields null instead of the upgrade exception Spark 3 can raise when the old and new
    // parsers disagree. Those nulls flow into every duration and date filter below.
    val spark = SparkSession.builder()
                            .master("yarn")
                            .enableHiveSupport()
                            .config("spark.sql.legacy.timeParserPolicy", "LEGACY")
                            .appName("VOCUnplanned")
                            .getOrCreate()

    import spark.implicits._
    // Used only to broadcast the config strings read below.
    val sc = spark.sparkContext

    // The wholetext option loads the file as a single row, so the collected array normally holds
    // one string. mkString(" ") would join several rows if the path matched more than one file.
    // Collecting brings the text to the driver, where ConfigFactory parses it.
    val config_str = spark.read.option("wholetext", "true")
      .text(env + "-platform-en411-s3/dlmigration/source/emr/voc_planned_unplanned/voc_unplanned_wms/vocloader.config")
      .select("value").collect()
      .map(x => x.getString(0)).mkString(" ")

    // HOCON parsing of the collected text. Every key read below has the form Voc.<name>.value, and
    // getString throws ConfigException when a key is absent; that happens outside the try block,
    // so the job stops with the raw exception.
    val configfile = ConfigFactory.parseString(config_str)

    //reading config file values
    val tcms_ticketTable = sc.broadcast(configfile.getString("Voc.tcms_ticketTableName.value")).value
    // Each value is broadcast and read straight back on the driver, so every val here is an
    // ordinary String. Table-name values go to the DynamoDB reader as table identifiers. The
    // day-count values are spliced unquoted into SQL text, so they must hold integer text or the
    // queries fail to parse.
    val tcms_CallTable = sc.broadcast(configfile.getString("Voc.tcms_CallTableName.value")).value
    val ppd_dvc_prem_mapTable = sc.broadcast(configfile.getString("Voc.ppd_dvc_prem_mapTableName.value")).value
    val cbresults_outboundTable = sc.broadcast(configfile.getString("Voc.cbresults_outboundTableName.value")).value
    // Day offset for the NC branch. Tickets are kept when their restore date equals
    // Date_sub(CURRENT_DATE(), offset), so a value of 1 selects tickets restored on the day before
    // the run and 0 selects the run day itself.
    val ncrestoredate = sc.broadcast(configfile.getString("Voc.ncrestoreStartDate.value")).value
    // Same kind of offset for the PNC branch restore-date filter. It is independent of the NC
    // offset, so the two branches can look at different days.
    val pncrestoredate = sc.broadcast(configfile.getString("Voc.pncrestoreStartDate.value")).value
    // Offsets for the flu and fli branches. These compare the date of stattimestamp, not the
    // restore time, against CURRENT_DATE minus the offset.
    val flurestoredate = sc.broadcast(configfile.getString("Voc.flurestoreStartDate.value")).value
    val flirestoredate = sc.broadcast(configfile.getString("Voc.flirestoreStartDate.value")).value
    // Becomes start_date in Prem_cust_detail, the earliest event date that both meter outage
    // counts accept.
    val outage_frequency_date = sc.broadcast(configfile.getString("Voc.outage_frequency_start_date.value")).value
    // Lower bound, in days back from the run date, on mtr_outg_tmstmp for the sub-60-second meter
    // event count only; the count of events of 60 seconds or more has no such bound.
    val meter_outage_fact_tmstmp = sc.broadcast(configfile.getString("Voc.meter_outage_fact_mtr_outg_tmstmp.value")).value
    // Keeps call-detail rows whose callend_datetime falls on or after CURRENT_DATE minus this many
    // days.
    val tcds_call_detail_callend = sc.broadcast(configfile.getString("Voc.tcds_call_detail_callend_date.value")).value
    // Used twice: once inside the Redshift query text, where Redshift's current_date applies, and
    // again in Spark's breaker view, where the Spark session's current date applies.
    val system_mmty_freq_bkr = sc.broadcast(configfile.getString("Voc.voc_system_mmty_freq_bkr_open_dttm.value")).value
    // Window in days on etl_cycle_date for the web contact counts per account.
    val customer_contact_fact_etl_cycle = sc.broadcast(configfile.getString("Voc.customer_contact_fact_etl_cycle_date.value")).value
    // Day offset whose date, formatted yyyyMMdd, is embedded in every ky_email_comm_no of the
    // extract.
    val rundate = sc.broadcast(configfile.getString("Voc.runStartDate.value")).value
    val hdfspath = sc.broadcast(configfile.getString("Voc.hdfspathNameunplanned.value")).value
    val reportlimit = sc.broadcast(configfile.getString("Voc.unplannedreportLimitcode.value")).value

    println("the configuration part is completed. testing config file load")

    // Everything from here on runs inside this try. An exception is printed and rethrown, so the
    // application still ends in failure rather than reporting success.
    try {
      println("this is utl_cannel")
      // Pulled from Redshift as-is except for condition. That CASE tests its branches in order,
      // and the first true one wins. A row with irpt_caus_code 195 and grn_tckt_flag 'Y' is
      // 'planned' even when part_no_crnt_flag is also 'Y'. A row with none of the flags set is
      // 'not classified'. The flag columns in that CASE are unqualified and must exist on the
      // source table.
      val voc_channel_mgt_info_query = " SELECT\n                    cs.tckt_crte_dttm,cs.trbl_tckt_num,cs.pwr_off_dttm,cs.tckt_restor_dttm,\n                    cs.tckt_type_code,cs.irpt_type_code,cs.irpt_caus_code,cs.crew_truk_code,\n                    cs.ivgt_id,cs.srv_ctr_code,cs.tckt_refr_with_cust_out_flag,cs.prem_num,\n                    cs.cnty_cd,cs.cnty_cd_ds,cs.mtr_outg_tmstmp,cs.mtr_restor_tmstmp,cs.outg_scnd as outg_scnd,cs.srv_ctr_name,\n                    cs.regn_code,cs.regn_name,cs.cntrl_cntr,cs.sson_tcms,cs.shft_tcms,cs.comm_stat,\n                    cs.comm_type,cs.trbl_call_id,cs.cust_call_dttm,cs.season,cs.etr_season,cs.shift,cs.etr_shift,cs.comm_chnl,\n                    cs.itr_etr_type,cs.tckt_etr_mode_cnt,cs.itr_etr_rstor_dttm,cs.fpl_rep_id,cs.mtr_resor_minus_comm_etr\n                    as mtr_resor_minus_comm_etr,cs.tckt_restor_dttm_minus_comm_etr,\n                    cs.actl_tckt_stat,cs.rsdn_cmcl_cd,cs.corp_excl_flag,cs.fpsc_excl_flag,cs.excl_num,cs.excl_rsn,cs.excl_type,cs.excl_evnt_name,cs.excl_outg_type,\n                    cs.itr_etr_change_flag,cs.grn_tckt_flag,case when cs.irpt_caus_code = 195 and cs.grn_tckt_flag = 'Y' then 'planned' when part_no_crnt_flag = 'Y' then 'part_no_crnt' when  flck_lght_flag ='Y' then 'momentary' when  fluc_volt_flag = 'Y' then 'volt_fluction' else  'not classified' end condition\n                  FROM\n                utl.voc_channel_mgt_info cs"

      // With the query option, Spark sends the SQL to Redshift wrapped as a subquery. The view is
      // not cached, so each action that touches it, directly or through voc_channel_mgt_info_df1,
      // reads Redshift again.
      spark.read.format("jdbc").option("driver", "com.amazon.redshift.jdbc42.Driver")
        .option("url", redshift_url)
        .option("query", voc_channel_mgt_info_query)
        .load().createTempView("stage_voc_channel_mgt_info")
      println("stage_voc_channel_mgt_info")
      spark.sql(s"""select * from stage_voc_channel_mgt_info limit 2""")

      // Supplying a schema makes the DynamoDB reader return exactly these attributes as strings
      // instead of inferring types from sampled items. Items lacking an attribute yield null in
      // that column, and the later filters act on those nulls: a null tt or cause code drops the
      // ticket.
      val tcms_ticket_schema = StructType(List(
        StructField("Rowkey", StringType, true),
        StructField("num", StringType, true),
        StructField("rt", StringType, true),
        StructField("stat", StringType, true),
        StructField("pot", StringType, true),
        StructField("d_id", StringType, true),
        StructField("cc", StringType, true),
        StructField("potid", StringType, true),
        StructField("nac", StringType, true),
        StructField("d_adt", StringType, true),
        StructField("dsci", StringType, true),
        StructField("typ", StringType, true),
        StructField("it", StringType, true),
        StructField("d_dk", StringType, true),
        StructField("tm", StringType, true),
        StructField("tt", StringType, true)
      ))
      // Ticket items read with the explicit all-string schema above. No filtering happens here;
      // every date and type restriction is applied later in SQL.
      val ticket_df_temp = spark.read.schema(tcms_ticket_schema).dynamodb(tcms_ticketTable)
      // stattimestamp is the evaluation time in epoch milliseconds (unix_timestamp() seconds times
      // 1000) for every ticket whose stat attribute is present, and null otherwise. The flu and
      // fli branches divide it by 1000 again to turn it back into a date.
      val ticket_df = ticket_df_temp.withColumn("stattimestamp",when(col("stat").isNotNull, unix_timestamp() * 1000).otherwise(lit(null)))
      // Read without a schema, so column types come from the connector's inference. The select
      // below needs Rowkey and premPhABC to be present in the inferred schema, otherwise analysis
      // fails.
      val dev_prem_map_df = spark.read.dynamodb(ppd_dvc_prem_mapTable)
      // Also schema-inferred; all eight columns selected below must show up in the inferred
      // schema.
      val cbresults_outbound_df = spark.read.dynamodb(cbresults_outboundTable)

      // The fifteen dt_cc_N_ds slots are scanned in order 1 to 15 by the PNC, flu and fli CASE
      // ladders, so a description's slot position decides which one wins.
      val tcms_call_schema = StructType(List(
        StructField("Rowkey", StringType, true),
        StructField("dt_cc_1_ds", StringType, true),
        StructField("dt_cc_2_ds", StringType, true),
        StructField("dt_cc_3_ds", StringType, true),
        StructField("dt_cc_4_ds", StringType, true),
        StructField("dt_cc_5_ds", StringType, true),
        StructField("dt_cc_6_ds", StringType, true),
        StructField("dt_cc_7_ds", StringType, true),
        StructField("dt_cc_8_ds", StringType, true),
        StructField("dt_cc_9_ds", StringType, true),
        StructField("dt_cc_10_ds", StringType, true),
        StructField("dt_cc_11_ds", StringType, true),
        StructField("dt_cc_12_ds", StringType, true),
        StructField("dt_cc_13_ds", StringType, true),
        StructField("dt_cc_14_ds", StringType, true),
        StructField("dt_cc_15_ds", StringType, true),
        StructField("d_id", StringType, true),
        StructField("dt_or", StringType, true),
        StructField("c_cb", StringType, true),
        StructField("c_pid", StringType, true),
        StructField("ti", StringType, true),
        StructField("dt_t", StringType, true),
        StructField("dt_rm", StringType, true)
      ))

      val call_df = spark.read.schema(tcms_call_schema).dynamodb(tcms_CallTable)


      // Renames attributes to the names the SQL views use. Spark SQL column resolution is
      // case-insensitive by default, so later queries writing restoretime or ticketstatus match
      // restoreTime and ticketStatus here.
      ticket_df.select(col("Rowkey").as("rowkey"),
                    col("num").as("ticket_number"),
                    col("rt").as("restoreTime"),
                    col("stat").as("ticketStatus"),
                    col("pot").as("pot"),
                    col("d_id").as("ticket_device"),
                    col("stattimestamp").as("stattimestamp"),
                    col("cc").as("Interruption_cause_codes"),
                    col("potid").as("potid"),
                    col("nac").as("nac"),
                    col("d_adt").as("d_adt"),
                    col("dsci").as("dsci"),
                    col("typ").as("Device_type"),
                    col("it").as("Irpt_type_code"),
                    col("d_dk").as("tln_no"),
                    col("tm").as("tm"),
                    col("tt").as("tt")).createTempView("tcms_ticket")

      // device holds a comma-separated premise list per device row key. The NC, PNC, flu and fli
      // chains split and explode it into one row per premise.
      dev_prem_map_df.select(col("Rowkey").as("rowkey"),
                    col("premPhABC").as("device")).createTempView("device_tab_init1")

      // Outbound callback results. They are matched later to tickets by date, padded ticket
      // number, premise and result code to produce count_call_1.
      cbresults_outbound_df.select(col("Rowkey").as("rowkey"),
                                col("trbl_tckt_num").as("trbl_tckt_num"),
                                col("prem_num").as("prem_num"),
                                col("trbl_tckt_dt").as("trbl_tckt_dt"),
                                col("itr_etr_dttm").as("itr_etr_dttm"),
                                col("callback_type").as("callback_type"),
                                col("outbount_call_ts").as("outbount_call_ts"),
                                col("call_rslt").as("call_rslt")).createTempView("cbresults_outbound")

      // Call rows keep their composite row key here. Each chain later strips everything after the
      // first underscore so the key can be matched with the ticket rowkey.
      call_df.select(col("rowkey").as("rowkey"),
                  col("dt_cc_1_ds").as("dt_cc_1_ds"),
                  col("dt_cc_2_ds").as("dt_cc_2_ds"),
                  col("dt_cc_3_ds").as("dt_cc_3_ds"),
                  col("dt_cc_4_ds").as("dt_cc_4_ds"),
                  col("dt_cc_5_ds").as("dt_cc_5_ds"),
                  col("dt_cc_6_ds").as("dt_cc_6_ds"),
                  col("dt_cc_7_ds").as("dt_cc_7_ds"),
                  col("dt_cc_8_ds").as("dt_cc_8_ds"),
                  col("dt_cc_9_ds").as("dt_cc_9_ds"),
                  col("dt_cc_10_ds").as("dt_cc_10_ds"),
                  col("dt_cc_11_ds").as("dt_cc_11_ds"),
                  col("dt_cc_12_ds").as("dt_cc_12_ds"),
                  col("dt_cc_13_ds").as("dt_cc_13_ds"),
                  col("dt_cc_14_ds").as("dt_cc_14_ds"),
                  col("dt_cc_15_ds").as("dt_cc_15_ds"),
                  col("d_id").as("call_device"),
                  col("dt_or").as("dt_or"),
                  col("c_cb").as("c_cb"),
                  col("c_pid").as("c_pid"),
                  col("ti").as("ti"),
                  col("dt_t").as("dt_t"),
                  col("dt_rm").as("dt_rm")).createTempView("tcms_call_tmp")

      // Drops calls whose dt_or is 'AMI0NLS'. A null dt_or makes NOT IN evaluate to null, so those
      // calls are dropped as well.
      spark.sql("""select * from tcms_call_tmp where dt_or NOT IN ('AMI0NLS')""").createTempView("tcms_call")

      // Removes device rows with an empty or null premise list before any split.
      spark.sql("""select * from device_tab_init1 where device !='' and device is not null""").createTempView("device_tab")

      // Builds the NC tickets. Trimmed irpt_type_code must be one of seven values, which the CASE
      // shortens to codes such as 'FDR'. Cause code 195 and 'TMGreenTicket' are excluded, and a
      // null in either drops the ticket. Only tickets restored on CURRENT_DATE minus the offset,
      // with restore strictly after pot, pass. restoreTime_new adds 7200 seconds.
      // Experience_Duration rounds up to whole days: pot 10:00:00 and restore 14:30:00 the same
      // day give 16200 s, 270 min, 270/1440 = 0.1875, so Ceil gives 1; 25 hours gives 2.
      spark.sql(s"""
      SELECT t.rowkey,
             t.device_type,
             t.ticketstatus,
             t.ticket_number,
             t.interruption_cause_codes,
             t.tln_no,
             CASE
               WHEN t.irpt_type_code = 'Oil Circuit Recloser / Kyle' THEN 'OCR'
               WHEN t.irpt_type_code = 'Feeder' THEN 'FDR'
               WHEN t.irpt_type_code = 'Lateral' THEN 'LAT'
               WHEN t.irpt_type_code = 'Meter' THEN 'MTR'
               WHEN t.irpt_type_code = 'Service' THEN 'SNC'
               WHEN t.irpt_type_code = 'Secondary' THEN 'SEC'
               WHEN t.irpt_type_code = 'Transformer' THEN 'TX'
             END AS Irpt_type_code,
             t.dsci,
             t.ticket_device,
             From_unixtime(Unix_timestamp(t.pot, 'MM/dd/yyyy HH:mm:ss')) AS pot,
             From_unixtime(Unix_timestamp(t.tm, 'MM/dd/yyyy HH:mm:ss')) AS tm ,
             From_unixtime(Unix_timestamp(t.restoretime, 'MM/dd/yyyy HH:mm:ss' )) AS restoreTime,
             From_unixtime(Unix_timestamp(t.restoretime, 'MM/dd/yyyy HH:mm:ss') + 7200)                                               AS restoreTime_new,
             Ceil(( ( ( Unix_timestamp(t.restoretime, 'MM/dd/yyyy HH:mm:ss') ) - ( Unix_timestamp(t.pot, 'MM/dd/yyyy HH:mm:ss') ) ) / 60 ) / 1440) AS Experience_Duration
      FROM   tcms_ticket t
      WHERE  Trim(t.irpt_type_code) IN (
             'Feeder', 'Lateral', 'Oil Circuit Recloser / Kyle', 'Service', 'Secondary', 'Transformer', 'Meter' )
             AND Trim(t.interruption_cause_codes) != 195
             AND Trim(t.tt) != 'TMGreenTicket'
             AND To_date(From_unixtime(Unix_timestamp(t.restoretime,'MM/dd/yyyy HH:mm:ss'))) = Date_sub(CURRENT_DATE(), $ncrestoredate)
             AND ( ( Unix_timestamp(t.restoretime, 'MM/dd/yyyy HH:mm:ss') ) - ( Unix_timestamp(t.pot, 'MM/dd/yyyy HH:mm:ss') ) ) > 0
      """).createTempView("tcms_ticket_nc")

      // Joins each ticket to its device's premise list and explodes the list, one row per premise:
      // a device list 'A,B' yields rows with prem_num A and B. The lateral view is not OUTER, so a
      // ticket whose device has no device_tab row gets a null list and produces no rows, despite
      // the left join.
      spark.sql("""
                SELECT          t.rowkey, t.tm, t.experience_duration, t.ticketstatus, t.device_type, t.interruption_cause_codes,
                                t.irpt_type_code, t.pot, t.ticket_number, t.tln_no, t.restoretime, t.restoretime_new,
                                t.ticket_device, t.dsci,
                                CASE
                                                WHEN d.device IS NULL THEN -1
                                                ELSE d.device
                                END device,
                                prem_num
                FROM            tcms_ticket_nc t
                LEFT OUTER JOIN device_tab d ON ( t.ticket_device=d.rowkey) lateral VIEW explode(split(d.device,','))device AS prem_num
      """).createTempView("tcms_dvc_prem_map_nc")

      // Counts qualifying callbacks per ticket and premise. The join matches callbacks on the same
      // calendar day as tm, the same premise, and the ticket number left-padded with '0' to six
      // characters ('1234' becomes '001234'; Lpad also cuts longer values to six). The result code
      // must be SU, ON, OF or AN, or AO/AF with callback_type '1'. These conditions sit in the ON
      // clause, so a ticket with no qualifying callback still appears with count_call_1 0, and
      // each match adds 1.
      spark.sql("""
                SELECT ticket_number, tm, prem_num, rowkey, experience_duration, ticketstatus, device_type, dsci,
                       interruption_cause_codes, irpt_type_code, pot, tln_no, restoretime, restoretime_new, ticket_device,
                       Sum(count_call_1) AS count_call_1
                FROM   (SELECT t.ticket_number,
                               t.tm,
                               t.restoretime,
                               t.prem_num,
                               From_unixtime(Unix_timestamp(cb.outbount_call_ts,'yyyy-MM-dd HH:mm:ss') ) AS cust_call_dttm,
                               CASE
                                 WHEN cb.prem_num = t.prem_num THEN 1
                                 ELSE 0
                               END AS count_call_1,
                               t.rowkey, t.experience_duration, t.ticketstatus, t.device_type, t.interruption_cause_codes,
                               t.irpt_type_code, t.pot, t.tln_no, t.restoretime_new, t.ticket_device, t.dsci
                        FROM   tcms_dvc_prem_map_nc t
                               LEFT OUTER JOIN cbresults_outbound cb
                                            ON To_date(cb.trbl_tckt_dt) = To_date(t.tm)
                                               AND cb.trbl_tckt_num = Lpad(t.ticket_number, 6, 0 )
                                               AND t.prem_num = cb.prem_num
                                               AND ( ( cb.call_rslt IN ( 'SU', 'ON', 'OF', 'AN' ) )
                                                      OR ( cb.call_rslt IN ( 'AO', 'AF' )
                                                           AND cb.callback_type = '1' ) ))a
                GROUP  BY ticket_number, tm, prem_num, rowkey, experience_duration, ticketstatus, device_type, ticket_device,
                          interruption_cause_codes, irpt_type_code, pot, tln_no, restoretime, restoretime_new, dsci
                ORDER  BY ticket_number, tm, prem_num
      """).createTempView("call_back_count_NC")

      // Normalises calls for the NC chain. Regexp_replace strips from the first underscore onward,
      // so row key '12345_2' becomes '12345'. Inside the SQL literal, '\\|' becomes the regex \|
      // for a literal pipe and the \n escape becomes a newline; both turn into spaces before the
      // remark is cut to 250 characters. A pipe left in dt_rm would split a field in the
      // pipe-delimited output. ti and dt_t become 'yyyy-MM-dd HH:mm:ss' strings, whose text order
      // matches time order.
      spark.sql("""
      SELECT Regexp_replace(rowkey, '_.*$', '') AS rowkey,
             dt_cc_1_ds,
             dt_or,
             c_cb,
             c_pid,
             From_unixtime(Unix_timestamp(ti, 'MM/dd/yyyy HH:mm:ss'))   AS ti,
             From_unixtime(Unix_timestamp(dt_t, 'MM/dd/yyyy HH:mm:ss')) AS dt_t,
             Substring(Regexp_replace(Regexp_replace(dt_rm, '\\|', ' '), '\n', ' '), 1, 250) AS dt_rm
      FROM   tcms_call
      """).createTempView("call1_nc")

      // Reduces calls to one row per row key and premise. trans and lst_rm take dt_or and dt_rm
      // from the latest dt_t. The preferred dt_or comes from the latest call whose dt_or is
      // outside the listed codes and does not start with 'webgoxs' in any case, falling back to
      // listed ones. rmk is the earliest dt_rm under the same preference. In ascending order Spark
      // puts a null dt_t first, so an unparsed time can win rmk. DISTINCT keeps one row per key
      // unless c_cb differs across calls, which leaves both a 'Y' and an 'N' row.
      spark.sql("""
      SELECT call_rowkey,
             c_pid,
             call_back,
             fpl_rep_id,
             rmk AS WORS_WOST_CCIN_Remarks,
             CASE
               WHEN trans = 'VRU0VRU' THEN 'IVR'
               WHEN trans LIKE '___0___'
                    AND trans IS NOT NULL
                    AND Rtrim(trans) NOT IN ( 'VRU0VRU', 'VRU0TFC', 'AMI0NLS', 'AMI0LGC', 'DMS0DMS', 'MOM0MGR', 'RPC0IHR', 'AMI0PRC' ) THEN 'CSR'
               WHEN trans LIKE 'web%'
                    AND ( Upper(lst_rm) LIKE '%IOS%'
                           OR Upper(lst_rm) LIKE '%ANDROID%' ) THEN 'Mobile'
               WHEN trans LIKE 'web%' THEN 'Web'
               ELSE NULL END TRAN_CHANNEL
      FROM   (SELECT DISTINCT rowkey AS call_rowkey,
                              c_pid,
                              CASE
                                WHEN c_cb = true THEN 'Y'
                                ELSE 'N'
                              END AS call_back,
                              First_value(dt_or) OVER ( partition BY rowkey, c_pid ORDER BY rowkey, c_pid, CASE WHEN Rtrim( dt_or) NOT IN ( 'VRU0VRU', 'VRU0TFC', 'AMI0LGC', 'AMI0NLS', 'AMI0PRC', 'DMS0DMS', 'DMS0YM3') AND Lower( Rtrim(dt_or)) NOT LIKE 'webgoxs%' THEN 1 ELSE 2 END, dt_t DESC ) AS fpl_rep_id,
                              First_value(dt_or) OVER ( partition BY rowkey, c_pid ORDER BY rowkey, c_pid, dt_t DESC ) trans,
                              First_value(dt_rm) OVER ( partition BY rowkey, c_pid ORDER BY rowkey, c_pid, dt_t DESC ) AS lst_rm,
                              First_value(dt_rm) OVER ( partition BY rowkey, c_pid ORDER BY rowkey, c_pid, CASE WHEN Rtrim( dt_or) NOT IN ( 'VRU0VRU', 'VRU0TFC', 'AMI0LGC', 'AMI0NLS', 'AMI0PRC', 'DMS0DMS', 'DMS0YM3') AND Lower( Rtrim(dt_or)) NOT LIKE 'webgoxs%' THEN 1 ELSE 2 END, dt_t ) AS rmk
              FROM   call1_nc) a
      GROUP  BY call_rowkey, c_pid, fpl_rep_id, call_back, trans, lst_rm, rmk
      """).createTempView("call2_nc")

      // Tags the NC rows and attaches call summaries by premise and row key. The left join keeps
      // tickets with no matching call, with null call columns. Grouping by every selected column
      // collapses exact duplicates.
      spark.sql("""
      SELECT 'NC' AS Power_condition, i.rowkey, i.tm, i.experience_duration, i.count_call_1, i.ticketstatus,
             i.device_type, i.interruption_cause_codes, i.irpt_type_code, i.pot, i.ticket_number, i.tln_no,
             i.restoretime_new, i.ticket_device, i.dsci, i.prem_num, j.c_pid, j.call_rowkey, j.call_back,
             j.fpl_rep_id, i.restoretime, j.tran_channel, j.wors_wost_ccin_remarks
      FROM   call_back_count_nc i
             LEFT OUTER JOIN call2_nc j
                          ON ( ( i.prem_num = j.c_pid )
                               AND ( i.rowkey = j.call_rowkey ) )
      GROUP  BY i.rowkey, i.tm, i.experience_duration, i.ticketstatus, i.device_type, i.count_call_1,
                i.interruption_cause_codes, i.irpt_type_code, i.pot, i.ticket_number, i.tln_no,
                i.restoretime_new, i.ticket_device, i.dsci, i.prem_num, j.c_pid, j.call_rowkey,
                j.call_back, j.fpl_rep_id, i.restoretime, j.tran_channel, j.wors_wost_ccin_remarks
      """).createTempView("ticket_call_nc_1")

      // One row per ticket create time, ticket, premise, crew code, meter times and ivgt_id.
      // OUTAGE_DURATION rounds meter outage minutes up to a multiple of 30: 47 minutes gives
      // Ceil(47/30) = 2, so 60, while exactly 30 stays 30. CUST_MIN_OF_INTERRUPTION truncates
      // instead, so 89 seconds gives 1. A tckt_restor_dttm_minus_comm_etr of 0 or below counts as
      // compliant, above 0 as noncompliant, and null counts in neither. Unparseable meter times
      // make both durations null.
      spark.sql("""
            SELECT From_unixtime(Unix_timestamp(cs.tckt_crte_dttm, 'MM/dd/yyyy HH:mm:ss')) AS tckt_crte_dttm,
               cs.trbl_tckt_num, cs.prem_num,
               Ceil(( ( Unix_timestamp(cs.mtr_restor_tmstmp, 'MM/dd/yyyy HH:mm:ss') - Unix_timestamp(cs.mtr_outg_tmstmp, 'MM/dd/yyyy HH:mm:ss') ) / 60 ) / 30) * 30 AS OUTAGE_DURATION,
               From_unixtime(Unix_timestamp(cs.mtr_outg_tmstmp, 'MM/dd/yyyy HH:mm:ss')) mtr_outg_tmstmp ,
               From_unixtime(Unix_timestamp(cs.mtr_restor_tmstmp, 'MM/dd/yyyy HH:mm:ss')) mtr_restor_tmstmp,
               Sum(CASE WHEN comm_chnl LIKE 'REP%' THEN 1 ELSE 0 END) INBOUND_CSR_CALLS_COUNT,
               Sum(CASE WHEN comm_chnl = 'IVR' THEN 1 ELSE 0 END) INBOUND_IVR_CALLS_COUNT,
               int( ( ( Unix_timestamp(cs.mtr_restor_tmstmp, 'MM/dd/yyyy HH:mm:ss') ) - ( Unix_timestamp(cs.mtr_outg_tmstmp, 'MM/dd/yyyy HH:mm:ss') ) )/60)
                         CUST_MIN_OF_INTERRUPTION,
               cs.ivgt_id, Max(cs.tckt_etr_mode_cnt) ETR_CHANGES,
               Sum(CASE WHEN cs.tckt_restor_dttm_minus_comm_etr <= 0 THEN 1 ELSE 0 END) ETR_COMPLIANCE_COUNT,
               Sum(CASE WHEN cs.tckt_restor_dttm_minus_comm_etr > 0 THEN 1 ELSE 0 END) ETR_NONCOMPLIANT_COUNT,
               cs.crew_truk_code AS CREW_TRUCK_CODE,
               Sum(CASE WHEN comm_chnl = 'EMAIL' THEN 1 ELSE 0 END) CNT_PROAC_OUTAGE_ALRT_EMAIL,
               Sum(CASE WHEN comm_chnl = 'SMS' THEN 1 ELSE 0 END) CNT_PROAC_OUTAGE_ALRT_TEXT,
               Sum(CASE WHEN comm_chnl = 'VOICE' THEN 1 ELSE 0 END) CNT_PROAC_OUTAGE_ALRT_VOICE
           FROM   stage_voc_channel_mgt_info cs
               GROUP  BY cs.tckt_crte_dttm,cs.trbl_tckt_num, cs.prem_num, cs.crew_truk_code, cs.mtr_restor_tmstmp,
                         cs.mtr_outg_tmstmp, cs.ivgt_id
        """).createTempView("voc_channel_mgt_info_df1")
      println("voc_channel_mgt_info_df1")
      // show() is an action, so this is the first point where the Redshift channel query actually
      // runs.
      spark.sql(s"""select * from voc_channel_mgt_info_df1 limit 2""").show()

      // Keeps NC rows whose premise has channel info with a nonzero interruption. CONCAT gives
      // 'NC0' for 0 minutes, which is excluded, and 'NC15' for 15, which is kept. With no matching
      // channel row or a null minute count, CONCAT is null, the comparison is null and the row is
      // dropped, so the left join filters like an inner one. A premise with several channel rows
      // repeats the ticket row; the later UNION removes exact repeats.
      spark.sql("""
     select a.*
     FROM  ticket_call_nc_1 a
     LEFT OUTER JOIN voc_channel_mgt_info_df1 m
     ON m.prem_num = a.prem_num
     WHERE   CONCAT(a.power_condition,m.cust_min_of_interruption) <> 'NC0'
     """).createTempView("ticket_call_nc")

      // PNC tickets use the NC filters plus the type 'No Loss Of Service (includes ITCA/
      // RSB/RCF)', mapped to 'NLS', and their own restore-day offset. There is no
      // restore-after-pot check here, so Experience_Duration is 0 when restore equals pot and can
      // be negative when restore precedes it.
      spark.sql(s"""
     SELECT t.rowkey, t.device_type, t.ticketstatus, t.ticket_number, t.interruption_cause_codes, t.tln_no,
            CASE
              WHEN t.irpt_type_code = 'Oil Circuit Recloser / Kyle' THEN 'OCR'
              WHEN t.irpt_type_code = 'Feeder' THEN 'FDR'
              WHEN t.irpt_type_code = 'Lateral' THEN 'LAT'
              WHEN t.irpt_type_code = 'Meter' THEN 'MTR'
              WHEN t.irpt_type_code = 'Service' THEN 'SNC'
              WHEN t.irpt_type_code = 'Secondary' THEN 'SEC'
              WHEN t.irpt_type_code = 'Transformer' THEN 'TX'
          WHEN t.irpt_type_code = 'No Loss Of Service (includes ITCA/ RSB/RCF)' THEN 'NLS'
            END AS Irpt_type_code, t.dsci, t.ticket_device,
            From_unixtime(Unix_timestamp(t.pot, 'MM/dd/yyyy HH:mm:ss')) AS pot,
            From_unixtime(Unix_timestamp(t.tm, 'MM/dd/yyyy HH:mm:ss')) AS tm ,
            From_unixtime(Unix_timestamp(t.restoretime, 'MM/dd/yyyy HH:mm:ss' )) AS restoreTime,
            From_unixtime(Unix_timestamp(t.restoretime, 'MM/dd/yyyy HH:mm:ss') + 7200) AS restoreTime_new,
            Ceil(( ( ( Unix_timestamp(t.restoretime, 'MM/dd/yyyy HH:mm:ss') ) - ( Unix_timestamp(t.pot, 'MM/dd/yyyy HH:mm:ss') ) ) / 60 ) / 1440) AS Experience_Duration
     FROM   tcms_ticket t
     WHERE  Trim(t.irpt_type_code) IN ( 'Feeder', 'Lateral', 'Oil Circuit Recloser / Kyle', 'Service', 'Secondary', 'Transformer', 'Meter', 'No Loss Of Service (includes ITCA/ RSB/RCF)')
            AND Trim(t.interruption_cause_codes) != 195
            AND Trim(t.tt) != 'TMGreenTicket'
            AND To_date(From_unixtime(Unix_timestamp(t.restoretime, 'MM/dd/yyyy HH:mm:ss'))) = Date_sub(CURRENT_DATE(), $pncrestoredate)
     """).createTempView("tcms_ticket_pnc")

      // Same device-to-premise explode as the NC chain, with the same loss of tickets whose device
      // has no premise list.
      spark.sql("""
     SELECT          t.rowkey, t.tm, t.experience_duration, t.ticketstatus, t.device_type, t.interruption_cause_codes,
                     t.irpt_type_code, t.pot, t.ticket_number, t.tln_no, t.restoretime, t.restoretime_new, t.ticket_device,
                     t.dsci,
                     CASE
                                     WHEN d.device IS NULL THEN -1
                                     ELSE d.device
                     END device,
                     prem_num
     FROM            tcms_ticket_pnc t
     LEFT OUTER JOIN device_tab d ON ( t.ticket_device=d.rowkey) lateral VIEW explode(split(d.device,','))device AS prem_num
     """).createTempView("tcms_dvc_prem_map_pnc")

      // Callback counting with the same matching rules as the NC chain, applied to PNC ticket
      // premises.
      spark.sql("""
     SELECT ticket_number,tm, prem_num,rowkey, experience_duration, ticketstatus, device_type, interruption_cause_codes,
            irpt_type_code, pot, tln_no, restoretime, restoretime_new, ticket_device, dsci,
            Sum(count_call_1) AS count_call_1
     FROM   (SELECT t.ticket_number, t.ticketstatus, t.prem_num, t.dsci, t.device_type, t.interruption_cause_codes,
                    t.restoretime_new, t.tm, t.restoretime, t.rowkey, t.experience_duration,
                    t.irpt_type_code, t.pot, t.tln_no, t.ticket_device,
                    From_unixtime(Unix_timestamp(cb.outbount_call_ts, 'yyyy-MM-dd HH:mm:ss') ) AS cust_call_dttm,
                    CASE
                      WHEN cb.prem_num = t.prem_num THEN 1
                      ELSE 0
                    END
                           AS count_call_1
             FROM   tcms_dvc_prem_map_pnc t
                    LEFT OUTER JOIN cbresults_outbound cb
                                 ON To_date(cb.trbl_tckt_dt) = To_date(t.tm)
                                    AND cb.trbl_tckt_num = Lpad(t.ticket_number, 6, 0
                                                           )
                                    AND t.prem_num = cb.prem_num
                                    AND ( ( cb.call_rslt IN ( 'SU', 'ON', 'OF', 'AN'
                                                            ) )
                                           OR ( cb.call_rslt IN ( 'AO', 'AF' )
                                                AND cb.callback_type = '1' ) ))a
     GROUP  BY ticket_number, tm, prem_num, rowkey, experience_duration, ticketstatus, device_type,tln_no,
               interruption_cause_codes, irpt_type_code, pot, restoretime, restoretime_new, ticket_device, dsci
     ORDER  BY ticket_number, tm, prem_num
     """).createTempView("call_back_count_PNC")

      // Keeps calls whose first recognised description is 'Part No Current'. The ladder checks
      // slots 1 to 15 in turn. A slot equal to 'Part No Current' returns it, a slot holding
      // 'Fluctuating Voltage' or 'Flickering Lights' returns 'fail', and null or other text moves
      // on to the next slot. Slot 1 'Flickering Lights' with slot 2 'Part No Current' gives
      // 'fail'; slot 1 other text with slot 2 'Part No Current' passes. No match anywhere gives
      // 'fail'. The result reuses the name dt_cc_1_ds.
      spark.sql("""
     SELECT Regexp_replace(rowkey, '_.*$', '') AS rowkey,
            CASE
              WHEN dt_cc_1_ds = 'Part No Current' THEN dt_cc_1_ds
              WHEN dt_cc_1_ds IN ( 'Fluctuating Voltage', 'Flickering Lights' ) THEN 'fail'
              WHEN dt_cc_2_ds = 'Part No Current' THEN dt_cc_2_ds
              WHEN dt_cc_2_ds IN ( 'Fluctuating Voltage', 'Flickering Lights' ) THEN 'fail'
              WHEN dt_cc_3_ds = 'Part No Current' THEN dt_cc_3_ds
              WHEN dt_cc_3_ds IN ( 'Fluctuating Voltage', 'Flickering Lights' ) THEN 'fail'
              WHEN dt_cc_4_ds = 'Part No Current' THEN dt_cc_4_ds
              WHEN dt_cc_4_ds IN ( 'Fluctuating Voltage', 'Flickering Lights' ) THEN 'fail'
              WHEN dt_cc_5_ds = 'Part No Current' THEN dt_cc_5_ds
              WHEN dt_cc_5_ds IN ( 'Fluctuating Voltage', 'Flickering Lights' ) THEN 'fail'
              WHEN dt_cc_6_ds = 'Part No Current' THEN dt_cc_6_ds
              WHEN dt_cc_6_ds IN ( 'Fluctuating Voltage', 'Flickering Lights' ) THEN 'fail'
              WHEN dt_cc_7_ds = 'Part No Current' THEN dt_cc_7_ds
              WHEN dt_cc_7_ds IN ( 'Fluctuating Voltage', 'Flickering Lights' ) THEN 'fail'
              WHEN dt_cc_8_ds = 'Part No Current' THEN dt_cc_8_ds
              WHEN dt_cc_8_ds IN ( 'Fluctuating Voltage', 'Flickering Lights' ) THEN 'fail'
              WHEN dt_cc_9_ds = 'Part No Current' THEN dt_cc_9_ds
              WHEN dt_cc_9_ds IN ( 'Fluctuating Voltage', 'Flickering Lights' ) THEN 'fail'
              WHEN dt_cc_10_ds = 'Part No Current' THEN dt_cc_10_ds
              WHEN dt_cc_10_ds IN ( 'Fluctuating Voltage', 'Flickering Lights' ) THEN'fail'
              WHEN dt_cc_11_ds = 'Part No Current' THEN dt_cc_11_ds
              WHEN dt_cc_11_ds IN ( 'Fluctuating Voltage', 'Flickering Lights' ) THEN 'fail'
              WHEN dt_cc_12_ds = 'Part No Current' THEN dt_cc_12_ds
              WHEN dt_cc_12_ds IN ( 'Fluctuating Voltage', 'Flickering Lights' ) THEN 'fail'
              WHEN dt_cc_13_ds = 'Part No Current' THEN dt_cc_13_ds
              WHEN dt_cc_13_ds IN ( 'Fluctuating Voltage', 'Flickering Lights' ) THEN 'fail'
              WHEN dt_cc_14_ds = 'Part No Current' THEN dt_cc_14_ds
              WHEN dt_cc_14_ds IN ( 'Fluctuating Voltage', 'Flickering Lights' ) THEN 'fail'
              WHEN dt_cc_15_ds = 'Part No Current' THEN dt_cc_15_ds
              WHEN dt_cc_15_ds IN ( 'Fluctuating Voltage', 'Flickering Lights' ) THEN 'fail'
              ELSE 'fail'
            END AS dt_cc_1_ds,
            dt_or,
            c_cb,
            c_pid,
            From_unixtime(Unix_timestamp(ti, 'MM/dd/yyyy HH:mm:ss'))   AS ti,
            From_unixtime(Unix_timestamp(dt_t, 'MM/dd/yyyy HH:mm:ss')) AS dt_t,
            Substring(Regexp_replace(Regexp_replace(dt_rm, '\\|', ' '), '\n', ' '), 1, 250) AS dt_rm
     FROM   tcms_call
     """).createTempView("call_1_pnc")

      // Drops the 'fail' calls, so only calls classified by the ladder above reach the summary.
      spark.sql("""
     SELECT rowkey,
            dt_or,
            c_cb,
            c_pid,
            ti,
            dt_t,
            dt_rm
     FROM   call_1_pnc
     WHERE  dt_cc_1_ds NOT IN ( 'fail' )
     """).createTempView("call_2_pnc")

      // Same per-key summary as call2_nc. TRAN_CHANNEL is tested in order on the latest dt_or.
      // Exactly 'VRU0VRU' gives 'IVR'. Any seven-character value with '0' fourth and outside the
      // listed codes gives 'CSR', so 'ABC0DEF' is 'CSR' while 'VRU0TFC' falls through to null. A
      // value starting with lowercase 'web' gives 'Mobile' when the latest remark contains IOS or
      // ANDROID in any case, otherwise 'Web'. LIKE is case-sensitive here, so 'WEB...' matches
      // neither web branch.
      spark.sql("""
     SELECT call_rowkey, c_pid, call_back, fpl_rep_id, rmk AS WORS_WOST_CCIN_Remarks,
            CASE
              WHEN trans = 'VRU0VRU' THEN 'IVR'
              WHEN trans LIKE '___0___'
                   AND trans IS NOT NULL
                   AND Rtrim(trans) NOT IN ( 'VRU0VRU', 'VRU0TFC', 'AMI0NLS', 'AMI0LGC', 'DMS0DMS', 'MOM0MGR', 'RPC0IHR', 'AMI0PRC' ) THEN 'CSR'
              WHEN trans LIKE 'web%'
                   AND ( Upper(lst_rm) LIKE '%IOS%'
                          OR Upper(lst_rm) LIKE '%ANDROID%' ) THEN 'Mobile'
              WHEN trans LIKE 'web%' THEN 'Web'
              ELSE NULL END TRAN_CHANNEL
     FROM   (SELECT DISTINCT rowkey AS call_rowkey, c_pid,
                             CASE
                               WHEN c_cb = true THEN 'Y'
                               ELSE 'N'
                             END AS call_back,
                             First_value(dt_or)OVER ( partition BY rowkey, c_pid ORDER BY rowkey, c_pid, CASE WHEN Rtrim( dt_or) NOT IN ( 'VRU0VRU', 'VRU0TFC', 'AMI0LGC', 'AMI0NLS', 'AMI0PRC', 'DMS0DMS', 'DMS0YM3') AND Lower( Rtrim(dt_or)) NOT LIKE 'webgoxs%' THEN 1 ELSE 2 END, dt_t DESC ) AS fpl_rep_id,
                             First_value(dt_or) OVER ( partition BY rowkey, c_pid ORDER BY rowkey, c_pid, dt_t DESC ) trans,
                             First_value(dt_rm) OVER ( partition BY rowkey, c_pid ORDER BY rowkey, c_pid, dt_t DESC ) AS lst_rm,
                             First_value(dt_rm) OVER ( partition BY rowkey, c_pid ORDER BY rowkey, c_pid, CASE WHEN Rtrim( dt_or) NOT IN ( 'VRU0VRU', 'VRU0TFC', 'AMI0LGC', 'AMI0NLS', 'AMI0PRC', 'DMS0DMS', 'DMS0YM3') AND Lower( Rtrim(dt_or)) NOT LIKE 'webgoxs%' THEN 1 ELSE 2 END, dt_t ) AS rmk
             FROM   call_2_pnc) a
     GROUP  BY call_rowkey, c_pid, fpl_rep_id, call_back, trans, lst_rm, rmk
     """).createTempView("call_3_pnc")

      // Tags the PNC rows. Unlike the NC chain this is an inner join, so a PNC ticket premise
      // appears only if a call classified as 'Part No Current' exists for the same premise and row
      // key.
      spark.sql("""
     SELECT 'PNC' AS Power_condition, i.rowkey, i.tm, i.experience_duration, i.count_call_1, i.ticketstatus, i.device_type, i.interruption_cause_codes,
            i.irpt_type_code, i.pot, i.ticket_number, i.tln_no, i.restoretime_new, i.ticket_device,
            i.dsci, i.prem_num, j.c_pid, j.call_rowkey, j.call_back, j.fpl_rep_id,
            i.restoretime, j.tran_channel, j.wors_wost_ccin_remarks
     FROM   call_back_count_pnc i
            JOIN call_3_pnc j
              ON ( ( i.prem_num = j.c_pid )
                   AND ( i.rowkey = j.call_rowkey ) )
     GROUP  BY i.rowkey, i.tm, i.experience_duration, i.ticketstatus, i.device_type, i.count_call_1, i.interruption_cause_codes,
               i.irpt_type_code, i.pot, i.ticket_number, i.tln_no, i.restoretime_new, i.restoretime,
               i.ticket_device, i.dsci, i.prem_num, j.c_pid, j.call_rowkey, j.call_back, j.fpl_rep_id,
               j.tran_channel, j.wors_wost_ccin_remarks
     """).createTempView("ticket_call_pnc")

      // flu tickets are chosen by status, not restore date. They need no potid, a trimmed status
      // of exactly 'complete' or 'canceled', a cause code other than 195, no green ticket, and a
      // stattimestamp date equal to CURRENT_DATE minus the offset. No interruption type filter
      // applies. Unlisted types fall to the ELSE branch, which keeps the first three characters
      // trimmed, so 'Abcdef' becomes 'Abc' and a null type stays null.
      spark.sql(s"""
     SELECT t.rowkey, t.device_type, t.ticketstatus, t.dsci, t.ticket_device, t.ticket_number, t.interruption_cause_codes, t.tln_no,
            CASE
              WHEN t.irpt_type_code = 'Oil Circuit Recloser / Kyle' THEN 'OCR'
              WHEN t.irpt_type_code = 'Feeder' THEN 'FDR'
              WHEN t.irpt_type_code = 'Lateral' THEN 'LAT'
              WHEN t.irpt_type_code = 'Meter' THEN 'MTR'
              WHEN t.irpt_type_code = 'Service' THEN 'SNC'
              WHEN t.irpt_type_code = 'Secondary' THEN 'SEC'
              WHEN t.irpt_type_code = 'Transformer' THEN 'TX'
              WHEN t.irpt_type_code = 'No Loss Of Service (includes ITCA/ RSB/RCF)' THEN 'NLS'
              WHEN t.irpt_type_code = 'Load Management Equipment' THEN 'LME'
              ELSE Trim(Substr(t.irpt_type_code, 1, 3))
            END AS Irpt_type_code,
            From_unixtime(Unix_timestamp(t.pot, 'MM/dd/yyyy HH:mm:ss')) AS pot,
            From_unixtime(Unix_timestamp(t.tm, 'MM/dd/yyyy HH:mm:ss')) AS tm ,
            From_unixtime(Unix_timestamp(t.restoretime, 'MM/dd/yyyy HH:mm:ss')) AS restoreTime,
            From_unixtime(Unix_timestamp(t.restoretime, 'MM/dd/yyyy HH:mm:ss') + 7200) AS restoreTime_new,
            Ceil(( ( ( Unix_timestamp(t.restoretime, 'MM/dd/yyyy HH:mm:ss') ) - ( Unix_timestamp(t.pot, 'MM/dd/yyyy HH:mm:ss') ) ) / 60 ) / 1440) AS Experience_Duration,
            stattimestamp AS stattimestamp
     from tcms_ticket t
     where   trim(t.Interruption_cause_codes)!=195
     and trim(t.tt)!='TMGreenTicket' and (t.potid ='' or t.potid is null)
     and trim(t.ticketStatus) in ('complete','canceled')
     and To_date(from_unixtime(cast(stattimestamp/1000 as bigint)))= date_sub(current_date,$flurestoredate)
     """).createTempView("tcms_ticket_flu")

      // Device-to-premise explode for the flu tickets, with the same rules as the NC chain.
      spark.sql("""
     SELECT          t.rowkey, t.tm, t.experience_duration, t.ticketstatus, t.device_type,
                     t.interruption_cause_codes, t.irpt_type_code, t.pot, t.ticket_number,
                     t.tln_no, t.restoretime, t.restoretime_new, t.ticket_device, t.dsci,
                     CASE
                                     WHEN d.device IS NULL THEN -1
                                     ELSE d.device
                     END device,
                     prem_num
     FROM            tcms_ticket_flu t
     LEFT OUTER JOIN device_tab d ON  ( t.ticket_device=d.rowkey)
     lateral VIEW explode(split(d.device,','))device AS prem_num
     """).createTempView("tcms_dvc_prem_map_flu")

      // Callback counting for flu ticket premises, with the same date, padded-number, premise and
      // result-code matching as the NC chain.
      spark.sql("""
          SELECT ticket_number, tm, prem_num, rowkey, experience_duration, ticketstatus,
                  device_type, interruption_cause_codes, irpt_type_code, pot, tln_no,
                  restoretime, restoretime_new, ticket_device, dsci,
                  Sum(count_call_1) AS count_call_1
          FROM   (
                     SELECT  t.ticket_number, t.tm, t.restoretime, t.prem_num,
                     From_unixtime(Unix_timestamp(cb.outbount_call_ts, 'yyyy-MM-dd HH:mm:ss')) AS cust_call_dttm,
                     CASE
                       WHEN cb.prem_num = t.prem_num THEN 1
                       ELSE 0
                     END AS count_call_1,
                     t.rowkey, t.experience_duration, t.ticketstatus, t.device_type, t.interruption_cause_codes, t.irpt_type_code,
                     t.pot, t.tln_no, t.restoretime_new, t.ticket_device, t.dsci
                     FROM   tcms_dvc_prem_map_flu t
                     LEFT OUTER JOIN cbresults_outbound cb
                            ON To_date(cb.trbl_tckt_dt) = To_date(t.tm)
                            AND cb.trbl_tckt_num = Lpad(t.ticket_number, 6, 0)
                            AND t.prem_num = cb.prem_num
                            AND ( ( cb.call_rslt IN ( 'SU', 'ON', 'OF', 'AN' ) )
                            OR ( cb.call_rslt IN ( 'AO', 'AF' )
                            AND cb.callback_type = '1' ) )
                     )a
          GROUP  BY ticket_number, tm, prem_num, rowkey, experience_duration, ticketstatus,
               device_type, interruption_cause_codes, irpt_type_code, pot, tln_no,
               restoretime, restoretime_new, ticket_device, dsci
          ORDER  BY ticket_number, tm, prem_num""").createTempView("call_back_count_flu")

      // Same slot ladder as the PNC chain, but here 'Fluctuating Voltage' is the value kept. 'Part
      // No Current' or 'Flickering Lights' in an earlier slot, or no match at all, marks the call
      // 'fail'.
      spark.sql("""
     SELECT Regexp_replace(rowkey, '_.*$', '') AS rowkey,
            CASE WHEN dt_cc_1_ds = 'Fluctuating Voltage' THEN dt_cc_1_ds
              WHEN dt_cc_1_ds IN ( 'Part No Current', 'Flickering Lights' ) THEN 'fail'
              WHEN dt_cc_2_ds = 'Fluctuating Voltage' THEN dt_cc_2_ds
              WHEN dt_cc_2_ds IN ( 'Part No Current', 'Flickering Lights' ) THEN 'fail'
              WHEN dt_cc_3_ds = 'Fluctuating Voltage' THEN dt_cc_3_ds
              WHEN dt_cc_3_ds IN ( 'Part No Current', 'Flickering Lights' ) THEN 'fail'
              WHEN dt_cc_4_ds = 'Fluctuating Voltage' THEN dt_cc_4_ds
              WHEN dt_cc_4_ds IN ( 'Part No Current', 'Flickering Lights' ) THEN 'fail'
              WHEN dt_cc_5_ds = 'Fluctuating Voltage' THEN dt_cc_5_ds
              WHEN dt_cc_5_ds IN ( 'Part No Current', 'Flickering Lights' ) THEN 'fail'
              WHEN dt_cc_6_ds = 'Fluctuating Voltage' THEN dt_cc_6_ds
              WHEN dt_cc_6_ds IN ( 'Part No Current', 'Flickering Lights' ) THEN 'fail'
              WHEN dt_cc_7_ds = 'Fluctuating Voltage' THEN dt_cc_7_ds
              WHEN dt_cc_7_ds IN ( 'Part No Current', 'Flickering Lights' ) THEN 'fail'
              WHEN dt_cc_8_ds = 'Fluctuating Voltage' THEN dt_cc_8_ds
              WHEN dt_cc_8_ds IN ( 'Part No Current', 'Flickering Lights' ) THEN 'fail'
              WHEN dt_cc_9_ds = 'Fluctuating Voltage' THEN dt_cc_9_ds
              WHEN dt_cc_9_ds IN ( 'Part No Current', 'Flickering Lights' ) THEN 'fail'
              WHEN dt_cc_10_ds = 'Fluctuating Voltage' THEN dt_cc_10_ds
              WHEN dt_cc_10_ds IN ( 'Part No Current', 'Flickering Lights' ) THEN 'fail'
              WHEN dt_cc_11_ds = 'Fluctuating Voltage' THEN dt_cc_11_ds
              WHEN dt_cc_11_ds IN ( 'Part No Current', 'Flickering Lights' ) THEN 'fail'
              WHEN dt_cc_12_ds = 'Fluctuating Voltage' THEN dt_cc_12_ds
              WHEN dt_cc_12_ds IN ( 'Part No Current', 'Flickering Lights' ) THEN 'fail'
              WHEN dt_cc_13_ds = 'Fluctuating Voltage' THEN dt_cc_13_ds
              WHEN dt_cc_13_ds IN ( 'Part No Current', 'Flickering Lights' ) THEN 'fail'
              WHEN dt_cc_14_ds = 'Fluctuating Voltage' THEN dt_cc_14_ds
              WHEN dt_cc_14_ds IN ( 'Part No Current', 'Flickering Lights' ) THEN 'fail'
              WHEN dt_cc_15_ds = 'Fluctuating Voltage' THEN dt_cc_15_ds
              WHEN dt_cc_15_ds IN ( 'Part No Current', 'Flickering Lights' ) THEN 'fail'
              ELSE 'fail'
            END AS dt_cc_1_ds,
            dt_or, c_cb, c_pid,
            From_unixtime(Unix_timestamp(ti, 'MM/dd/yyyy HH:mm:ss'))   AS ti,
            From_unixtime(Unix_timestamp(dt_t, 'MM/dd/yyyy HH:mm:ss')) AS dt_t,
            Substring(Regexp_replace(Regexp_replace(dt_rm, '\\|', ' '), '\n', ' '), 1 , 250) AS dt_rm
     FROM   tcms_call
     """).createTempView("call_1_flu")

      // Keeps only calls whose ladder result is 'Fluctuating Voltage'.
      spark.sql("""
     SELECT rowkey, dt_or, c_cb, c_pid,
            ti, dt_t, dt_rm
     FROM   call_1_flu
     WHERE  dt_cc_1_ds NOT IN ('fail')""").createTempView("call_2_flu")

      // Per-key call summary with the same window, preference and channel rules as the NC and PNC
      // chains, over the flu calls.
      spark.sql("""SELECT
              call_rowkey,
              c_pid,
              call_back,
              fpl_rep_id,
              rmk AS WORS_WOST_CCIN_Remarks,
              CASE
                       WHEN trans = 'VRU0VRU' THEN 'IVR'
                       WHEN trans LIKE '___0___' AND      trans IS NOT NULL AND      Rtrim(trans) NOT IN ( 'VRU0VRU', 'VRU0TFC', 'AMI0NLS', 'AMI0LGC', 'DMS0DMS', 'MOM0MGR', 'RPC0IHR', 'AMI0PRC' ) THEN 'CSR'
                       WHEN trans LIKE 'web%' AND      ( Upper(lst_rm) LIKE '%IOS%' OR       Upper(lst_rm) LIKE '%ANDROID%' ) THEN 'Mobile'
                       WHEN trans LIKE 'web%' THEN 'Web'
                       ELSE NULL
              END TRAN_CHANNEL
          FROM
            (
              SELECT DISTINCT
                  rowkey AS call_rowkey, c_pid,
                  CASE
                    WHEN c_cb = true THEN 'Y'
                    ELSE 'N'
                  END AS call_back,
                  First_value(dt_or) OVER ( partition BY rowkey, c_pid ORDER BY rowkey, c_pid,CASE WHEN Rtrim( dt_or) NOT IN ( 'VRU0VRU','VRU0TFC','AMI0LGC','AMI0NLS','AMI0PRC','DMS0DMS','DMS0YM3') AND Lower( Rtrim(dt_or)) NOT LIKE 'webgoxs%' THEN 1 ELSE 2 END, dt_t DESC ) AS fpl_rep_id,
                  First_value(dt_or) OVER ( partition BY rowkey, c_pid ORDER BY rowkey, c_pid, dt_t DESC )    trans,
                  First_value(dt_rm) OVER ( partition BY rowkey, c_pid ORDER BY rowkey, c_pid, dt_t DESC ) AS lst_rm,
                  First_value(dt_rm) OVER ( partition BY rowkey, c_pid ORDER BY rowkey, c_pid,CASE WHEN Rtrim( dt_or) NOT IN ( 'VRU0VRU','VRU0TFC','AMI0LGC','AMI0NLS','AMI0PRC','DMS0DMS','DMS0YM3')AND Lower( Rtrim(dt_or)) NOT LIKE 'webgoxs%' THEN 1 ELSE 2 END, dt_t ) AS rmk
              FROM  call_2_flu
              ) a
              GROUP BY call_rowkey, c_pid, fpl_rep_id, call_back, trans, lst_rm, rmk""").createTempView("call_3_flu")
      println("call_3_flu")
      // show() forces the flu call chain to run and prints a two-row sample.
      spark.sql(s"""select * from call_3_flu limit 2""").show()

      // Tags rows 'NLS Fluctuation'. The inner join keeps only ticket premises with a matching flu
      // call for the same row key.
      spark.sql("""
     SELECT 'NLS Fluctuation' AS Power_condition, i.rowkey, i.tm, i.experience_duration, i.count_call_1, i.ticketstatus,
     i.device_type, i.interruption_cause_codes, i.irpt_type_code, i.pot, i.ticket_number, i.tln_no, i.restoretime_new,
     i.ticket_device, i.dsci, i.prem_num, j.c_pid, j.call_rowkey, j.call_back, j.fpl_rep_id, i.restoretime,
     j.tran_channel, j.wors_wost_ccin_remarks FROM   call_back_count_flu i
     JOIN call_3_flu j
       ON ( ( i.prem_num = j.c_pid )
            AND ( i.rowkey = j.call_rowkey ) )
    GROUP  BY i.rowkey, i.tm, i.experience_duration, i.ticketstatus, i.device_type, i.count_call_1, i.interruption_cause_codes,
        i.irpt_type_code, i.pot, i.ticket_number, i.tln_no, i.restoretime_new, i.ticket_device, i.dsci, i.prem_num,
        j.c_pid, j.call_rowkey, j.call_back, j.fpl_rep_id, i.restoretime, j.tran_channel, j.wors_wost_ccin_remarks
    """).createTempView("ticket_call_flu")

      // fli tickets use the same status-based filter as flu, with their own day offset. The line
      // beginning with -- inside the SQL is a SQL comment, so that column is not selected, and
      // anything added after it on the same line would be ignored too. stattimestamp still works
      // in WHERE because it is read from the source view t.
      spark.sql(s"""
        SELECT t.rowkey, t.device_type, t.ticketstatus, t.ticket_number, t.interruption_cause_codes, t.tln_no,
               CASE
                 WHEN t.irpt_type_code = 'Oil Circuit Recloser / Kyle' THEN 'OCR'
                 WHEN t.irpt_type_code = 'Feeder' THEN 'FDR'
                 WHEN t.irpt_type_code = 'Lateral' THEN 'LAT'
                 WHEN t.irpt_type_code = 'Meter' THEN 'MTR'
                 WHEN t.irpt_type_code = 'Service' THEN 'SNC'
                 WHEN t.irpt_type_code = 'Secondary' THEN 'SEC'
                 WHEN t.irpt_type_code = 'Transformer' THEN 'TX'
                 WHEN t.irpt_type_code = 'No Loss Of Service (includes ITCA/ RSB/RCF)' THEN 'NLS'
                 WHEN t.irpt_type_code = 'Load Management Equipment' THEN 'LME'
                 ELSE Trim(Substr(t.irpt_type_code, 1, 3))
               END AS Irpt_type_code,
               t.dsci,
               From_unixtime(Unix_timestamp(t.pot, 'MM/dd/yyyy HH:mm:ss'))         AS pot,
               From_unixtime(Unix_timestamp(t.tm, 'MM/dd/yyyy HH:mm:ss'))          AS tm ,
               t.ticket_device,
               From_unixtime(Unix_timestamp(t.restoretime, 'MM/dd/yyyy HH:mm:ss')) AS restoreTime,
               From_unixtime(Unix_timestamp(t.restoretime, 'MM/dd/yyyy HH:mm:ss') + 7200)  AS restoreTime_new,
               Ceil(( ( ( Unix_timestamp(t.restoretime, 'MM/dd/yyyy HH:mm:ss') ) - ( Unix_timestamp(t.pot, 'MM/dd/yyyy HH:mm:ss') ) ) / 60 ) / 1440) AS Experience_Duration
               --from_unixtime(cast(stattimestamp/1000 as bigint)) AS stattimestamp
        FROM   tcms_ticket t
        WHERE  Trim(t.interruption_cause_codes) != 195
               AND Trim(t.tt) != 'TMGreenTicket'
               AND ( t.potid = '' OR t.potid IS NULL )
               AND Trim(t.ticketstatus) IN ( 'complete', 'canceled' )
               and To_date(from_unixtime(cast(stattimestamp/1000 as bigint))) = Date_sub(CURRENT_DATE, $flirestoredate)
        """).createTempView("tcms_ticket_fli")

      println("tcms_ticket_fli")
      // Sample output; the action runs the fli ticket query.
      spark.sql(s"""select * from tcms_ticket_fli limit 2""").show()

      // Explodes each fli ticket into one row per premise of its device, dropping tickets without
      // a premise list.
      spark.sql("""
           SELECT
                t.rowkey, t.tm, t.experience_duration, t.ticketstatus, t.device_type, t.interruption_cause_codes,
                t.irpt_type_code, t.pot, t.ticket_number, t.tln_no, t.restoretime, t.restoretime_new, t.ticket_device,
                t.dsci,
                CASE
                    WHEN d.device IS NULL THEN -1
                    ELSE d.device
                END device,
                prem_num
           FROM   tcms_ticket_fli t
           LEFT OUTER JOIN device_tab d ON ( t.ticket_device=d.rowkey)
           lateral VIEW explode(split(d.device,','))device AS prem_num
           """).createTempView("tcms_dvc_prem_map_fli")

      println("tcms_dvc_prem_map_fli")
      spark.sql(s"""select * from tcms_dvc_prem_map_fli limit 2""").show()

      // Callback counting for fli premises, with the same date, padded-number, premise and
      // result-code matching.
      spark.sql("""
       SELECT ticket_number, tm, prem_num, rowkey, experience_duration, ticketstatus, device_type,
           interruption_cause_codes, irpt_type_code, pot, tln_no, restoretime, restoretime_new,
           ticket_device, dsci,
           Sum(count_call_1) AS count_call_1
      FROM   (
           SELECT t.ticket_number, t.tm, t.restoretime, t.prem_num,
               From_unixtime(Unix_timestamp(cb.outbount_call_ts, 'yyyy-MM-dd HH:mm:ss') ) AS cust_call_dttm,
               CASE
                 WHEN cb.prem_num = t.prem_num THEN 1
                 ELSE 0
               END AS count_call_1,
               t.rowkey, t.experience_duration, t.ticketstatus, t.device_type, t.interruption_cause_codes,
               t.irpt_type_code, t.pot, t.tln_no, t.restoretime_new, t.ticket_device, t.dsci
           FROM   tcms_dvc_prem_map_fli t
           LEFT OUTER JOIN cbresults_outbound cb
                            ON To_date(cb.trbl_tckt_dt) = To_date(t.tm)
                               AND cb.trbl_tckt_num = Lpad(t.ticket_number, 6, 0 )
                               AND t.prem_num = cb.prem_num
                               AND ( ( cb.call_rslt IN ( 'SU', 'ON', 'OF', 'AN' ) )
                               OR ( cb.call_rslt IN ( 'AO', 'AF' )
                               AND cb.callback_type = '1' ) ))a
           GROUP  BY ticket_number, tm, prem_num, rowkey, experience_duration, ticketstatus, device_type,
                     interruption_cause_codes, irpt_type_code, pot, tln_no, restoretime, restoretime_new,
                     ticket_device, dsci
           ORDER  BY ticket_number, tm, prem_num
      """).createTempView("call_back_count_fli")
      println("call_back_count_fli")
      spark.sql(s"""select * from call_back_count_fli limit 2""").show()

      // Ladder keeping calls whose first recognised slot is 'Flickering Lights'. 'Part No Current'
      // or 'Fluctuating Voltage' in an earlier slot, or no match at all, marks the call 'fail'.
      spark.sql("""
           SELECT Regexp_replace(rowkey, '_.*$', '') AS rowkey,
               CASE
                 WHEN dt_cc_1_ds = 'Flickering Lights' THEN dt_cc_1_ds
                 WHEN dt_cc_1_ds IN ( 'Part No Current', 'Fluctuating Voltage' ) THEN 'fail'
                 WHEN dt_cc_2_ds = 'Flickering Lights' THEN dt_cc_2_ds
                 WHEN dt_cc_2_ds IN ( 'Part No Current', 'Fluctuating Voltage' ) THEN 'fail'
                 WHEN dt_cc_3_ds = 'Flickering Lights' THEN dt_cc_3_ds
                 WHEN dt_cc_3_ds IN ( 'Part No Current', 'Fluctuating Voltage' ) THEN 'fail'
                 WHEN dt_cc_4_ds = 'Flickering Lights' THEN dt_cc_4_ds
                 WHEN dt_cc_4_ds IN ( 'Part No Current', 'Fluctuating Voltage' ) THEN 'fail'
                 WHEN dt_cc_5_ds = 'Flickering Lights' THEN dt_cc_5_ds
                 WHEN dt_cc_5_ds IN ( 'Part No Current', 'Fluctuating Voltage' ) THEN 'fail'
                 WHEN dt_cc_6_ds = 'Flickering Lights' THEN dt_cc_6_ds
                 WHEN dt_cc_6_ds IN ( 'Part No Current', 'Fluctuating Voltage' ) THEN 'fail'
                 WHEN dt_cc_7_ds = 'Flickering Lights' THEN dt_cc_7_ds
                 WHEN dt_cc_7_ds IN ( 'Part No Current', 'Fluctuating Voltage' ) THEN 'fail'
                 WHEN dt_cc_8_ds = 'Flickering Lights' THEN dt_cc_8_ds
                 WHEN dt_cc_8_ds IN ( 'Part No Current', 'Fluctuating Voltage' ) THEN 'fail'
                 WHEN dt_cc_9_ds = 'Flickering Lights' THEN dt_cc_9_ds
                 WHEN dt_cc_9_ds IN ( 'Part No Current', 'Fluctuating Voltage' ) THEN 'fail'
                 WHEN dt_cc_10_ds = 'Flickering Lights' THEN dt_cc_10_ds
                 WHEN dt_cc_10_ds IN ( 'Part No Current', 'Fluctuating Voltage' ) THEN 'fail'
                 WHEN dt_cc_11_ds = 'Flickering Lights' THEN dt_cc_11_ds
                 WHEN dt_cc_11_ds IN ( 'Part No Current', 'Fluctuating Voltage' ) THEN 'fail'
                 WHEN dt_cc_12_ds = 'Flickering Lights' THEN dt_cc_12_ds
                 WHEN dt_cc_12_ds IN ( 'Part No Current', 'Fluctuating Voltage' ) THEN 'fail'
                 WHEN dt_cc_13_ds = 'Flickering Lights' THEN dt_cc_13_ds
                 WHEN dt_cc_13_ds IN ( 'Part No Current', 'Fluctuating Voltage' ) THEN 'fail'
                 WHEN dt_cc_14_ds = 'Flickering Lights' THEN dt_cc_14_ds
                 WHEN dt_cc_14_ds IN ( 'Part No Current', 'Fluctuating Voltage' ) THEN 'fail'
                 WHEN dt_cc_15_ds = 'Flickering Lights' THEN dt_cc_15_ds
                 WHEN dt_cc_15_ds IN ( 'Part No Current', 'Fluctuating Voltage' ) THEN 'fail'
              ELSE 'fail'
           END AS dt_cc_1_ds,
           dt_or, c_cb, c_pid,
           From_unixtime(Unix_timestamp(ti, 'MM/dd/yyyy HH:mm:ss'))   AS ti,
           From_unixtime(Unix_timestamp(dt_t, 'MM/dd/yyyy HH:mm:ss')) AS dt_t,
           Substring(Regexp_replace(Regexp_replace(dt_rm, '\\|', ' '), '\n', ' '), 1 , 250) AS dt_rm
        FROM   tcms_call
        """).createTempView("call_1_fli")
      println("call_1_fli")
      spark.sql(s"""select * from call_1_fli limit 2""").show()

      // Keeps only the 'Flickering Lights' calls.
      spark.sql("""
           select rowkey,  dt_or,  c_cb,   c_pid, ti,dt_t,dt_rm
           from call_1_fli
           where dt_cc_1_ds not in ('fail')
        """).createTempView("call_2_fli")
      println("call_2_fli")
      spark.sql(s"""select * from call_2_fli limit 2""").show()

      // Per-key call summary for the fli calls, with the same window and channel rules as the
      // other chains.
      spark.sql("""
           SELECT call_rowkey, c_pid, call_back, fpl_rep_id, rmk AS WORS_WOST_CCIN_Remarks,
             CASE
              WHEN trans = 'VRU0VRU' THEN 'IVR'
              WHEN trans LIKE '___0___' AND trans IS NOT NULL AND Rtrim(trans) NOT IN ( 'VRU0VRU', 'VRU0TFC', 'AMI0NLS','AMI0LGC', 'DMS0DMS', 'MOM0MGR', 'RPC0IHR', 'AMI0PRC' )
              THEN 'CSR'
              WHEN trans LIKE 'web%' AND ( Upper(lst_rm) LIKE '%IOS%' OR Upper(lst_rm) LIKE '%ANDROID%' ) THEN 'Mobile'
              WHEN trans LIKE 'web%' THEN 'Web'
             ELSE
              NULL
             END TRAN_CHANNEL
          FROM   (SELECT DISTINCT rowkey AS call_rowkey, c_pid,
                        CASE
                          WHEN c_cb = true THEN 'Y'
                          ELSE 'N'
                          END AS call_back,
                          First_value(dt_or)OVER ( partition BY rowkey, c_pid ORDER BY rowkey, c_pid, CASE WHEN Rtrim( dt_or) NOT IN ( 'VRU0VRU', 'VRU0TFC', 'AMI0LGC', 'AMI0NLS', 'AMI0PRC', 'DMS0DMS', 'DMS0YM3') AND Lower( Rtrim(dt_or)) NOT LIKE 'webgoxs%' THEN 1 ELSE 2 END, dt_t DESC ) AS fpl_rep_id,
                          First_value(dt_or) OVER ( partition BY rowkey, c_pid ORDER BY rowkey, c_pid, dt_t DESC ) trans,
                          First_value(dt_rm) OVER ( partition BY rowkey, c_pid ORDER BY rowkey, c_pid, dt_t DESC ) AS lst_rm,
                          First_value(dt_rm) OVER ( partition BY rowkey, c_pid ORDER BY rowkey, c_pid, CASE WHEN Rtrim( dt_or) NOT IN ( 'VRU0VRU', 'VRU0TFC', 'AMI0LGC', 'AMI0NLS', 'AMI0PRC', 'DMS0DMS', 'DMS0YM3') AND Lower( Rtrim(dt_or)) NOT LIKE 'webgoxs%' THEN 1 ELSE 2 END, dt_t ) AS rmk
                        FROM   call_2_fli) a
          GROUP  BY call_rowkey, c_pid, fpl_rep_id, call_back, trans, lst_rm, rmk
        """).createTempView("call_3_fli")
      println("call_3_fli")
      spark.sql(s"""select * from call_3_fli limit 2""").show()
      // Tags rows 'NLS Momentary'. The inner join on premise and row key drops fli tickets without
      // a matching call.
      spark.sql("""
                SELECT
                  'NLS Momentary' AS Power_condition, i.rowkey, i.tm, i.experience_duration, i.count_call_1, i.ticketstatus,
                  i.device_type, i.interruption_cause_codes, i.irpt_type_code, i.pot, i.ticket_number, i.tln_no, i.restoretime_new,
                  i.ticket_device, i.dsci, i.prem_num, j.c_pid, j.call_rowkey, j.call_back, j.fpl_rep_id, i.restoretime,
                  j.tran_channel, j.wors_wost_ccin_remarks FROM   call_back_count_fli i
                JOIN
                  call_3_fli j ON ( ( i.prem_num = j.c_pid ) AND ( i.rowkey = j.call_rowkey ) )
                GROUP  BY i.rowkey, i.tm, i.experience_duration, i.ticketstatus, i.device_type,
                i.count_call_1, i.interruption_cause_codes, i.irpt_type_code, i.pot, i.ticket_number,
                i.tln_no, i.restoretime_new, i.ticket_device, i.dsci, i.prem_num, j.c_pid, j.call_rowkey,
                j.call_back, j.fpl_rep_id, i.restoretime, j.tran_channel,j.wors_wost_ccin_remarks
                """).createTempView("ticket_call_fli")

      println("ticket_call_fli")
      spark.sql(s"""select * from ticket_call_fli limit 2""").show()
      // Stacks the four tagged sets. UNION matches columns by position, not name, so all four
      // branches must list the same columns in the same order; a reordering between branches with
      // compatible types would shift values silently. Plain UNION also removes exact duplicate
      // rows, including repeats produced by the NC channel join. A premise can still appear in
      // several branches here; prioritize picks one condition later.
      val combined = spark.sql("""
            select
                Power_condition,rowkey,count_call_1, tm,Experience_Duration,ticketStatus,Device_type,Interruption_cause_codes,Irpt_type_code,pot,ticket_number ,tln_no,restoreTime_new,ticket_device,dsci,prem_num,c_pid,call_rowkey, call_back,fpl_rep_id,restoreTime,TRAN_CHANNEL,WORS_WOST_CCIN_Remarks
            from (
                   select
                      i.Power_condition,i.rowkey,i.count_call_1, i.tm,
                      i.Experience_Duration,i.ticketStatus,i.Device_type,
                      i.Interruption_cause_codes,i.Irpt_type_code,i.pot,
                      i.ticket_number ,i.tln_no,i.restoreTime_new,i.ticket_device,
                      i.dsci,i.prem_num,i.c_pid,i.call_rowkey,i.call_back,i.fpl_rep_id,
                      i.restoreTime,i.TRAN_CHANNEL,i.WORS_WOST_CCIN_Remarks
                   from ticket_call_nc i
                   union
                   select
                      i.Power_condition,i.rowkey,i.count_call_1,
                      i.tm,i.Experience_Duration,i.ticketStatus,i.Device_type,
                      i.Interruption_cause_codes,i.Irpt_type_code,i.pot,i.ticket_number ,
                      i.tln_no,i.restoreTime_new,i.ticket_device,i.dsci,i.prem_num,
                      i.c_pid,i.call_rowkey,i.call_back,i.fpl_rep_id,i.restoreTime,
                      i.TRAN_CHANNEL,i.WORS_WOST_CCIN_Remarks
                  from
                      ticket_call_pnc i
                  union
                  select
                      i.Power_condition,i.rowkey,i.count_call_1, i.tm,i.Experience_Duration,
                      i.ticketStatus,i.Device_type,i.Interruption_cause_codes,i.Irpt_type_code,
                      i.pot,i.ticket_number ,i.tln_no,i.restoreTime_new,i.ticket_device,i.dsci,
                      i.prem_num,i.c_pid,i.call_rowkey,i.call_back,i.fpl_rep_id,i.restoreTime,
                      i.TRAN_CHANNEL,i.WORS_WOST_CCIN_Remarks
                  from
                      ticket_call_flu i
                  union
                  select
                      i.Power_condition,i.rowkey,i.count_call_1, i.tm,i.Experience_Duration,
                      i.ticketStatus,i.Device_type,i.Interruption_cause_codes,i.Irpt_type_code,
                      i.pot,i.ticket_number ,i.tln_no,i.restoreTime_new,i.ticket_device,i.dsci,
                      i.prem_num,i.c_pid,i.call_rowkey,i.call_back,i.fpl_rep_id,i.restoreTime,
                      i.TRAN_CHANNEL,i.WORS_WOST_CCIN_Remarks
                  from
                      ticket_call_fli i
            ) a """)
      println("ticket_call_fli")
      spark.sql(s"""select * from ticket_call_fli limit 2""").show()
      // persist is lazy. The rows are cached on the first action that computes combined_table, the
      // show() after tcds_call_detail_temp, and the cache then serves every later query reading
      // this view.
      combined.persist(StorageLevel.MEMORY_AND_DISK).createTempView("combined_table")

    // Adds call-detail figures per combined row, using calls for the premise that started between
    // pot and restoretime (compared as text) and ended inside the window. transfer sums ten fields
    // and is null if any field is null. Dense_rank by premise, newest start first, gives rn 1 to
    // the premise's latest call or calls across all its tickets; only those keep slid and router
    // keys. CNT_CALL_TRANSFER subtracts one unless the result would go negative, so sums 3 and 0
    // give 2 and 0. A null preferred dt_or falls back to Max(mlast_slid).
    spark.sql(s"""
            SELECT
                  ticket_number, tm, prem_num,
                  ky_prem_no, Sum(ht) AS CALL_HANDLE_TIME,
                  Sum(holdtime) AS CALL_HOLD_TIME,
                  Sum(call_speed_of_answer) CALL_SPEED_OF_ANSWER,
            CASE
                WHEN Sum(transfer) - 1 < 0 THEN Sum(transfer)
                ELSE Sum(transfer) - 1
            END  AS CNT_CALL_TRANSFER,
            Max(mlast_slid)  AS last_slid,
            Max(mroutercallkeyday) AS ROUTER_CALL_KEY_DAY,
            Min(mroutercallkey)  AS ROUTER_CALL_KEY,
            Sum(cnt_calls_merged)  AS CNT_CALLS_MERGED,
            CASE
              WHEN fpl_rep_id IS NULL THEN Max(mlast_slid)
              ELSE fpl_rep_id
            END AS fpl_rep_id,
             power_condition, rowkey, count_call_1, tm, experience_duration, ticketstatus, device_type,
            interruption_cause_codes, irpt_type_code, pot, ticket_number, tln_no, restoretime_new, ticket_device,
            dsci, prem_num, c_pid, call_rowkey, call_back, restoretime, tran_channel, wors_wost_ccin_remarks
        FROM  (
                SELECT ht,
                   holdtime,
                   ky_prem_no,
                   call_speed_of_answer,
                   transfer,
                   CASE
                     WHEN rn = 1 THEN slid
                     ELSE NULL
                   END mlast_slid,
                   CASE
                     WHEN rn = 1 THEN routercallkeyday
                     ELSE NULL
                   END mroutercallkeyday,
                   CASE
                     WHEN rn = 1 THEN routercallkey
                     ELSE NULL
                   END mroutercallkey,
                   Count(DISTINCT ( Concat(slid, routercallkeyday, routercallkey) ))
                   CNT_CALLS_MERGED,
                   power_condition, rowkey, count_call_1, tm, experience_duration, ticketstatus, device_type,
                   interruption_cause_codes, irpt_type_code, pot, ticket_number, tln_no, restoretime_new,
                   ticket_device, dsci, prem_num, c_pid, call_rowkey, call_back, fpl_rep_id, restoretime,
                   tran_channel, wors_wost_ccin_remarks
                FROM
                (
                  SELECT DISTINCT
                    c.ht, c.holdtime,
                    t.ticket_number, t.tm, t.prem_num,
                    c.transfer01 + c.transfer02 + c.transfer03 + c.transfer04 + c.transfer05 + c.transfer06 + c.transfer07 + c.transfer08 + c.transfer09 + c.transfer10 transfer,
                    c.routercallkey,
                    c.routercallkeyday,
                    c.slid,
                    c.ky_prem_no,
                    c.netqtime + c.ringtime + c.delaytime + c.localqtime call_speed_of_answer,
                    Dense_rank() OVER ( partition BY c.ky_prem_no ORDER BY c.ky_prem_no, Unix_timestamp(c.starttime, 'MM/dd/yyyy HH:mm:ss') DESC ) AS rn,
                    From_unixtime(Unix_timestamp(c.starttime, 'MM/dd/yyyy HH:mm:ss' )) AS starttime,
                    t.power_condition, t.rowkey, t.count_call_1, t.experience_duration, t.ticketstatus,
                    t.device_type, t.interruption_cause_codes, t.irpt_type_code, t.pot, t.tln_no,
                    t.restoretime_new, t.ticket_device, t.dsci, t.c_pid, t.call_rowkey, t.call_back,
                    t.fpl_rep_id, t.restoretime, t.tran_channel, t.wors_wost_ccin_remarks
                  FROM   combined_table t
                    LEFT OUTER JOIN cxa.tcds_call_detail c ON
                      ( c.ky_prem_no = t.prem_num
                        AND From_unixtime(Unix_timestamp(c.starttime, 'MM/dd/yyyy HH:mm:ss')) BETWEEN t.pot AND t.restoretime
                        AND c.callend_datetime >= Date_sub( CURRENT_DATE(), $tcds_call_detail_callend)
                      )
                )t1
                GROUP  BY
                  ht, holdtime, ky_prem_no, rn, slid, routercallkeyday, routercallkey, call_speed_of_answer,
                  transfer, power_condition, rowkey, count_call_1, tm, experience_duration, ticketstatus,
                  device_type, interruption_cause_codes, irpt_type_code, pot, ticket_number, tln_no,
                  restoretime_new, ticket_device, dsci, prem_num, c_pid, call_rowkey, call_back,
                  fpl_rep_id, restoretime, tran_channel,
                  wors_wost_ccin_remarks
                  ) t2
            GROUP  BY ticket_number, tm, ky_prem_no, power_condition, rowkey, count_call_1, tm, experience_duration,
            ticketstatus, device_type, interruption_cause_codes, irpt_type_code, pot, ticket_number, tln_no,
            restoretime_new, ticket_device, dsci, prem_num, c_pid, call_rowkey, call_back, fpl_rep_id,
            restoretime, tran_channel, wors_wost_ccin_remarks
        """).createTempView("tcds_call_detail_temp")

      println("tcds_call_detail_temp")
      // This show() is the first action over combined_table, so it also fills the persist cache.
      // CNT_CALLS_MERGED counts distinct concatenations of slid, router key day and router key. A
      // null in any of the three makes the concatenation null, which COUNT DISTINCT skips, so a
      // row with no call detail gets 0.
      spark.sql(s"""select * from tcds_call_detail_temp limit 2""").show()

      // Attaches employee details for the latest call's slid; Upper(last_slid) must equal
      // ky_user_id exactly. Concat of first and last name with a space is null when either part is
      // null. Rows with no slid or no org match keep null employee fields because of the left
      // join.
      spark.sql("""
           SELECT som.dt_start,
             Concat(som.nm_tl_1st, ' ', som.nm_tl_lst)   AS Employee_Manager,
             Concat(som.nm_rep_1st, ' ', som.nm_rep_lst) AS Employee_whole_name,
             Concat(som.nm_sup_1st, ' ', som.nm_sup_lst) AS Employee_supervisor,
             som.ky_user_id,
             som.org_name,
             som.tx_center,
             som.tx_emp_type,
             som.tx_signature,
             i.rowkey, i.tm, i.experience_duration, i.count_call_1, i.device_type, i.interruption_cause_codes,
             i.irpt_type_code, i.pot, i.ticket_number, i.tln_no, i.restoretime_new, i.ticket_device, i.dsci,
             i.prem_num, i.c_pid, i.call_rowkey, i.call_back, i.fpl_rep_id, i.restoretime, i.ticketstatus,
             i.tran_channel, i.wors_wost_ccin_remarks, i.power_condition, i.call_handle_time, i.call_hold_time,
             i.call_speed_of_answer, i.cnt_call_transfer, i.last_slid, i.router_call_key_day, i.router_call_key,
             i.cnt_calls_merged
          FROM   tcds_call_detail_temp i
             LEFT OUTER JOIN udw.survey_org_master som
             ON ( Upper(i.last_slid) = som.ky_user_id )
      """).createTempView("ticket_call_final")

      println("ticket_call_final")
      spark.sql(s"""select * from ticket_call_final limit 2""").show()

        // Runs in Redshift and counts breaker operations per feeder and day, from current_date
        // minus the configured days up to current_date. The config value is concatenated into the
        // text unquoted, so it must be integer text. The breaker view below reads the cast day
        // column back as bkr_open_dttm.
        val system_mmty_freq_bkr_query = "SELECT fdr_fpl_id,bkr_open_dttm::date,count(*) as sys_mmty_cnt from utl.breaker_operation_fact where bkr_open_dttm between current_date - " + system_mmty_freq_bkr + " and current_date group by fdr_fpl_id,bkr_open_dttm::date order by fdr_fpl_id,bkr_open_dttm::date desc"

      spark.read.format("jdbc")
        .option("driver", "com.amazon.redshift.jdbc42.Driver")
        .option("url", redshift_url)
          .option("query",system_mmty_freq_bkr_query)
        .load()
        .createTempView("voc_system_mmty_freq_rs")

      // show(1) forces the Redshift breaker query to run.
      spark.sql("""select * from voc_system_mmty_freq_rs""").show(1)

      // Sums the daily counts per feeder over the same day window, now measured with Spark's
      // current date: a feeder with 3 and 2 operations on two days gets 5.
      spark.sql(s"""
        SELECT Sum(sys_mmty_cnt) AS SYSTEM_MOMENTARY_FREQUENCY,
               fdr_fpl_id
        FROM   voc_system_mmty_freq_rs bof
        WHERE  To_date(bof.bkr_open_dttm) >= Date_sub(CURRENT_DATE(), $system_mmty_freq_bkr)
        GROUP  BY fdr_fpl_id
       """).createTempView("breaker")

      println("breaker")
      // Sample of the per-feeder sums; this action reads Redshift again because the view is not
      // cached.
      spark.sql(s"""select * from breaker limit 2""").show()

      // Loads the utl.premise_device_bridge table over JDBC as a lazy view with no column or row
      // selection of its own.
      spark.read.format("jdbc").option("driver", "com.amazon.redshift.jdbc42.Driver")
        .option("url",redshift_url)
        .option("dbtable", "utl.premise_device_bridge")
        .load().createTempView("premise_device_bridge")

      // Premise devices with effective start and end parsed to 'yyyy-MM-dd HH:mm:ss' text, plus
      // the breaker frequency of the premise's feeder. A feeder with no breaker operations leaves
      // system_momentary_frequency null.
      spark.sql("""
        SELECT p.prem_num,
           p.mtr_pt_stat_cd,
           p.ami_dvc_name,
           From_unixtime(Unix_timestamp(p.efct_strt_dttm, 'MM/dd/yyyy HH:mm:ss')) AS efct_strt_dttm,
           From_unixtime(Unix_timestamp(p.efct_end_dttm, 'MM/dd/yyyy HH:mm:ss')) AS efct_end_dttm,
           b.system_momentary_frequency
        FROM   premise_device_bridge p
         LEFT OUTER JOIN breaker b
                      ON ( p.fdr_fpl_id = b.fdr_fpl_id )
         """).createTempView("pdb")

      println("pdb")
      spark.sql(s"""select * from pdb limit 2""").show()

      // Picks the device record effective when the ticket was created: tm must be at or after
      // efct_strt_dttm and strictly before efct_end_dttm, compared as same-format text. A null end
      // time drops the row, and overlapping records for one premise duplicate it. The inner join
      // also removes premises with no device record.
      spark.sql("""
           SELECT f.*,
               p.mtr_pt_stat_cd,
               p.ami_dvc_name,
               p.efct_strt_dttm,
               p.efct_end_dttm,
               p.system_momentary_frequency
           FROM   ticket_call_final f
           JOIN pdb p ON ( p.prem_num = f.prem_num )
           WHERE  ( ( f.tm >= p.efct_strt_dttm ) AND ( f.tm < p.efct_end_dttm ) )
                """).createTempView("premise_check")

      println("premise_check")
      spark.sql(s"""select * from premise_check limit 2""").show()

      // Current premise rows only. A premise without such a row is dropped by the inner join in
      // Prem_cust_detail.
      spark.sql("""
           SELECT how_srvd_cd_ds,
               prem_num
           FROM
               udw.premise
           WHERE
                iscurrent = 1 AND crnt_row_flag = true AND rmv_flag = false
        """).createTempView("premise")

      println("premise")
      spark.sql(s"""select * from premise limit 2""").show()

      // Web contacts per account: types WORS or WOST, user id 'ZZZ0CSP' in any case, inside the
      // etl_cycle_date window. First_value over ts_ky descending gives the latest remark, cut to
      // 250 characters, and the value is the same on every row of an account. Grouping by account
      // and remark therefore leaves one row per account with the contact count and the latest
      // parsed timestamp.
      spark.sql(s"""
            SELECT cc.ky_ba,
                 Count(ts_ky) AS count_web,
                 Max(From_unixtime(Unix_timestamp(ts_ky, 'MM/dd/yyyy  HH:mm:ss'))) AS max_ts_ky,
                 last_tx_rmk  AS tx_rmk
            FROM
              (
                 SELECT
                  a.ky_ba,
                  ts_ky,
                  tx_rmk,
                  First_value(Substring(a.tx_rmk, 1, 250))
                  OVER (partition BY a.ky_ba ORDER BY ts_ky DESC ) AS last_tx_rmk
                FROM
                  udw.customer_contact_fact a
                WHERE
                  a.cd_cntc_type IN ( 'WORS', 'WOST' )
                  AND Upper(a.ky_user_id) = 'ZZZ0CSP'
                  AND a.etl_cycle_date >= Date_sub(CURRENT_DATE(), $customer_contact_fact_etl_cycle)) cc
                  GROUP  BY cc.ky_ba,last_tx_rmk """).createTempView("customer_contact_fact")

      println("customer_contact_fact")
      spark.sql(s"""select * from customer_contact_fact limit 2""").show()

      // Latest web registration status per account. Row_number by ts_created descending keeps
      // exactly one row even when two registrations share a timestamp; in that case which one is
      // kept is not determined.
      spark.sql(""" SELECT *
                  FROM
                    (
                      SELECT
                        wmr.ky_ba AS cust_acct_num,
                        wmr.cd_stat AS REGISTRATION_STATUS_CD,
                        Row_number () OVER ( partition BY wmr.ky_ba
                      ORDER BY wmr.ts_created DESC) AS rnk
                      FROM
                        udw.web_member_registration wmr
                    ) t1
                  WHERE  t1.rnk = 1 """).createTempView("web_reg")

      println("web_reg")
      spark.sql(s"""select * from web_reg limit 2""").show()

      // Per-premise customer row. The inner joins keep only premises with an account of status 2
      // and a current premise row. Month figures truncate, so 30.6 months gives 30. Length of
      // service takes origination_date unless it is '0001-01-01', then cust_stat_date under the
      // same rule, else null. Quotes and newlines become spaces before fixed-length cuts. Web
      // contacts count only when the latest one falls strictly between pot and restoretime.
      // DISTINCT absorbs repeats from market_area and premise_decode, which add no columns but can
      // match several rows.
      spark.sql(s"""
           SELECT DISTINCT
              a.prem_num,
              a.tm AS tckt_crte_dttm,
              'V006' AS cd_survey,
              ha.cust_acct_num AS account_no,
              Int(Months_between(CURRENT_DATE(), ha.acct_open_date)) AS Account_LOS,
              Regexp_replace(Concat(ha.acct_tphn_area_cd, ha.acct_tphn_num),
              '-', '') AS Acct_phone_no,
              Int(Months_between(CURRENT_DATE(), CASE WHEN ha.origination_date != '0001-01-01' AND ha.origination_date IS NOT NULL THEN ha.origination_date WHEN ha.origination_date = '0001-01-01' AND ha.cust_stat_date != '0001-01-01' THEN ha.cust_stat_date ELSE NULL END)) AS Customer_Length_of_Svc,
              Substring(Regexp_replace(Regexp_replace(ha.full_name, '\\"', ' '), '\n', ' '), 1, 60) AS CUSTOMER_NAME,
              Int(a.experience_duration) AS Experience_Duration,
              CASE
                WHEN e.spanish_lang_fl = true THEN 10
                ELSE 9
              END AS Language,
              Regexp_replace(Concat(ha.tphn_area_cd, ha.cust_tphn_num), '-', '') AS other_phone_no,
              Substring(Regexp_replace(Regexp_replace(ha.prem_addr_cplt, '\\"', ' '), '\n', ' '), 1, 45) AS premise_address,
              Substring(Regexp_replace(Regexp_replace(ha.prem_city, '\\"', ' '), '\n', ' '), 1, 35) AS Prem_City,
              ha.dstr_cd AS prem_district_cd,
              ha.cnty_cd AS Prem_County_CD,
              ha.rate_schd_cd,
              ha.rev_cd AS Revenue_CD,
              ha.rider_cd,
              ha.mesp_cd AS Medical_Essential_Customer,
              ha.acct_open_date,
              ha.cust_num,
              CASE
                WHEN cc.max_ts_ky > a.pot
                     AND cc.max_ts_ky < a.restoretime THEN cc.count_web
                ELSE 0
              END AS Count_of_Web_for_transaction,
              CASE
                WHEN a.call_back = 'Y' THEN 'Y'
                WHEN a.call_back = 'N' THEN 'N'
                ELSE 'N'
              END AS call_back,
              Date_format(a.tm, 'EEEEEEE') AS Day_of_week_of_outage,
              a.device_type,
              a.rowkey AS dw_tckt_key,
              a.interruption_cause_codes,
              a.irpt_type_code,
              sa.mgr_area_code AS MANAGEMENT_AREA,
              a.power_condition,
              a.pot AS pwr_off_dttm,
              sa.srv_ctr_name,
              CASE
                WHEN Hour(a.tm) >= 7
                     AND Hour(a.tm) <= 15 THEN '7am-3pm'
                WHEN Hour(a.tm) > 15
                     AND Hour(a.tm) <= 23 THEN '3pm-11pm'
                WHEN Hour(a.tm) > 23
                      OR Hour(a.tm) < 7 THEN '11pm-7am'
              END AS Shift_time_of_Outage_ticket,
              a.ticketstatus AS tckt_stat_code,
              a.ticket_number AS trbl_tckt_num,
              a.tln_no,
              ac.fpsc_fl AS PSC_Compliant_Flag,
              a.dsci,
              a.last_slid,
              a.router_call_key_day,
              a.router_call_key,
              a.cnt_calls_merged,
              Substring(Regexp_replace(Regexp_replace(Substring(cam.acct_mgr_id, 7, 15), '\\"', ' '), '\n', ' '), 1, 50)  as  acct_mgr_name,
              cam.assign_acct_code FPL_ASSIGNEDACCOUNT,
              CASE
                WHEN e.opt_out_fl = true THEN 'Y'
                WHEN e.opt_out_fl = false THEN 'N'
              END AS FL_OPT_OUT,
              'P' AS CD_E_MAIL_STAT,
              From_unixtime(Unix_timestamp()) AS ts_ky,
              CASE
                WHEN ac.fpsc_fl = 'Y' THEN 2
                WHEN ac.fpsc_fl = 'N' THEN 0
              END AS CD_FPSC,
              wmr.registration_status_cd,
              a.ami_dvc_name,
              CASE
                WHEN a.power_condition = 'NC' THEN a.irpt_type_code
                WHEN a.power_condition = 'PNC' THEN a.irpt_type_code
                when a.Power_condition='NLS Momentary' then a.Power_condition
                WHEN a.power_condition = 'NLS Fluctuation' THEN a.power_condition
              END AS Outage_Type,
              a.wors_wost_ccin_remarks,
              Int(a.count_call_1) AS count_call_1,
              a.call_hold_time,
              a.call_speed_of_answer,
              a.cnt_call_transfer,
              a.efct_strt_dttm,
              a.efct_end_dttm,
              Date_sub(CURRENT_DATE, $outage_frequency_date) AS start_date,
              a.restoretime,
              a.restoretime_new,
              a.mtr_pt_stat_cd,
              a.tran_channel,
              a.fpl_rep_id,
              a.call_handle_time,
              a.system_momentary_frequency,
              Int(Months_between(CURRENT_DATE(), a.dt_start)) AS dt_start,
              Substring(Regexp_replace(Regexp_replace(a.employee_manager, '\\"', ' '), '\n', ' '), 1, 40) as employee_manager,
              Substring(Regexp_replace(Regexp_replace(a.employee_whole_name, '\\"', ' '), '\n', ' '), 1, 40) as employee_whole_name,
              Substring(Regexp_replace(Regexp_replace(a.employee_supervisor, '\\"', ' '), '\n', ' '), 1, 40) as employee_supervisor,
              a.ky_user_id,
              Substring(Regexp_replace(Regexp_replace(a.org_name, '\\"', ' '), '\n', ' '), 1, 60) as org_name,
              Substring(Regexp_replace(Regexp_replace(a.tx_center, '\\"', ' '), '\n', ' '), 1, 30) as tx_center,
              a.tx_emp_type,
              Substring(Regexp_replace(Regexp_replace(a.tx_signature, '\\"', ' '), '\n', ' '), 1, 30) as tx_signature,
              Cast(d.aor_code AS INT) * 10 regn_cd,
              f.fl_business AS FL_BUS_CUST,
              p.how_srvd_cd_ds AS how_served
           FROM   premise_check a
           JOIN udw.acct_prem_cust ha ON ( a.prem_num = ha.prem_num AND ha.acct_stat_cd = 2 )
           LEFT OUTER JOIN udw.email_preference e
                    ON ( ha.cust_acct_num = e.cust_acct_num
                         AND e.email_stat_code = 'A'
                         AND e.crnt_row_flag = true
                         AND e.rmv_flag = false )
           LEFT OUTER JOIN udw.account ac
                    ON ( ha.cust_acct_num = ac.cust_acct_num
                         AND ha.prem_num = ac.prem_num
                         AND ac.crnt_row_flag = true
                         AND ac.rmv_flag = false )
           LEFT OUTER JOIN udw.market_area ma
                    ON ( ha.cnty_cd = ma.cnty_cd )
           JOIN premise p
                    ON ( a.prem_num = p.prem_num )
           LEFT OUTER JOIN udw.service_area sa
                    ON ( sa.srv_ctr_code = a.dsci )
           LEFT OUTER JOIN udw.district d
                    ON ( ha.dstr_cd = d.dstr_code )
           LEFT OUTER JOIN udw.premise_decode pd
                    ON ( pd.code_name = 'cnty_cd'
                         AND pd.code_value = ha.cnty_cd )
           LEFT OUTER JOIN customer_contact_fact cc
                    ON ( cc.ky_ba = ha.cust_acct_num )
           LEFT OUTER JOIN udw.crm_account_manager_lookup cam
                    ON ( cam.ky_ba = ha.cust_acct_num )
           LEFT OUTER JOIN udw.bus_cust_flag f
                    ON ( ha.cust_acct_num = f.ky_ba )
           LEFT OUTER JOIN web_reg wmr
                    ON ( wmr.cust_acct_num = ha.cust_acct_num )""").createTempView("Prem_cust_detail")

      println("Prem_cust_detail")
      // This action runs the whole enrichment chain from combined_table onward, reading the cached
      // combined rows.
      spark.sql(s"""select * from Prem_cust_detail limit 2""").show()

      // One-hot flags: each row gets 'Y' in exactly the flag column of its condition and 'N' in
      // the others. A condition outside the four gives 'N' in all four.
      spark.sql(s"""
      SELECT prem_num,account_no,cust_num,
      CASE WHEN power_condition='NC' THEN 'Y' ELSE 'N' END AS NC_FLAG,
      CASE WHEN power_condition='PNC' THEN 'Y' ELSE 'N' END AS PNC_FLAG,
      CASE WHEN power_condition='NLS Fluctuation' THEN 'Y' ELSE 'N' END AS FLU_FLAG,
      CASE WHEN power_condition='NLS Momentary' THEN 'Y' ELSE 'N' END AS FLI_FLAG
      FROM Prem_cust_detail """).createTempView("prio")

      println("prio")
      spark.sql(s"""select * from prio limit 2""").show()

      // Max over 'Y' and 'N' yields 'Y' whenever any row of the premise, account and customer has
      // that condition, since 'Y' sorts after 'N'. A customer with NC and NLS Momentary rows gets
      // NC_FLAG 'Y' and FLI_FLAG 'Y'.
      spark.sql(s"""
        SELECT max(NC_FLAG) as NC_FLAG,max(PNC_FLAG) as PNC_FLAG,max(FLU_FLAG) as FLU_FLAG,
          max(FLI_FLAG)  as FLI_FLAG,prem_num,account_no,cust_num
        FROM prio
        GROUP BY prem_num,account_no,cust_num """).createTempView("prio_1")

      println("prio_1")
      spark.sql(s"""select * from prio_1 limit 2""").show()

      // Keeps one row per ticket create time, premise and customer, preferring NC, then PNC, then
      // NLS Fluctuation, then NLS Momentary. If one customer has PNC and NLS Momentary rows at the
      // same create time, the PNC row survives and carries both flags. The flags come from all
      // create times for the customer, while the ranking is per create time. Ties within one
      // condition are broken arbitrarily by Row_number.
      spark.sql(s"""
        select e.* from (
        select d.*,NC_FLAG,PNC_FLAG,FLU_FLAG,FLI_FLAG,
        Row_number() OVER (
                          partition BY d.tckt_crte_dttm, d.prem_num, d.cust_num
                          ORDER BY tckt_crte_dttm, d.prem_num, d.cust_num,
                           CASE
                           WHEN d.power_condition='NC' THEN 1
                           WHEN d.power_condition='PNC' THEN 2
                           WHEN d.power_condition='NLS Fluctuation' THEN 3
                           WHEN d.power_condition='NLS Momentary' THEN 4 END) rn from prio_1
                           c inner join Prem_cust_detail d on c.prem_num=d.prem_num and c.account_no=d.account_no and c.cust_num=d.cust_num
                           )e where rn = 1
         """).createTempView("prioritize")

      println("prioritize")
      spark.sql(s"""select * from prioritize limit 2""").show()

    // count() is an action that runs the whole chain up to prioritize once; the number is not
    // kept.
    spark.sql("select * from prioritize").count()

      // Counts short meter events per row: outage seconds under 60, type POWER_FAIL or ZERO_CROSS,
      // inside the device's effective window, on or after the account open date and start_date,
      // with an outage date inside the configured window. COUNT of a column skips the nulls of
      // unmatched left-join rows, so no events gives 0. Events of 12, 45 and 75 seconds give 2
      // here, and the 75-second one counts in the next view. Only rows with meter status 'A' pass.
      spark.sql(s"""
          SELECT a.prem_num, a.tckt_crte_dttm, a.cd_survey, a.account_no, a.account_los, a.acct_phone_no,
                 a.customer_length_of_svc, a.customer_name, a.experience_duration, a.language, a.other_phone_no,
                 a.premise_address, a.prem_city, a.prem_district_cd, a.prem_county_cd, a.regn_cd, a.fl_bus_cust,
                 a.rate_schd_cd, a.revenue_cd, a.rider_cd, a.tran_channel, a.fpl_rep_id, a.dt_start, a.employee_manager,
                 a.employee_whole_name, a.employee_supervisor, a.ky_user_id, a.org_name, a.tx_center, a.tx_emp_type,
                 a.tx_signature, a.count_of_web_for_transaction, a.call_back, a.day_of_week_of_outage, a.device_type,
                 a.dw_tckt_key, a.how_served, a.interruption_cause_codes, a.irpt_type_code, a.management_area, a.medical_essential_customer,
                 a.power_condition, a.pwr_off_dttm, a.srv_ctr_name, a.shift_time_of_outage_ticket, a.tckt_stat_code, a.trbl_tckt_num,
                 a.tln_no, a.psc_compliant_flag, a.dsci, a.acct_mgr_name, a.fpl_assignedaccount, a.fl_opt_out, a.cd_e_mail_stat, a.ts_ky,
                 a.cd_fpsc, a.outage_type, a.wors_wost_ccin_remarks, a.cust_num, a.count_call_1, a.restoretime, a.registration_status_cd,
                 a.acct_open_date, a.ami_dvc_name, a.efct_strt_dttm, a.efct_end_dttm, a.start_date, a.mtr_pt_stat_cd, a.call_handle_time,
                 a.call_hold_time, a.call_speed_of_answer, a.cnt_call_transfer, a.router_call_key_day, a.router_call_key, a.cnt_calls_merged,
                 a.last_slid, a.restoretime_new, a.system_momentary_frequency,a.NC_FLAG,a.PNC_FLAG,a.FLU_FLAG,a.FLI_FLAG,
                 Count(mof.outg_scnd) AS METER_MOMENTARY_FREQUENCY
        FROM   prioritize a
        LEFT OUTER JOIN stage.meter_outage_fact mof
                    ON ( a.ami_dvc_name = mof.ami_dvc_name
                         AND a.efct_strt_dttm <= mof.mtr_evnt_tmstmp
                         AND mof.mtr_evnt_tmstmp < a.efct_end_dttm
                         AND To_date(mof.mtr_evnt_tmstmp) >= a.acct_open_date
                         AND mof.outg_scnd IS NOT NULL
                         AND mof.outg_scnd < 60
                         AND To_date(mof.mtr_outg_tmstmp) >= Date_sub(CURRENT_DATE(), $meter_outage_fact_tmstmp)
                         AND To_date(mof.mtr_evnt_tmstmp) >= a.start_date
                         AND To_date(a.efct_end_dttm) >= a.start_date
                         AND To_date(a.efct_end_dttm) > a.acct_open_date
                         AND mof.mtr_loss_dtction_type IN ( 'POWER_FAIL', 'ZERO_CROSS' ) )
        WHERE  a.mtr_pt_stat_cd = 'A'
        GROUP  BY a.prem_num, a.tckt_crte_dttm, a.cd_survey, a.account_no, a.account_los, a.acct_phone_no, a.customer_length_of_svc,
                  a.customer_name, a.experience_duration, a.language, a.other_phone_no, a.premise_address, a.prem_city, a.prem_district_cd,
                  a.prem_county_cd, a.regn_cd, a.fl_bus_cust, a.rate_schd_cd, a.revenue_cd, a.rider_cd, a.tran_channel, a.fpl_rep_id,
                  a.dt_start, a.employee_manager, a.employee_whole_name, a.employee_supervisor, a.ky_user_id, a.org_name, a.tx_center,
                  a.tx_emp_type, a.tx_signature, a.count_of_web_for_transaction, a.call_back, a.day_of_week_of_outage, a.device_type,
                  a.dw_tckt_key, a.how_served, a.interruption_cause_codes, a.irpt_type_code, a.management_area, a.medical_essential_customer,
                  a.power_condition, a.pwr_off_dttm, a.srv_ctr_name, a.shift_time_of_outage_ticket, a.tckt_stat_code, a.trbl_tckt_num,
                  a.tln_no, a.psc_compliant_flag, a.dsci, a.acct_mgr_name, a.fpl_assignedaccount, a.fl_opt_out, a.cd_e_mail_stat, a.ts_ky,
                  a.cd_fpsc, a.outage_type, a.wors_wost_ccin_remarks, a.cust_num, a.count_call_1, a.restoretime, a.registration_status_cd,
                  a.acct_open_date, a.ami_dvc_name, a.efct_strt_dttm, a.efct_end_dttm, a.start_date, a.mtr_pt_stat_cd, a.call_handle_time,
                  a.call_hold_time, a.call_speed_of_answer, a.cnt_call_transfer, a.router_call_key_day, a.router_call_key, a.cnt_calls_merged,
                  a.last_slid, a.restoretime_new, a.system_momentary_frequency,a.NC_FLAG,a.PNC_FLAG,a.FLU_FLAG,a.FLI_FLAG
        """).createTempView("meter_outage1")
      println("meter_outage1")
      // Sample output; the action runs the short-event join against stage.meter_outage_fact.
      spark.sql(s"""select * from meter_outage1 limit 2""").show()

      // Same join for events of 60 seconds or more, without the mtr_outg_tmstmp window, giving
      // OUTAGE_FREQUENCY next to the carried-over short-event count.
      spark.sql(s"""
        SELECT a.prem_num, a.tckt_crte_dttm, a.cd_survey, a.account_no, a.account_los, a.acct_phone_no,
               a.customer_length_of_svc, a.customer_name, a.experience_duration, a.language, a.other_phone_no,
               a.premise_address, a.prem_city, a.prem_district_cd, a.prem_county_cd, a.regn_cd, a.fl_bus_cust,
               a.rate_schd_cd, a.revenue_cd, a.rider_cd, a.tran_channel, a.fpl_rep_id, a.dt_start, a.employee_manager,
               a.employee_whole_name, a.employee_supervisor, a.ky_user_id, a.org_name, a.tx_center, a.tx_emp_type,
               a.tx_signature, a.count_of_web_for_transaction, a.call_back, a.day_of_week_of_outage, a.device_type,
               a.dw_tckt_key, a.how_served, a.interruption_cause_codes, a.irpt_type_code, a.management_area, a.medical_essential_customer,
               a.power_condition, a.pwr_off_dttm, a.srv_ctr_name, a.shift_time_of_outage_ticket, a.tckt_stat_code,
               a.trbl_tckt_num, a.tln_no, a.psc_compliant_flag, a.dsci, a.acct_mgr_name, a.fpl_assignedaccount,
               a.fl_opt_out, a.cd_e_mail_stat, a.ts_ky, a.cd_fpsc, a.outage_type, a.wors_wost_ccin_remarks, a.cust_num,
               a.count_call_1, a.restoretime, a.registration_status_cd, a.acct_open_date, a.ami_dvc_name, a.efct_strt_dttm,
               a.efct_end_dttm, a.start_date, a.mtr_pt_stat_cd, a.call_handle_time, a.call_hold_time, a.call_speed_of_answer,
               a.cnt_call_transfer, a.router_call_key_day, a.router_call_key, a.cnt_calls_merged, a.last_slid,
               a.restoretime_new, a.system_momentary_frequency, a.meter_momentary_frequency,a.NC_FLAG,a.PNC_FLAG,a.FLU_FLAG,a.FLI_FLAG,
               Count(mof.outg_scnd) AS OUTAGE_FREQUENCY
        FROM   meter_outage1 a
        LEFT OUTER JOIN stage.meter_outage_fact mof
                 ON ( a.ami_dvc_name = mof.ami_dvc_name
                 AND a.efct_strt_dttm <= mof.mtr_evnt_tmstmp
                 AND mof.mtr_evnt_tmstmp < a.efct_end_dttm
                 AND To_date(mof.mtr_evnt_tmstmp) >= a.acct_open_date
                 AND mof.outg_scnd IS NOT NULL
                 AND mof.outg_scnd >= 60
                 AND To_date(mof.mtr_evnt_tmstmp) >= a.start_date
                 AND To_date(a.efct_end_dttm) >= a.start_date
                 AND To_date(a.efct_end_dttm) > a.acct_open_date
                 AND mof.mtr_loss_dtction_type IN ( 'POWER_FAIL', 'ZERO_CROSS' ) )
        WHERE  a.mtr_pt_stat_cd = 'A'
        GROUP  BY a.prem_num, a.tckt_crte_dttm, a.cd_survey, a.account_no, a.account_los, a.acct_phone_no,
                  a.customer_length_of_svc, a.customer_name, a.experience_duration, a.language, a.other_phone_no,
                  a.premise_address, a.prem_city, a.prem_district_cd, a.prem_county_cd, a.regn_cd, a.fl_bus_cust,
                  a.rate_schd_cd, a.revenue_cd, a.rider_cd, a.tran_channel, a.fpl_rep_id, a.dt_start, a.employee_manager,
                  a.employee_whole_name, a.employee_supervisor, a.ky_user_id, a.org_name, a.tx_center, a.tx_emp_type,
                  a.tx_signature, a.count_of_web_for_transaction, a.call_back, a.day_of_week_of_outage, a.device_type,
                  a.dw_tckt_key, a.how_served, a.interruption_cause_codes, a.irpt_type_code, a.management_area,
                  a.medical_essential_customer, a.power_condition, a.pwr_off_dttm, a.srv_ctr_name, a.shift_time_of_outage_ticket,
                  a.tckt_stat_code, a.trbl_tckt_num, a.tln_no, a.psc_compliant_flag, a.dsci, a.acct_mgr_name, a.fpl_assignedaccount,
                  a.fl_opt_out, a.cd_e_mail_stat, a.ts_ky, a.cd_fpsc, a.outage_type, a.wors_wost_ccin_remarks, a.cust_num,
                  a.count_call_1, a.restoretime, a.registration_status_cd, a.acct_open_date, a.ami_dvc_name, a.efct_strt_dttm,
                  a.efct_end_dttm, a.start_date, a.mtr_pt_stat_cd, a.call_handle_time, a.call_hold_time, a.call_speed_of_answer,
                  a.cnt_call_transfer, a.router_call_key_day, a.router_call_key, a.cnt_calls_merged, a.last_slid,
                  a.restoretime_new, a.system_momentary_frequency,a.NC_FLAG,a.PNC_FLAG,a.FLU_FLAG,a.FLI_FLAG,
                  a.meter_momentary_frequency """).createTempView("meter_outage")
      println("meter_outage")
      // Sample output; the action runs the long-event count.
      spark.sql(s"""select * from meter_outage limit 2""").show()
      // Reads the row cap from the newest cd_cc_param 113 row that is effective today and has
      // cd_stat 2. A stored value such as 2500.00 becomes the cap 2500. With no qualifying row, or
      // a null value, the cap falls back to "0", which makes the extract empty and skips the
      // write.
      val limit_df =spark.sql("""SELECT rt_at_valu
            FROM   (
                    SELECT rt_at_valu,
                           ts_ky
                    FROM   udw_stage.cc_param_factors
                    WHERE  cd_cc_param = 113
                           AND dt_eff <= CURRENT_DATE()
                           AND dt_term >= CURRENT_DATE()
                           AND cd_stat = 2
                    ORDER  BY ts_ky DESC
        LIMIT  1)a  """)

      // integer part of the parameter value, "0" when it cannot be read
      val lim = Try(limit_df.head.get(0).toString.split("\\.")(0)).getOrElse("0")

       // ky_email_comm_no joins 'V006', the yyyyMMdd date rundate days back, a condition digit (NC
       // 1, PNC 2, NLS Fluctuation 3, NLS Momentary 4), a six-digit row number and 'B'. Numbering
       // restarts per branch, so the second branch's third row, if PNC, reads
       // V006<yyyyMMdd>2000003B. The first branch keeps NC rows with nonzero channel minutes whose
       // meter outage and restore lie within 60 seconds outside pot and restoretime, or whose lone
       // restore falls between pot and restoretime_new. The second keeps PNC and NLS rows with
       // zero or absent minutes.
       val extract_df =  spark.sql(
         s"""
          select * from (
            SELECT
                'DL' AS source_app,
                 Concat(a.cd_survey, From_unixtime(Unix_timestamp(Date_sub(CURRENT_DATE,$rundate),'yyyy-MM-dd'),'yyyyMMdd'),
              CASE
                  WHEN a.power_condition='NC' THEN 1
                  WHEN a.power_condition='PNC' THEN 2
                  WHEN a.power_condition='NLS Fluctuation' THEN 3
                  WHEN a.power_condition='NLS Momentary' THEN 4
                  WHEN a.power_condition='Planned' THEN 5
              END, Lpad(Row_number()OVER (ORDER BY a.prem_num,a.tckt_crte_dttm,a.trbl_tckt_num ),6,0), 'B') AS ky_email_comm_no,
              a.cd_survey                     AS survey_code,
              ''                              AS email,
              a.ts_ky                         AS ts_ky,
              a.account_no,
              a.account_los,
              a.acct_phone_no,
              ''                              AS mobile_number,
              a.customer_length_of_svc        AS customer_los,
              a.customer_name,
              a.experience_duration,
              a.language,
              a.other_phone_no,
              a.premise_address               AS address,
              a.prem_city                     AS city,
              a.prem_district_cd              AS cd_premise_district,
              a.prem_county_cd                AS cd_prem_county,
              a.regn_cd                       AS cd_prem_region,
              Substring(a.acct_mgr_name,1,20) AS customer_account_manager ,
              ''                              AS customer_type,
              ''                              AS customer_type_recode,
              a.rate_schd_cd                  AS cd_rate_schedule,
              a.revenue_cd                    AS cd_revenue,
              a.rider_cd                      AS cd_rider,
              ''                              AS advocacy_segment,
              ''                              AS dma,
              m.cnt_proac_outage_alrt_email,
              m.cnt_proac_outage_alrt_text,
              m.cnt_proac_outage_alrt_voice,
              ''                              As CNT_PRO_SRV_MAINT_ALRT_EMAIL,
              ''                              As CNT_PRO_SRV_MAINT_ALRT_TEXT,
              ''                              As CNT_PRO_SRV_MAINT_ALRT_VOICE,
              a.tran_channel,
              a.tran_channel AS tran_channel_orig,
              a.cnt_calls_merged,
              a.call_handle_time,
              a.call_hold_time,
              a.call_speed_of_answer,
              a.cnt_call_transfer,
              m.inbound_csr_calls_count,
              m.inbound_ivr_calls_count,
              ''                              AS mob_app_transaction_count,
              a.count_of_web_for_transaction  AS web_transaction_count,
              a.dt_start                      AS job_role_duration,
              a.employee_manager              AS emp_manager_name_level2,
              a.employee_whole_name           AS employee_name,
              a.employee_supervisor           AS emp_manager_name_level1,
              a.ky_user_id                    AS ky_user_id,
              a.org_name                      AS org_name,
              ''                              AS recorded_call,
              a.router_call_key,
              a.router_call_key_day,
              a.tx_center                     AS tx_center,
              a.tx_emp_type                   AS tx_emp_type,
              a.tx_signature                  AS tx_signature,
              ''                              AS mobile_app_first_launch,
              a.registration_status_cd,
              m.crew_truck_code,
              m.cust_min_of_interruption,
              a.call_back                     AS fl_customer_call_back,
              a.count_call_1                  AS customer_call_back_counts,
              a.day_of_week_of_outage         AS day_of_week_outage,
              a.device_type                   AS device_type,
              a.dw_tckt_key                   AS dw_tckt_key,
              m.etr_compliance_count,
              m.etr_noncompliant_count,
              a.how_served                    AS cd_how_served,
              a.interruption_cause_codes      AS interruption_cause_codes,
              a.irpt_type_code                AS irpt_type_code,
              m.ivgt_id,
              ''                              AS long_dura_srvc_ob_calls,
              a.management_area,
              medical_essential_customer      AS cd_equipment,
              a.meter_momentary_frequency,
              a.system_momentary_frequency,
              m.etr_changes,
              m.outage_duration,
              a.outage_frequency,
              a.power_condition               AS condition,
              a.outage_type                   AS outage_type,
              a.pwr_off_dttm                  AS issue_date,
              a.dsci                          AS service_center,
              a.shift_time_of_outage_ticket   AS shift_time_of_outage,
              a.tckt_crte_dttm,
              a.tckt_stat_code,
              a.trbl_tckt_num AS ticket_number,
              a.tln_no,
              a.wors_wost_ccin_remarks AS ccin_remarks,
              a.cd_e_mail_stat,
              a.prem_num AS prem_no,
              a.cust_num AS cust_no,
              a.cd_fpsc,
              a.fpl_assignedaccount AS cd_assigned_account,
              a.fl_bus_cust,
              a.fl_opt_out,
              '' as Flickering_Type,
              a.NC_FLAG as NC_FLAG,
              a.PNC_FLAG as PNC_FLAG,
              a.FLU_FLAG as FLU_FLAG,
              a.FLI_FLAG as FLIFLAG
        FROM
            meter_outage a
        LEFT OUTER JOIN voc_channel_mgt_info_df1 m
          ON              To_date(m.tckt_crte_dttm) =To_date(a.tckt_crte_dttm)
          AND             m.trbl_tckt_num= a.trbl_tckt_num
          AND             m.prem_num = a.prem_num
        WHERE
          a.power_condition = 'NC' AND m.cust_min_of_interruption IS NOT NULL and m.cust_min_of_interruption <> 0
          AND   (( m.mtr_outg_tmstmp >= From_unixtime(Unix_timestamp(a.pwr_off_dttm,'yyyy-MM-dd HH:mm:ss')-60)
          AND m.mtr_restor_tmstmp <= From_unixtime(Unix_timestamp(a.restoretime,'yyyy-MM-dd HH:mm:ss')+60)
          AND m.mtr_restor_tmstmp >= m.mtr_outg_tmstmp)
          OR   ( m.mtr_restor_tmstmp BETWEEN a.pwr_off_dttm AND a.restoretime_new AND m.mtr_outg_tmstmp IS NULL))
        UNION
        SELECT
          'DL' AS source_app,
          Concat(a.cd_survey, From_unixtime(Unix_timestamp(Date_sub(CURRENT_DATE,$rundate),'yyyy-MM-dd'),'yyyyMMdd'),
          CASE
              WHEN a.power_condition='NC' THEN 1
              WHEN a.power_condition='PNC' THEN 2
              WHEN a.power_condition='NLS Fluctuation' THEN 3
              WHEN a.power_condition='NLS Momentary' THEN 4
              WHEN a.power_condition='Planned' THEN 5
          END,
          Lpad(Row_number()OVER (ORDER BY a.prem_num,a.tckt_crte_dttm,a.trbl_tckt_num ),6,0), 'B') AS ky_email_comm_no,
          a.cd_survey                     AS survey_code,
          ''                              AS email,
          a.ts_ky                         AS ts_ky,
          a.account_no,
          a.account_los,
          a.acct_phone_no,
          ''                              AS mobile_number,
          a.customer_length_of_svc        AS customer_los,
          a.customer_name,
          a.experience_duration,
          a.language,
          a.other_phone_no,
          a.premise_address               AS address,
          a.prem_city                     AS city,
          a.prem_district_cd              AS cd_premise_district,
          a.prem_county_cd                AS cd_prem_county,
          a.regn_cd                       AS cd_prem_region,
          Substring(a.acct_mgr_name,1,20) AS customer_account_manager ,
          ''                              AS customer_type,
          ''                              AS customer_type_recode,
          a.rate_schd_cd                  AS cd_rate_schedule,
          a.revenue_cd                    AS cd_revenue,
          a.rider_cd                      AS cd_rider,
          ''                              AS advocacy_segment,
          ''                              AS dma,
          m.cnt_proac_outage_alrt_email,
          m.cnt_proac_outage_alrt_text,
          m.cnt_proac_outage_alrt_voice,
          ''                              As CNT_PRO_SRV_MAINT_ALRT_EMAIL,
          ''                              As CNT_PRO_SRV_MAINT_ALRT_TEXT,
          ''                              As CNT_PRO_SRV_MAINT_ALRT_VOICE,
          a.tran_channel,
          a.tran_channel AS tran_channel_orig,
              a.cnt_calls_merged,
              a.call_handle_time,
              a.call_hold_time,
              a.call_speed_of_answer,
              a.cnt_call_transfer,
              m.inbound_csr_calls_count,
              m.inbound_ivr_calls_count,
              ''                              AS mob_app_transaction_count,
              a.count_of_web_for_transaction  AS web_transaction_count,
              a.dt_start                      AS job_role_duration,
              a.employee_manager              AS emp_manager_name_level2,
              a.employee_whole_name           AS employee_name,
              a.employee_supervisor           AS emp_manager_name_level1,
              a.ky_user_id                    AS ky_user_id,
              a.org_name                      AS org_name,
              ''                              AS recorded_call,
              a.router_call_key,
              a.router_call_key_day,
              a.tx_center                     AS tx_center,
              a.tx_emp_type                   AS tx_emp_type,
              a.tx_signature                  AS tx_signature,
              ''                              AS mobile_app_first_launch,
              a.registration_status_cd,
              m.crew_truck_code,
              m.cust_min_of_interruption,
              a.call_back                     AS fl_customer_call_back,
              a.count_call_1                  AS customer_call_back_counts,
              a.day_of_week_of_outage         AS day_of_week_outage,
              a.device_type                   AS device_type,
              a.dw_tckt_key                   AS dw_tckt_key,
              m.etr_compliance_count,
              m.etr_noncompliant_count,
              a.how_served                    AS cd_how_served,
              a.interruption_cause_codes      AS interruption_cause_codes,
              a.irpt_type_code                AS irpt_type_code,
              m.ivgt_id,
              ''                              AS long_dura_srvc_ob_calls,
              a.management_area,
              medical_essential_customer      AS cd_equipment,
              a.meter_momentary_frequency,
              a.system_momentary_frequency,
              m.etr_changes,
                                                        CASE
              WHEN a.power_condition = 'PNC' THEN m.outage_duration
                        WHEN a.power_condition in ('NLS Fluctuation','NLS Momentary') then ''
              ELSE m.outage_duration
                                                        END AS outage_duration,
              a.outage_frequency,
              a.power_condition               AS condition,
              a.outage_type                   AS outage_type,
              a.pwr_off_dttm                  AS issue_date,
              a.dsci                          AS service_center,
              a.shift_time_of_outage_ticket   AS shift_time_of_outage,
              a.tckt_crte_dttm,
              a.tckt_stat_code,
              a.trbl_tckt_num AS ticket_number,
              a.tln_no,
              a.wors_wost_ccin_remarks AS ccin_remarks,
              a.cd_e_mail_stat,
              a.prem_num AS prem_no,
              a.cust_num AS cust_no,
              a.cd_fpsc,
              a.fpl_assignedaccount AS cd_assigned_account,
              a.fl_bus_cust,
              a.fl_opt_out,
              Regexp_replace(
              CASE
                WHEN power_condition='NLS Momentary' THEN 'Momentary - TCMS stack'
                ELSE ''
              END, '\u00e2\u20ac\u201c', '-') AS Flickering_Type,
              a.NC_FLAG as NC_FLAG,
              a.PNC_FLAG as PNC_FLAG,
              a.FLU_FLAG as FLU_FLAG,
              a.FLI_FLAG as FLIFLAG
              FROM
                meter_outage a
              LEFT OUTER JOIN voc_channel_mgt_info_df1 m
                ON              To_date(m.tckt_crte_dttm) =To_date(a.tckt_crte_dttm)
                AND             m.trbl_tckt_num= a.trbl_tckt_num
                AND             m.prem_num = a.prem_num
              WHERE           a.power_condition in ('NLS Fluctuation','NLS Momentary','PNC') AND (m.cust_min_of_interruption = 0 OR m.cust_min_of_interruption IS NULL)
          )final limit $lim
       """)

      // count is the first action on the extract. persist is applied only after count and show, so
      // both compute the extract without caching it, and the insert below computes it again from
      // the views.
      val rcd_cnt_tot = extract_df.count
      extract_df.show(1)
      // Registers the extract as finalextract, the name the INSERT statement reads it by.
      extract_df.persist(StorageLevel.MEMORY_AND_DISK).createTempView("finalextract")
      println(s""">>> UnPlanned Extract count IS :$rcd_cnt_tot""")
        // Write the extract to the target directory only when it has records
        if (rcd_cnt_tot > 0) {
          // INSERT OVERWRITE DIRECTORY replaces everything under hdfs_path with '|'-delimited text
          // files, one line per row; this delimiter is why pipes were turned into spaces in the
          // call remarks. The path is wrapped in double quotes, so it must not itself contain a
          // double quote.
          val query = " insert overwrite directory " + s""""$hdfs_path"""" + " ROW FORMAT DELIMITED FIELDS TERMINATED BY '|' STORED AS TEXTFILE " +
            "select * from finalextract"
          // Runs the statement; Spark evaluates finalextract here and caches it under the persist
          // set above.
          spark.sql(query)
        }
        else {
          // Empty extract: the target directory is left as it was and only the no-records messages
          // are printed.
          printMsg
          println("there is no error here")
        }
    }
    catch {
      // Only Exception subclasses are caught. The message is printed and the same exception
      // rethrown, so the job still fails, and a directory write not yet reached does not happen.
      case e: Exception =>
        println(e.toString)
        throw e
    }
  }

  /**
   * Prints the no-records banner; it is reached only from the empty-extract branch of main.
   */
  def printMsg : Unit ={
    println(s""">>> NO RECORDS FOUND """)
    println("**********Spark job completed Successfully**********")
  }

}
