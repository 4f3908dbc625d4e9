insert into t_monitor_dashboard_relation values('100201','default','100001',1)
