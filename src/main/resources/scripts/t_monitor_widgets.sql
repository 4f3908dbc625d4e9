insert into t_monitor_widgets values('100101','CPU平均负载','text','kd.metrics.cpu.avgLoad','{}',now(),now())

insert into t_monitor_widgets values('100102','CPU最大负载','text','kd.metrics.cpu.maxLoad','{}',now(),now())

insert into t_monitor_widgets values('100103','堆内存平均使用率','text','kd.metrics.memory.avgLoad','{}',now(),now())

insert into t_monitor_widgets values('100104','堆内存最大使用率','text','kd.metrics.memory.maxLoad','{}',now(),now())

insert into t_monitor_widgets values('100105','Full GC统计','table','kd.metrics.jvm.fullGC','{}',now(),now())

insert into t_monitor_widgets values('100106','Young GC统计','table','kd.metrics.jvm.youngGC','{}',now(),now())

insert into t_monitor_widgets values('100107','OOM统计','table','kd.metrics.jvm.oom','{}',now(),now())

insert into t_monitor_widgets values('100108','服务健康度','table','kd.metrics.mservice.nodehealth','{}',now(),now())

insert into t_monitor_widgets values('100109','总请求数','text','kd.armor.total.qps','{}',now(),now())

insert into t_monitor_widgets values('100110','平均响应时间','text','kd.armor.average.rt.val','{}',now(),now())

insert into t_monitor_widgets values('100111','吞吐量','text','kd.armor.throughput.val','{}',now(),now())

insert into t_monitor_widgets values('100112','平均响应时间趋势','line','kd.armor.average.rt','{}',now(),now())

insert into t_monitor_widgets values('100113','吞吐量趋势','line','kd.armor.throughput','{}',now(),now())
