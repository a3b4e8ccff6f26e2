-- Host runner: the tables of the host's SQL database that the plug-ins' SQL reads and writes.
create table t_ocpos_sysparams (fid bigint primary key, forgid bigint, fbranchid bigint, fcategory varchar(100),
    fkey varchar(100), fvalue varchar(500), fdescription varchar(200), fmodifytime timestamp);
create table t_ocpos_sysparam (fid bigint primary key, forgid bigint, fbranchid bigint, fallownegative varchar(10),
    fdefcurrencyid bigint, fsaleorderdefcustomerid bigint);
create table t_ocdbd_channel (fid bigint primary key, fsaleorgid bigint, fenable char(1), fstatus char(1), fisstore char(1));
create table t_ocdbd_channel_x (fid bigint primary key, fisdefaultstore char(1));
create table t_bd_snmainfile (fid bigint primary key, fnumber varchar(100), fsnstatus char(1), fmaterialid bigint, fauxptyid bigint,
    ffinalaudittrailid bigint);
create table t_bd_snmovetrack_rel (fid bigint primary key, ftrackid bigint);
create table t_bd_snmovetrack (fid bigint primary key, fkeeporgid bigint, fwarehouseid bigint, finlotnum varchar(100));
create table t_ocococ_deliveryorder (fid bigint primary key, fbillstatus char(1), fdeliverystatusid bigint);
create table t_ocococ_delorder_det_x (fentryid bigint primary key, fid bigint, fcorebillentryid bigint);
