-- Stand-in for the Redshift tables that the job reads through JDBC: schema utl in the PostgreSQL server that
-- stubs/postgres.sh starts and loads with this file. String columns are varchar(n) as on Redshift.
-- Dates are relative to the day of the run; premises and tickets as in stubs/hive/warehouse.sql.
DROP SCHEMA IF EXISTS utl CASCADE;
CREATE SCHEMA utl;

CREATE TABLE utl.voc_channel_mgt_info (
  tckt_crte_dttm timestamp, trbl_tckt_num varchar(10), pwr_off_dttm timestamp, tckt_restor_dttm timestamp,
  tckt_type_code varchar(10), irpt_type_code varchar(10), irpt_caus_code integer, crew_truk_code varchar(10),
  ivgt_id varchar(20), srv_ctr_code varchar(10), tckt_refr_with_cust_out_flag varchar(1), prem_num varchar(20),
  cnty_cd varchar(5), cnty_cd_ds varchar(40), mtr_outg_tmstmp timestamp, mtr_restor_tmstmp timestamp,
  outg_scnd integer, srv_ctr_name varchar(40), regn_code varchar(10), regn_name varchar(40), cntrl_cntr varchar(20),
  sson_tcms varchar(10), shft_tcms varchar(10), comm_stat varchar(10), comm_type varchar(10), trbl_call_id varchar(20),
  cust_call_dttm timestamp, season varchar(10), etr_season varchar(10), shift varchar(10), etr_shift varchar(10),
  comm_chnl varchar(10), itr_etr_type varchar(10), tckt_etr_mode_cnt integer, itr_etr_rstor_dttm timestamp,
  fpl_rep_id varchar(20), mtr_resor_minus_comm_etr integer, tckt_restor_dttm_minus_comm_etr integer,
  actl_tckt_stat varchar(10), rsdn_cmcl_cd varchar(5), corp_excl_flag varchar(1), fpsc_excl_flag varchar(1),
  excl_num varchar(10), excl_rsn varchar(40), excl_type varchar(10), excl_evnt_name varchar(40),
  excl_outg_type varchar(10), itr_etr_change_flag varchar(1), grn_tckt_flag varchar(1), part_no_crnt_flag varchar(1),
  flck_lght_flag varchar(1), fluc_volt_flag varchar(1));

-- meter outage of each NC premise inside its ticket's window (P301 and P401 are on excluded tickets)
INSERT INTO utl.voc_channel_mgt_info (tckt_crte_dttm, trbl_tckt_num, pwr_off_dttm, tckt_restor_dttm, irpt_type_code,
  irpt_caus_code, crew_truk_code, ivgt_id, srv_ctr_code, prem_num, mtr_outg_tmstmp, mtr_restor_tmstmp, outg_scnd,
  comm_chnl, tckt_etr_mode_cnt, tckt_restor_dttm_minus_comm_etr, grn_tckt_flag, part_no_crnt_flag, flck_lght_flag,
  fluc_volt_flag)
SELECT current_date - 1 + time '08:05', ticket, current_date - 1 + time '08:00', current_date - 1 + time '12:00', 'LAT',
  cause, 'T12', 'INV' || ticket, 'SC01', prem, current_date - 1 + time '08:01', current_date - 1 + time '11:59', 14280,
  chnl, 1, -5, green, 'N', 'N', 'N'
FROM (VALUES ('500101', 100, 'P101', 'IVR', 'N'), ('500101', 100, 'P101', 'SMS', 'N'),
             ('500103', 195, 'P301', 'IVR', 'N'), ('500104', 100, 'P401', 'IVR', 'Y')) AS v(ticket, cause, prem, chnl, green);

CREATE TABLE utl.breaker_operation_fact (fdr_fpl_id varchar(10), bkr_open_dttm timestamp);
INSERT INTO utl.breaker_operation_fact VALUES
  ('FDR1', current_date - 1 + time '07:59'), ('FDR1', current_date - 3 + time '10:00'),
  ('FDR2', current_date - 2 + time '09:00');

CREATE TABLE utl.premise_device_bridge (prem_num varchar(20), mtr_pt_stat_cd varchar(2), ami_dvc_name varchar(20),
  efct_strt_dttm timestamp, efct_end_dttm timestamp, fdr_fpl_id varchar(10));
INSERT INTO utl.premise_device_bridge
SELECT prem, 'A', 'AMI-' || prem, current_date - 400, timestamp '9999-12-31 00:00:00', feeder
FROM (VALUES ('P101', 'FDR1'), ('P102', 'FDR1'), ('P103', 'FDR1'), ('P201', 'FDR2'), ('P202', 'FDR2'),
             ('P301', 'FDR1'), ('P302', 'FDR1'), ('P303', 'FDR1'), ('P401', 'FDR1'), ('P402', 'FDR1'),
             ('P403', 'FDR1')) AS v(prem, feeder);
