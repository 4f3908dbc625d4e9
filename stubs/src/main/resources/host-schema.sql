create table if not exists t_bas_session_history (
    fsessionid varchar(64),
    fclient varchar(32),
    flogintime timestamp,
    flogouttime timestamp
);
