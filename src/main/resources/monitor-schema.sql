create table if not exists t_monitor_user (
    fid bigint primary key,
    fusername varchar(64) not null unique,
    fpassword varchar(512) not null,
    frole varchar(64),
    fdescription varchar(512),
    fexpiredate varchar(10),
    fsource varchar(32)
);

create table if not exists t_monitor_role (
    fid bigint primary key,
    frolename varchar(64) not null unique,
    fresource text
);

create table if not exists T_MONITOR_OPLOG (
    fid bigint primary key,
    fusername varchar(64),
    foptime timestamp,
    fclientip varchar(64),
    foptype varchar(32),
    fopobject varchar(128),
    fdescription varchar(1024)
);

create table if not exists t_monitor_custom_config (
    fid bigint primary key,
    fkey varchar(128) not null unique,
    fvalue varchar(1024),
    fmodule varchar(64),
    ftype int,
    fdescription varchar(512)
);

create table if not exists t_monitor_govern_config (
    fid bigint primary key,
    fclustername varchar(64),
    fgovkey varchar(128),
    fgovvalue varchar(512),
    fupdatetime timestamp
);

create table if not exists t_monitor_rpc_config (
    fid bigint primary key,
    fclustername varchar(64),
    frpckey varchar(128),
    frpcvalue varchar(512),
    fupdatetime timestamp
);

create table if not exists t_monitor_db_instance (
    fid bigint primary key,
    ftype varchar(32),
    faddress varchar(128),
    fsysdbname varchar(128),
    faccount varchar(128),
    fpassword varchar(512),
    fjdbcdriver varchar(64)
);

create table if not exists T_MONITOR_RATELIMITER_SCENE (
    FID bigint primary key,
    FSCENE_NAME varchar(256),
    FSCENE_CODE varchar(128) not null unique,
    FSCENE_TYPE varchar(8),
    FLIMIT_TYPE varchar(8),
    FRANGE varchar(8),
    FTENANT_ISOLATION varchar(8),
    FCONCURRENCY varchar(16),
    FLOCK_TIMEOUT varchar(16),
    FTIMEOUT_KILL_SQL varchar(8),
    FSINGLE_USER_LIMIT_1 varchar(8),
    FSLOW_TIME varchar(16),
    FDUPLICATE_WINDOW_TIME varchar(16),
    FLIMIT_ENABLE varchar(8),
    FCREATED timestamp,
    FUPDATED timestamp
);

create table if not exists t_monitor_flameconfig (
    fid bigint primary key,
    fmaxstoredays int,
    fmaxsampletimeseconds int,
    fcreatoruser varchar(64),
    fcreatetime timestamp,
    fupdateuser varchar(64),
    fupdatetime timestamp
);

create table if not exists t_monitor_logexport_task (
    fid bigint primary key,
    ftaskname varchar(64),
    ftype int,
    fstatus int,
    fstarttime timestamp,
    fendtime timestamp,
    fmessage text,
    ftempfilepath varchar(512),
    ftempfilename varchar(256)
);

create table if not exists t_monitor_log_rule (
    fid varchar(64) primary key,
    frulename varchar(128),
    fappname varchar(128),
    ftenantid varchar(64),
    faccountid varchar(64),
    floggername varchar(256),
    floglevel varchar(16),
    fenablestatus varchar(16),
    fexecutestatus varchar(32),
    fupdateuser varchar(64),
    fupdatetime timestamp
);

create table if not exists t_monitor_dashboard (
    fid varchar(64) primary key,
    ftitle varchar(256) not null,
    fbgimg varchar(1024),
    fhome varchar(1),
    flayout text,
    fwidgets text,
    fremark varchar(1024),
    fcreated timestamp,
    fupdated timestamp,
    fstyle text
);

create table if not exists t_monitor_cosmiceye_dashboard (
    fid varchar(64) primary key,
    ftitle varchar(256) not null,
    flevel varchar(32),
    fhome varchar(1),
    flayout text,
    fremark varchar(1024),
    fstyle text,
    fcreated timestamp,
    fupdated timestamp
);

create table if not exists t_monitor_dashboard_relation (
    fid varchar(64) primary key,
    fowner varchar(128) not null,
    fdashboard varchar(64) not null,
    fsort int
);

create table if not exists t_monitor_cosmiceye_relation (
    fid varchar(64) primary key,
    fowner varchar(128) not null,
    fdashboard varchar(64) not null,
    fsort int
);

create table if not exists t_monitor_widgets (
    fid varchar(64) primary key,
    ftitle varchar(256),
    ftype varchar(32),
    fmetrics varchar(128),
    fconfig text,
    fcreated timestamp,
    fupdated timestamp
);

create table if not exists t_monitor_api_desc (
    fid bigint primary key,
    fapi varchar(512) not null unique,
    fdescription varchar(1024),
    fupdatetime timestamp
);

create table if not exists t_monitor_health_indicator (
    fid bigint primary key,
    fmetric varchar(128) not null unique,
    fthreshold double precision,
    fenable varchar(1)
);

create table if not exists t_monitor_health_check (
    fid bigint primary key,
    fappname varchar(128) not null,
    finstanceid varchar(128) not null,
    fstatus varchar(16),
    fresult text,
    fchecktime timestamp
);

create table if not exists t_monitor_alarm_config (
    fid varchar(64) primary key,
    fname varchar(128) not null,
    fmetric varchar(256) not null,
    foperator varchar(8),
    fthreshold double precision,
    flevel varchar(16),
    fenable varchar(1),
    fcreated timestamp,
    fupdated timestamp
);

create table if not exists t_monitor_alarm_record (
    fid varchar(64) primary key,
    fconfigid varchar(64),
    fconfigname varchar(128),
    flevel varchar(16),
    fstate varchar(16),
    fip varchar(128),
    fcontent varchar(1024),
    falarmtime timestamp,
    frecovertime timestamp
);
