-- Stand-in for the Hive warehouse: the databases and tables that the job reads, with the columns that its
-- queries name, created in Spark's embedded Hive catalog by stubs/Launcher.scala at each start.
-- Dates are relative to the day of the run. Premises: P101-P103 on ticket 500101, P201-P202 on 500102,
-- P301-P303 on 500103 (cause 195), P401-P403 on 500104 (green ticket); account Annn and customer Cnnn for each Pnnn.
DROP DATABASE IF EXISTS udw CASCADE;
DROP DATABASE IF EXISTS cxa CASCADE;
DROP DATABASE IF EXISTS stage CASCADE;
DROP DATABASE IF EXISTS udw_stage CASCADE;
CREATE DATABASE udw;
CREATE DATABASE cxa;
CREATE DATABASE stage;
CREATE DATABASE udw_stage;

CREATE TABLE udw.premise (prem_num string, how_srvd_cd_ds string, iscurrent int, crnt_row_flag boolean, rmv_flag boolean);
INSERT INTO udw.premise SELECT prem, 'OVERHEAD', 1, true, false
FROM VALUES ('P101'), ('P102'), ('P103'), ('P201'), ('P202'), ('P301'), ('P302'), ('P303'), ('P401'), ('P402'), ('P403') AS v(prem);

CREATE TABLE udw.acct_prem_cust (prem_num string, acct_stat_cd int, cust_acct_num string, cust_num string,
  acct_open_date date, origination_date date, cust_stat_date date, acct_tphn_area_cd string, acct_tphn_num string,
  tphn_area_cd string, cust_tphn_num string, full_name string, prem_addr_cplt string, prem_city string,
  dstr_cd string, cnty_cd string, rate_schd_cd string, rev_cd string, rider_cd string, mesp_cd string);
INSERT INTO udw.acct_prem_cust
SELECT prem, 2, concat('A', substr(prem, 2)), concat('C', substr(prem, 2)), date_sub(current_date(), 2000),
  date_sub(current_date(), 2000), DATE'0001-01-01', '305', '555-0100', '305', '555-0199', concat('CUSTOMER ', prem),
  concat(substr(prem, 2), ' OCEAN DR'), 'MIAMI', 'D1', '13', 'RS-1', '1', '', 'N'
FROM VALUES ('P101'), ('P102'), ('P103'), ('P201'), ('P202'), ('P301'), ('P302'), ('P303'), ('P401'), ('P402'), ('P403') AS v(prem);

CREATE TABLE udw.account (cust_acct_num string, prem_num string, fpsc_fl string, crnt_row_flag boolean, rmv_flag boolean);
INSERT INTO udw.account SELECT concat('A', substr(prem, 2)), prem, 'Y', true, false
FROM VALUES ('P101'), ('P102'), ('P103'), ('P201'), ('P202'), ('P301'), ('P302'), ('P303'), ('P401'), ('P402'), ('P403') AS v(prem);

CREATE TABLE udw.email_preference (cust_acct_num string, email_stat_code string, spanish_lang_fl boolean,
  opt_out_fl boolean, crnt_row_flag boolean, rmv_flag boolean);
INSERT INTO udw.email_preference VALUES ('A101', 'A', true, false, true, false), ('A201', 'A', false, true, true, false);

CREATE TABLE udw.market_area (cnty_cd string, mkt_area_name string);
INSERT INTO udw.market_area VALUES ('13', 'SOUTH');

CREATE TABLE udw.service_area (srv_ctr_code string, mgr_area_code string, srv_ctr_name string);
INSERT INTO udw.service_area VALUES ('SC01', 'MA1', 'NORTH DADE');

CREATE TABLE udw.district (dstr_code string, aor_code string);
INSERT INTO udw.district VALUES ('D1', '3');

CREATE TABLE udw.premise_decode (code_name string, code_value string, code_desc string);
INSERT INTO udw.premise_decode VALUES ('cnty_cd', '13', 'DADE');

CREATE TABLE udw.crm_account_manager_lookup (ky_ba string, acct_mgr_id string, assign_acct_code string);
INSERT INTO udw.crm_account_manager_lookup VALUES ('A201', 'MGR01 JANE ROE', 'KEY');

CREATE TABLE udw.bus_cust_flag (ky_ba string, fl_business string);
INSERT INTO udw.bus_cust_flag VALUES ('A201', 'Y');

CREATE TABLE udw.web_member_registration (ky_ba string, cd_stat string, ts_created timestamp);
INSERT INTO udw.web_member_registration VALUES
  ('A101', 'R', current_timestamp() - INTERVAL 400 DAYS), ('A101', 'A', current_timestamp() - INTERVAL 300 DAYS);

CREATE TABLE udw.customer_contact_fact (ky_ba string, ts_ky timestamp, tx_rmk string, cd_cntc_type string,
  ky_user_id string, etl_cycle_date date);
INSERT INTO udw.customer_contact_fact VALUES
  ('A102', to_timestamp(date_sub(current_date(), 1)) + INTERVAL 10 HOURS, 'OUTAGE REPORTED ON WEB', 'WORS', 'zzz0csp', date_sub(current_date(), 1));

CREATE TABLE udw.survey_org_master (ky_user_id string, dt_start date, nm_rep_1st string, nm_rep_lst string,
  nm_sup_1st string, nm_sup_lst string, nm_tl_1st string, nm_tl_lst string, org_name string, tx_center string,
  tx_emp_type string, tx_signature string);
INSERT INTO udw.survey_org_master VALUES ('REP01', date_sub(current_date(), 700), 'JOHN', 'DOE', 'MARY', 'SMITH',
  'ANNA', 'LEE', 'CUSTOMER CARE', 'MIAMI CENTER', 'FT', 'JD');

CREATE TABLE cxa.tcds_call_detail (ky_prem_no string, starttime string, callend_datetime timestamp, slid string,
  routercallkey bigint, routercallkeyday int, ht int, holdtime int, netqtime int, ringtime int, delaytime int,
  localqtime int, transfer01 int, transfer02 int, transfer03 int, transfer04 int, transfer05 int, transfer06 int,
  transfer07 int, transfer08 int, transfer09 int, transfer10 int);
INSERT INTO cxa.tcds_call_detail VALUES ('P102', date_format(date_sub(current_date(), 1), 'MM/dd/yyyy 09:00:00'),
  to_timestamp(date_sub(current_date(), 1)) + INTERVAL '9:06' HOUR TO MINUTE, 'rep01', 7001, 150001,
  300, 20, 5, 4, 3, 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0);

CREATE TABLE stage.meter_outage_fact (ami_dvc_name string, mtr_evnt_tmstmp timestamp, mtr_outg_tmstmp timestamp,
  outg_scnd int, mtr_loss_dtction_type string);
INSERT INTO stage.meter_outage_fact VALUES
  ('AMI-P101', to_timestamp(date_sub(current_date(), 3)), to_timestamp(date_sub(current_date(), 3)), 30, 'POWER_FAIL'),
  ('AMI-P101', to_timestamp(date_sub(current_date(), 1)) + INTERVAL 8 HOURS, to_timestamp(date_sub(current_date(), 1)) + INTERVAL 8 HOURS, 14280, 'POWER_FAIL');

-- the daily cap of the extract: parameter 113
CREATE TABLE udw_stage.cc_param_factors (cd_cc_param int, rt_at_valu decimal(10, 2), dt_eff date, dt_term date,
  cd_stat int, ts_ky timestamp);
INSERT INTO udw_stage.cc_param_factors VALUES
  (113, 100.00, date_sub(current_date(), 30), date_add(current_date(), 365), 2, current_timestamp());
