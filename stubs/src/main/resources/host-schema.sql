-- The host platform's own tables that the monitor reads in each account's database.

-- Distributed transactions: one row per global transaction.
create table if not exists t_dtx_transaction (
    fid bigint primary key,
    ftenantid varchar(64),
    faccountid varchar(64),
    fscene varchar(128),
    fstatus varchar(16),
    fbegintime timestamp,
    fendtime timestamp,
    frepairstate varchar(16),
    fmethodparams text,
    ferror varchar(2000)
);

-- Business data that a distributed transaction holds locked.
create table if not exists t_dtx_locked_business (
    fid bigint primary key,
    ftenantid varchar(64),
    faccountid varchar(64),
    fxid bigint,
    fscene varchar(128),
    fbusinesskey varchar(256),
    flocktime timestamp
);

-- Sessions of the platform's users: an open session has no logout time.
create table if not exists t_bas_session_history (
    fsessionid varchar(64),
    fclient varchar(32),
    flogintime timestamp,
    flogouttime timestamp
);
