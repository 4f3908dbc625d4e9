/*
 * Maps monitoring URL paths to HTTP handlers on whatever server object it is given, and builds
 * each handler only when its path is first requested. The install methods add a context prefix to
 * every route and pass one supplier per route to the supplier-based addHandler. That wrapper
 * caches the built instance in handlerMap by path, runs it, records its class with PageAuthChecker
 * and rethrows failures as KDException. The handler-based addHandler then gives the route to an
 * EyeHttpServer, a MonitorHttpServer or a web-server extension chosen by a system property.
 * Servers that install0 completes are kept in multiServerMap, so registyHandler can add routes to
 * each later, and one Jolokia handler made in the static block serves all of them.
 */
package kd.bos.eye.httpserver;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extension.ExtensionFactory;
import kd.bos.eye.EyeResourceHandler;
import kd.bos.eye.api.alarm.AlarmConfigHandler;
import kd.bos.eye.api.alarm.AlarmRecordHandler;
import kd.bos.eye.api.algox.AlgoXNodeCheckHandler;
import kd.bos.eye.api.algox.FlinkProxyApiHandler;
import kd.bos.eye.api.algox.FlinkResourceHandler;
import kd.bos.eye.api.apicall.APICallDetailHandler;
import kd.bos.eye.api.apicall.APICallHandler;
import kd.bos.eye.api.apicall.APIDescConfigHandler;
import kd.bos.eye.api.appha.handler.AppHealthCheckHandler;
import kd.bos.eye.api.appha.handler.AppHealthQueryHandler;
import kd.bos.eye.api.appha.handler.AppNamesHandler;
import kd.bos.eye.api.appha.handler.ExceptionDetailsHandler;
import kd.bos.eye.api.appha.handler.ExceptionQueryHandler;
import kd.bos.eye.api.appha.handler.HealthIndicatorConfigHandler;
import kd.bos.eye.api.appha.handler.LoadBalanceReporterHandler;
import kd.bos.eye.api.appha.handler.LoadForwardHandler;
import kd.bos.eye.api.appinfo.AppInfoApiHandler;
import kd.bos.eye.api.armor.APILinkHandler;
import kd.bos.eye.api.armor.DegradeHandler;
import kd.bos.eye.api.armor.FlowHandler;
import kd.bos.eye.api.config.DbConfigHandler;
import kd.bos.eye.api.config.DbConfigTypeHandler;
import kd.bos.eye.api.config.GovernConfigHandler;
import kd.bos.eye.api.config.RpcConfigHandler;
import kd.bos.eye.api.config.UnifiedConfigHandler;
import kd.bos.eye.api.dashboard.DeleteDashboardHandler;
import kd.bos.eye.api.dashboard.QueryDashboardHandler;
import kd.bos.eye.api.dashboard.QueryDashboardRelationHandler;
import kd.bos.eye.api.dashboard.SaveDashboardHandler;
import kd.bos.eye.api.dashboard.SaveDashboardRelationHandler;
import kd.bos.eye.api.dashboard.metrics.MetricsConfigHandler;
import kd.bos.eye.api.dashboard.metrics.QueryMetricsHandler;
import kd.bos.eye.api.dashboard.widgets.DeleteWidgetsHandler;
import kd.bos.eye.api.dashboard.widgets.QueryWidgetsHandler;
import kd.bos.eye.api.dashboard.widgets.SaveWidgetsHandler;
import kd.bos.eye.api.datasource.DataSourceApiHandler;
import kd.bos.eye.api.dbmonitor.handler.DataBaseManageHandler;
import kd.bos.eye.api.dbmonitor.handler.ProcessListHandler;
import kd.bos.eye.api.dbmonitor.handler.SqlKillHandler;
import kd.bos.eye.api.dlock.DLockApiHandler;
import kd.bos.eye.api.dtx.service.AccountInfoHandler;
import kd.bos.eye.api.dtx.service.DateRangeHandler;
import kd.bos.eye.api.dtx.service.NoSuccessInfosHandler;
import kd.bos.eye.api.dtx.service.SceneInfosHandler;
import kd.bos.eye.api.dtx.service.SearchLogHandler;
import kd.bos.eye.api.dtx.service.TenantInfosHandler;
import kd.bos.eye.api.dtx.service.lockedBusiness.DeleteLockedBusinessInfoHandler;
import kd.bos.eye.api.dtx.service.lockedBusiness.LockedBusinessHandler;
import kd.bos.eye.api.dtx.service.methodparams.MethodParamsHandler;
import kd.bos.eye.api.dtx.service.reporter.history.HistoryNotRepairHandler;
import kd.bos.eye.api.dtx.service.reporter.history.HistoryOverViewHandler;
import kd.bos.eye.api.dtx.service.reporter.history.HistorySceneViewHandler;
import kd.bos.eye.api.dtx.service.reporter.history.HistoryTenantViewHandler;
import kd.bos.eye.api.dtx.service.reporter.realtime.OverViewHandler;
import kd.bos.eye.api.dtx.service.reporter.realtime.SceneViewHandler;
import kd.bos.eye.api.dtx.service.reporter.realtime.TenantViewHandler;
import kd.bos.eye.api.env.EnvHandler;
import kd.bos.eye.api.eventdata.EventDataHandler;
import kd.bos.eye.api.filemanager.FileServiceMonitorHandler;
import kd.bos.eye.api.flamegraphs.FlameConfigHandler;
import kd.bos.eye.api.flamegraphs.FlameGraphHandler;
import kd.bos.eye.api.healthcheck.HeartBeatHandler;
import kd.bos.eye.api.healthcheck.spi.ClusterHealthCheckHandler;
import kd.bos.eye.api.home.ServiceInstTopologyHandler;
import kd.bos.eye.api.home.TopoDetailHandler;
import kd.bos.eye.api.home.TopoHandler;
import kd.bos.eye.api.home.TopoInvokeDetailHandler;
import kd.bos.eye.api.home.TopologyHandler;
import kd.bos.eye.api.jmx.JmxHandler;
import kd.bos.eye.api.jmx.chart.ChartJsonHandler;
import kd.bos.eye.api.jmx.chart.ConnectPoolChartJsonHandler;
import kd.bos.eye.api.limiter.LimiterSceneHandler;
import kd.bos.eye.api.localcache.LocalCacheClearHandler;
import kd.bos.eye.api.localcache.LocalCacheInfoApiHandler;
import kd.bos.eye.api.log.LogDatasourceHandler;
import kd.bos.eye.api.log.LogDiscardCountHandler;
import kd.bos.eye.api.log.LogQueryHandler;
import kd.bos.eye.api.log.QueryLogHandler;
import kd.bos.eye.api.log.SlowQueryHandler;
import kd.bos.eye.api.log.ruleconfig.LogRuleConfigHandler;
import kd.bos.eye.api.logexport.LogExportHandler;
import kd.bos.eye.api.loghealth.service.ConfigCompleteCheckHandeler;
import kd.bos.eye.api.loghealth.service.ESHealthCheckHandler;
import kd.bos.eye.api.loghealth.service.ESSampleHandler;
import kd.bos.eye.api.loghealth.service.KafkaHealthCheckHandler;
import kd.bos.eye.api.loghealth.service.KafkaSampleHandler;
import kd.bos.eye.api.loghealth.service.LogChainCheckHandler;
import kd.bos.eye.api.loghealth.service.LogstashHealthCheckHandler;
import kd.bos.eye.api.loghealth.service.LogstashSampleHandler;
import kd.bos.eye.api.login.LoginApiHandler;
import kd.bos.eye.api.login.LoginoutApiHandler;
import kd.bos.eye.api.login.PublicKeyHandler;
import kd.bos.eye.api.login.TokenHandler;
import kd.bos.eye.api.login.UserinfoApiHandler;
import kd.bos.eye.api.login.VerifyCodeHandler;
import kd.bos.eye.api.memobj.MemObjInfoApiHandler;
import kd.bos.eye.api.metric.MetricApiHandler;
import kd.bos.eye.api.mservice.MServiceCataLogHandler;
import kd.bos.eye.api.mservice.MServiceInfoHandler;
import kd.bos.eye.api.oplog.add.AddOpDataHandler;
import kd.bos.eye.api.oplog.service.OpLogHandler;
import kd.bos.eye.api.permission.CheckpermissionApiHandler;
import kd.bos.eye.api.permission.RoleHandler;
import kd.bos.eye.api.permission.SecondAuthHandler;
import kd.bos.eye.api.permission.UserHandler;
import kd.bos.eye.api.pktemptable.PKTempTableHandler;
import kd.bos.eye.api.pmm.PmmLoginHandler;
import kd.bos.eye.api.prometheus.BizClusterMetricsHandler;
import kd.bos.eye.api.prometheus.BizMetricsHandler;
import kd.bos.eye.api.prometheus.ClusterMetricsHandler;
import kd.bos.eye.api.prometheus.MetricsHandler;
import kd.bos.eye.api.redis.RedisMrgHandler;
import kd.bos.eye.api.sso.SsoLoginApiHandler;
import kd.bos.eye.api.sso.components.DBListApiHandler;
import kd.bos.eye.api.sso.components.MiddlewareListApiHandler;
import kd.bos.eye.api.sso.cosmiceye.CosmiceyeAuthHandler;
import kd.bos.eye.api.stickysession.StickySessionHandler;
import kd.bos.eye.api.sysprop.SystemPropApiHandler;
import kd.bos.eye.api.temptable.TempTableHandler;
import kd.bos.eye.api.tenantresource.AccountsListHandler;
import kd.bos.eye.api.tenantresource.DefaultResourceQueueHandler;
import kd.bos.eye.api.tenantresource.DefaultTenantConfigHandler;
import kd.bos.eye.api.tenantresource.ResourcesListHandler;
import kd.bos.eye.api.tenantresource.ResourcesMetricsHandler;
import kd.bos.eye.api.tenantresource.TenantConfigHandler;
import kd.bos.eye.api.tenantresource.TenantConfigSaveHandler;
import kd.bos.eye.api.tenantresource.TenantMetricsHandler;
import kd.bos.eye.api.thirdauth.ThirdAuthHandler;
import kd.bos.eye.api.thread.NewRemoteThreadHandler;
import kd.bos.eye.api.thread.NewThreadDumpHandler;
import kd.bos.eye.api.thread.NewThreadDumpProxyHandler;
import kd.bos.eye.api.thread.NewThreadMonitorHandler;
import kd.bos.eye.api.thread.ShowThreadDumpInfo;
import kd.bos.eye.api.thread.ThreadDumpApiHandler;
import kd.bos.eye.api.thread.ThreadDumpOutHandler;
import kd.bos.eye.api.thread.ThreadMonitor;
import kd.bos.eye.api.thread.timeout.ThreadTimeoutHandler;
import kd.bos.eye.api.thread.timeout.service.ThreadTimeoutServiceHandler;
import kd.bos.eye.api.threadpool.ThreadPoolInfoHandler;
import kd.bos.eye.api.threadpool.ThreadPoolInfoProxyHandler;
import kd.bos.eye.api.threadpool.ThreadPoolSetHandler;
import kd.bos.eye.api.threadpool.ThreadPoolSetProxyHandler;
import kd.bos.eye.api.top.TopHandler;
import kd.bos.eye.api.trace.TraceHandler;
import kd.bos.eye.api.trace.TraceHandlerV2;
import kd.bos.eye.api.trace.TraceJsonHandler;
import kd.bos.eye.api.trace.TraceListHandler;
import kd.bos.eye.api.trace.TraceResourceHandler;
import kd.bos.eye.api.trace.TraceServiceHandler;
import kd.bos.eye.api.trace.TraceSpanHandler;
import kd.bos.eye.api.trace.WebPortHandler;
import kd.bos.eye.api.unifiedmetrics.handler.GraphDictionaryHandler;
import kd.bos.eye.api.unifiedmetrics.handler.MetricQueryHandler;
import kd.bos.eye.api.unifiedmetrics.handler.UnifiedMetaMetricsHandler;
import kd.bos.eye.api.unifiedmetrics.handler.UnifiedMetricInfoHandler;
import kd.bos.eye.api.xcache.XCacheMrgHandler;
import kd.bos.eye.auth.PageAuthChecker;
import kd.bos.eye.proxy.EyeJmxProxyHandler;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.proxy.EyeProxyHandler2;
import kd.bos.monitor.httpserver.HttpServerHandler;
import kd.bos.monitor.httpserver.MonitorHttpServer;
import kd.bos.monitor.httpserver.MonitorInstaller;
import kd.bos.util.EnvUtils;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.jolokia.config.ConfigKey;
import org.jolokia.config.Configuration;
import org.jolokia.jvmagent.handler.JolokiaHttpHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 监控安装器，所有HTTP URL都通过这里路由出去
 */
public class EyeInstaller {

	/**
	 * Suffix added to the caller's prefix: install(server) gives "/monitor" and install(server,
	 * "/ierp") gives "/ierp/monitor", so a route such as "/eye/login" ends up at
	 * "/ierp/monitor/eye/login".
	 */
	private static final String MONITOR = "/monitor";

    /**
     * Read once from the monitor.api.close system property when the class initializes.
     * Boolean.getBoolean is true only for the text "true", in any case. Setting the property after
     * class load changes nothing, because the field is static final.
     */
    private static final boolean enableCloseApi = Boolean.getBoolean("monitor.api.close");

    private static final Logger log = LoggerFactory.getLogger(EyeInstaller.class);
	
	/**
	 * Maps each context path to every server object that install0 finished with, and
	 * registyHandler walks it. ArrayListMultimap keeps duplicates, so installing the same server
	 * twice under one prefix lists it twice, and later registrations then reach it twice. All
	 * reads and writes happen inside class-synchronized methods.
	 */
	private static final Multimap<String, Object> multiServerMap = ArrayListMultimap.create();
	
	/**
	 * Holds either the instance taken from MonitorInstaller or one built in the static block
	 * below. It is null when neither exists, and install0 then registers no jmxapi route.
	 */
	private static JolokiaHttpHandler jolokiaHttpHandler;

	/**
	 * Used by the handler-based addHandler for any server that is neither an EyeHttpServer nor a
	 * MonitorHttpServer. The extension is picked by the webserver.type property.
	 */
	private static final ExtensionFactory<HttpServerHandler> httpServerFactory = ExtensionFactory.getExtensionFacotry(HttpServerHandler.class);
	
	// 按路径缓存懒加载的处理器
	private final static Map<String, HttpHandler> handlerMap;

	//开启实时监控
	static {
		// The try covers all of the Jolokia setup. Any exception is logged and swallowed so class
		// loading still completes, and handlerMap is assigned after the catch so it is set on
		// every path.
		try {
			EnvUtils.isRunningInsideContainer();
			//开启jolokia
            jolokiaHttpHandler = MonitorInstaller.jolokiaHttpHandler;
            // A new Jolokia handler is built only when MonitorInstaller holds none. Otherwise both
            // installers end up using the same instance.
            if (jolokiaHttpHandler == null) {
                //修改context、id
                List<Object> list = new ArrayList<>(4);
                // Jolokia's Configuration reads a flat key, value, key, value sequence. The list
                // therefore holds four ConfigKey entries, each followed by its value, eight
                // elements in all.
                list.add(ConfigKey.AGENT_CONTEXT);
                list.add("/jmx");
                //设置读写权限
                list.add(ConfigKey.POLICY_LOCATION);
                // getResource returns null when this restriction file is missing from the
                // classpath, so toString would throw NullPointerException. The catch below logs
                // it, jolokiaHttpHandler stays null and install0 then skips the jmxapi route.
                list.add(EyeInstaller.class.getResource("/bos-monitor/jmx/jolokia-restrictions.xml").toString());
                //全局唯一
                list.add(ConfigKey.AGENT_ID);
                list.add("eye");
                //不使用自带discovery
                list.add(ConfigKey.DISCOVERY_ENABLED);
                list.add("false");

                // toArray turns the list into the varargs array that the Configuration constructor
                // reads in pairs.
                Configuration configuration = new Configuration(list.toArray());
                jolokiaHttpHandler = new JolokiaHttpHandler(configuration);
                // start runs once, during class initialization, before any registered route can
                // reach the handler.
                jolokiaHttpHandler.start(false);
            }
		} catch (Exception e) {
			// Logging instead of rethrowing keeps a Jolokia failure from becoming an
			// ExceptionInInitializerError. That error would make every later use of EyeInstaller
			// fail with NoClassDefFoundError.
			log.error("jolokiaHttpHandler realtime monitor start error", e);
		}
		
		// Assigned outside the try, so the final field is set even when Jolokia setup throws.
		// ConcurrentHashMap gives the atomic computeIfAbsent that the lazy wrapper in addHandler
		// relies on when requests arrive at the same time.
		handlerMap = new ConcurrentHashMap<>(8);
	}
	
	/**
	 * 内置Jetty安装监控
	 * @param server 内置Jetty Server
	 * @throws IOException
	 */
	public static void install(ServletContextHandler server) throws IOException {
	    // Default install under "/monitor", so routes become paths such as "/monitor/eye/home".
	    install0(server, MONITOR);
	}
	
	/**
	 * 内置Jetty安装监控
	 * @param server 内置Jetty Server
	 * @param contextPath context的前缀
	 * @throws IOException
	 */
	public static void install(ServletContextHandler server, String contextPath) throws IOException {
	    // contextPath is placed before "/monitor", so "/app" gives the base "/app/monitor". A
	    // trailing slash on contextPath would produce a double slash in every joined path.
	    install0(server, contextPath + MONITOR);
	}
	
	/**
	 * 独立的工程安装监控
	 * @param server 
	 * @throws IOException
	 */
	public static void install(Object server) throws IOException {
		// Ends in install0 with "/monitor", the same as install(ServletContextHandler). Java picks
		// that overload for arguments declared as ServletContextHandler, with identical effect.
		// Any other object works only if the handler-based addHandler can route it.
		install0(server, MONITOR);
	}

	/**
	 * Uses an empty prefix, so the optional route lands at "/cbs/api/log/querylogbytrace" with no
	 * "/monitor" segment.
	 */
	public static void installIerp(Object server) throws IOException {
		installIerp0(server, "");
	}

	/**
	 * Synchronized on the class like install0 and registyHandler. It does not record the server in
	 * multiServerMap, so routes added later through registyHandler never reach a server set up
	 * only here.
	 */
	public static synchronized void installIerp0(Object server, String contextPath){
		// The property is read on every call and must equal "true" exactly, case-sensitive, with
		// "false" as the default. Otherwise this call registers nothing.
		if ("true".equals(System.getProperty("monitor.api.log.querylogbytrace.enable","false"))) {
			addHandler(server, contextPath + "/cbs/api/log/querylogbytrace", QueryLogHandler::new);
		}
	}

	/**
	 * Registers the whole route table under contextPath and records the server last. No handler is
	 * built here; each supplier first runs when its path is requested. Most routes are registered
	 * twice, with and without a trailing slash, so both spellings resolve. Each spelling is its
	 * own handlerMap key, so a ::new supplier yields one instance per spelling.
	 */
	private static synchronized void install0(Object server, String contextPath) {
		// The multitenant routes come first and, unlike most of the table, exist only without a
		// trailing slash.
		addHandler(server, contextPath + "/eye/multitenant/getConfig", TenantConfigHandler::new);
		addHandler(server, contextPath + "/eye/multitenant/saveManualConfig", TenantConfigSaveHandler::new);
		addHandler(server, contextPath + "/eye/multitenant/saveDefaultConfig", DefaultTenantConfigHandler::new);
		addHandler(server, contextPath + "/eye/multitenant/saveDefaultQueue", DefaultResourceQueueHandler::new);
		addHandler(server, contextPath + "/eye/multitenant/resources", ResourcesListHandler::new);
		addHandler(server, contextPath + "/eye/multitenant/resourcesMetrics", ResourcesMetricsHandler::new);
		addHandler(server, contextPath + "/eye/multitenant/tenantMetrics", TenantMetricsHandler::new);
		addHandler(server, contextPath + "/eye/multitenant/accounts", AccountsListHandler::new);

		/*************代理访问服务实例视图 start ***********/
		addHandler(server, contextPath + "/eye/proxy", () -> new EyeProxyHandler(true));
		// Lambdas are used where a handler needs constructor arguments. Construction is still put
		// off until the first request, exactly as with the ::new references.
		addHandler(server, contextPath + "/eye/proxy1", () -> new EyeProxyHandler(true, true));
		addHandler(server, contextPath + "/eye/proxy0", () -> new EyeProxyHandler(false));
		addHandler(server, contextPath + "/eye/jmxProxy", () -> new EyeJmxProxyHandler(false));
		addHandler(server, contextPath + "/eye/proxy2/*", EyeProxyHandler2::new);
		/*************代理访问服务实例视图 end ***********/

		/************免登录******************/
		addHandler(server, contextPath + "/eye/hasToken/", TokenHandler::new);
		// TokenHandler::new under two path keys gives two separate cached instances, one per
		// spelling, because handlerMap is keyed by the full path.
		addHandler(server, contextPath + "/eye/hasToken", TokenHandler::new);
		/************免登录******************/

		/*************获取公钥，用于加密***********/
		addHandler(server, contextPath + "/eye/getPublicKey/", () -> PublicKeyHandler.instance);
		// Suppliers that return a static instance field give the same object for both spellings.
		// Both cache entries point at one PublicKeyHandler.
		addHandler(server, contextPath + "/eye/getPublicKey", () -> PublicKeyHandler.instance);
		/*************获取公钥，用于加密***********/
		
		/*************GoldenEyeLite****************/
		addHandler(server, contextPath + "/eye/", () -> new EyeResourceHandler("/bos-eye", contextPath + "/eye"));
		addHandler(server, contextPath + "/eye/*", () -> new EyeResourceHandler("/bos-eye", contextPath + "/eye"));
		
		// Login, logout, user-info, SSO, third-party auth and permission-check routes all use the
		// handlers' static instance fields instead of new objects.
		addHandler(server, contextPath + "/eye/login/", () -> LoginApiHandler.instance);
		addHandler(server, contextPath + "/eye/login", () -> LoginApiHandler.instance);
		addHandler(server, contextPath + "/eye/loginout/", () -> LoginoutApiHandler.instance);
		addHandler(server, contextPath + "/eye/loginout", () -> LoginoutApiHandler.instance);
		addHandler(server, contextPath + "/eye/verifyCode", VerifyCodeHandler::new);
		
		addHandler(server, contextPath + "/eye/home/", AppInfoApiHandler::new);
		addHandler(server, contextPath + "/eye/home", AppInfoApiHandler::new);
		
		// ThreadDumpApiHandler is also registered further down under "/eye/threaddump". Those are
		// different keys, so every one of its four paths builds a separate instance.
		addHandler(server, contextPath + "/goldeye/threaddump/", ThreadDumpApiHandler::new);
		addHandler(server, contextPath + "/goldeye/threaddump", ThreadDumpApiHandler::new);
		addHandler(server, contextPath + "/goldeye/systemproperties/", SystemPropApiHandler::new);
		addHandler(server, contextPath + "/goldeye/systemproperties", SystemPropApiHandler::new);
		addHandler(server, contextPath + "/goldeye/localcacheinfo/", LocalCacheInfoApiHandler::new);
		addHandler(server, contextPath + "/goldeye/localcacheinfo", LocalCacheInfoApiHandler::new);
		
		addHandler(server, contextPath + "/eye/clearAllLocalCache", LocalCacheClearHandler::new);
		
		addHandler(server, contextPath + "/goldeye/datasource/", DataSourceApiHandler::new);
		addHandler(server, contextPath + "/goldeye/datasource", DataSourceApiHandler::new);
		
		addHandler(server, contextPath + "/goldeye/meminfo/", MemObjInfoApiHandler::new);
		addHandler(server, contextPath + "/goldeye/meminfo", MemObjInfoApiHandler::new);
		
		addHandler(server, contextPath + "/goldeye/topCommand", TopHandler::new);
		
		addHandler(server, contextPath + "/goldeye/pktemptable", PKTempTableHandler::new);
		addHandler(server, contextPath + "/goldeye/pktemptable/", PKTempTableHandler::new);
		
		addHandler(server, contextPath + "/goldeye/algoXNodeCheck", AlgoXNodeCheckHandler::new);
		
		addHandler(server, contextPath + "/eye/algox", () -> new FlinkResourceHandler("/bos-eye/flink", contextPath + "/eye/algox"));
		addHandler(server, contextPath + "/eye/algox/*", () -> new FlinkResourceHandler("/bos-eye/flink", contextPath + "/eye/algox"));
		addHandler(server, contextPath + "/goldeye/algoxfp/", FlinkProxyApiHandler::new);
		addHandler(server, contextPath + "/goldeye/algoxfp/*", FlinkProxyApiHandler::new);
		
		addHandler(server, contextPath + "/eye/logQuery/", LogQueryHandler::new);
		addHandler(server, contextPath + "/eye/logQuery", LogQueryHandler::new);
		// "/eye/logQuery/query" is a third key for LogQueryHandler. A request to it builds another
		// instance instead of reusing the one for "/eye/logQuery".
		addHandler(server, contextPath + "/eye/logQuery/query", LogQueryHandler::new);
		addHandler(server, contextPath + "/eye/logExport/*", LogExportHandler::new);
		addHandler(server, contextPath + "/eye/logExport", LogExportHandler::new);
		//规则配置
		addHandler(server, contextPath + "/eye/log/ruleConfig/", LogRuleConfigHandler::new);
		addHandler(server, contextPath + "/eye/log/ruleConfig", LogRuleConfigHandler::new);
		
		addHandler(server, contextPath + "/eye/queryLogDatasource", LogDatasourceHandler::new);

		//新版线程栈
		addHandler(server, contextPath + "/eye/newthreaddumpproxy", NewThreadDumpProxyHandler::new);
		addHandler(server, contextPath + "/eye/newthreaddump", NewThreadDumpHandler::new);
		addHandler(server, contextPath + "/eye/newremotethreaddump", NewRemoteThreadHandler::new);
		addHandler(server, contextPath + "/eye/ShowThreadDumpInfo", ShowThreadDumpInfo::new);
		addHandler(server, contextPath + "/eye/threadTimeoutHandler", ThreadTimeoutHandler::new);
		addHandler(server, contextPath + "/eye/threadTimeoutService", ThreadTimeoutServiceHandler::new);
		
		addHandler(server, contextPath + "/eye/threadmonitor", ThreadMonitor::new);
		addHandler(server, contextPath + "/eye/newThreadMonitor", NewThreadMonitorHandler::new);
		// The refresh path is its own key, so it gets a NewThreadMonitorHandler separate from the
		// one behind "/eye/newThreadMonitor".
		addHandler(server, contextPath + "/eye/newThreadMonitor/refresh", NewThreadMonitorHandler::new);

		addHandler(server, contextPath + "/eye/env/jvm", EnvHandler::new);
		
		/*************GoldenEyeLite****************/
		
		addHandler(server, contextPath + "/eye/metrics", JmxHandler::new);

		// JmxHandler serves both "/eye/metrics" above and "/eye/pigeon/metrics", as two cached
		// instances.
		addHandler(server, contextPath + "/eye/pigeon/metrics", JmxHandler::new);
		// TopHandler serves "/goldeye/topCommand" earlier and "/goldeye/topCommandToCluster" here,
		// each with its own instance.
		addHandler(server, contextPath + "/goldeye/topCommandToCluster", TopHandler::new);
		//告警信息查询
		addHandler(server, contextPath + "/eye/alarm/record/*", AlarmRecordHandler::new);
		addHandler(server, contextPath + "/eye/alarm/record", AlarmRecordHandler::new);
		
		//告警配置接口
		addHandler(server, contextPath + "/eye/alarm/config/*", AlarmConfigHandler::new);
		addHandler(server, contextPath + "/eye/alarm/config", AlarmConfigHandler::new);
		
		addHandler(server, contextPath + "/eye/redis/*", RedisMrgHandler::new);
		addHandler(server, contextPath + "/eye/redis", RedisMrgHandler::new);
		
		// contextPath already ends in "/monitor" for the default install, so this route becomes
		// "/monitor/monitor/eye/redis/refresh".
		addHandler(server, contextPath + "/monitor/eye/redis/refresh/", RedisMrgHandler::new);
		addHandler(server, contextPath + "/monitor/eye/redis/refresh", RedisMrgHandler::new);

		addHandler(server, contextPath + "/eye/xcache/*", XCacheMrgHandler::new);
		addHandler(server, contextPath + "/eye/xcache", XCacheMrgHandler::new);
		// The xcache refresh and query routes carry the same extra "/monitor" segment as the redis
		// refresh route. All six xcache paths build separate XCacheMrgHandler instances.
		addHandler(server, contextPath + "/monitor/eye/xcache/refresh/", XCacheMrgHandler::new);
		addHandler(server, contextPath + "/monitor/eye/xcache/refresh", XCacheMrgHandler::new);
		addHandler(server, contextPath + "/monitor/eye/xcache/query/", XCacheMrgHandler::new);
		addHandler(server, contextPath + "/monitor/eye/xcache/query", XCacheMrgHandler::new);

		// From logChainCheck through logDiscardCount, each log pipeline check is registered with
		// and without the trailing slash, bare form first.
		addHandler(server, contextPath + "/eye/logChainCheck", LogChainCheckHandler::new);
		addHandler(server, contextPath + "/eye/logChainCheck/", LogChainCheckHandler::new);
		
		addHandler(server, contextPath + "/eye/configCompleteCheck", ConfigCompleteCheckHandeler::new);
		addHandler(server, contextPath + "/eye/configCompleteCheck/", ConfigCompleteCheckHandeler::new);

		addHandler(server, contextPath + "/eye/kafkaHealthCheck", KafkaHealthCheckHandler::new);
		addHandler(server, contextPath + "/eye/kafkaHealthCheck/", KafkaHealthCheckHandler::new);
		
		addHandler(server, contextPath + "/eye/kafkaSample", KafkaSampleHandler::new);
		addHandler(server, contextPath + "/eye/kafkaSample/", KafkaSampleHandler::new);
		
		addHandler(server, contextPath + "/eye/esHealthCheck", ESHealthCheckHandler::new);
		addHandler(server, contextPath + "/eye/esHealthCheck/", ESHealthCheckHandler::new);
		
		addHandler(server, contextPath + "/eye/esSample", ESSampleHandler::new);
		addHandler(server, contextPath + "/eye/esSample/", ESSampleHandler::new);
		
		addHandler(server, contextPath + "/eye/logstashHealthCheck", LogstashHealthCheckHandler::new);
		addHandler(server, contextPath + "/eye/logstashHealthCheck/", LogstashHealthCheckHandler::new);
		
		addHandler(server, contextPath + "/eye/logstashSample", LogstashSampleHandler::new);
		addHandler(server, contextPath + "/eye/logstashSample/", LogstashSampleHandler::new);
		
		addHandler(server, contextPath + "/eye/logDiscardCount", LogDiscardCountHandler::new);
		addHandler(server, contextPath + "/eye/logDiscardCount/", LogDiscardCountHandler::new);
		//数据库慢查询日志接口
		addHandler(server, contextPath + "/eye/slowQuery/", SlowQueryHandler::new);
		addHandler(server, contextPath + "/eye/slowQuery", SlowQueryHandler::new);
		//数据库中正在进行的sql记录
		addHandler(server, contextPath + "/eye/dbmonitor/processListQuery", ProcessListHandler::new);
		addHandler(server, contextPath + "/eye/dbmonitor/processListQuery/", ProcessListHandler::new);
		//数据库中kill sql操作的接口
		addHandler(server, contextPath + "/eye/dbmonitor/killSQL", SqlKillHandler::new);
		addHandler(server, contextPath + "/eye/dbmonitor/killSQL/", SqlKillHandler::new);
		
		//依赖关系分析
		addHandler(server, contextPath + "/eye/topoAnalyse", TopoHandler::new);
		// Sub-paths of "/eye/topoAnalyse" name different handler classes from the parent path. The
		// exact path string registered decides which class is built.
		addHandler(server, contextPath + "/eye/topoAnalyse/queryApi", TopoDetailHandler::new);
		//具体某个event展示
		addHandler(server, contextPath + "/eye/topoAnalyse/queryInvokeDetail", TopoInvokeDetailHandler::new);
		
		addHandler(server, contextPath + "/goldeye/flame/graph/*", FlameGraphHandler::new);
		addHandler(server, contextPath + "/goldeye/flame/graph", FlameGraphHandler::new);
		
		addHandler(server, contextPath + "/goldeye/flame/config/*", FlameConfigHandler::new);
		addHandler(server, contextPath + "/goldeye/flame/config", FlameConfigHandler::new);
		
		addHandler(server, contextPath + "/eye/trace/v2", TraceHandlerV2::new);

		// TraceHandler gets only the "/bos-eye/trd/trace" base. TraceResourceHandler near the end
		// of this method gets the same base plus the contextPath + "/eye/tc" prefix.
		addHandler(server, contextPath + "/eye/tc/traces/*", () -> new TraceHandler("/bos-eye/trd/trace"));
		addHandler(server, contextPath + "/eye/tc/api/v1/trace/*", TraceJsonHandler::new);
		addHandler(server, contextPath + "/eye/tc/api/v1/services", TraceServiceHandler::new);
		addHandler(server, contextPath + "/eye/tc/api/v1/spans", TraceSpanHandler::new);
		addHandler(server, contextPath + "/eye/tc/api/v1/traces", TraceListHandler::new);
		
		addHandler(server, contextPath + "/eye/apiCall", APICallHandler::new);
		addHandler(server, contextPath + "/eye/apiCall/", APICallHandler::new);
		addHandler(server, contextPath + "/eye/apiAction", APIDescConfigHandler::new);
		addHandler(server, contextPath + "/eye/apiCallDetail", APICallDetailHandler::new);
		addHandler(server, contextPath + "/eye/apiCallDetail/", APICallDetailHandler::new);
		
		addHandler(server, contextPath + "/eye/armor/getApiLinkData", APILinkHandler::new);
		addHandler(server, contextPath + "/eye/armor/flow", FlowHandler::new);
		addHandler(server, contextPath + "/eye/armor/degrade", DegradeHandler::new);
		
		addHandler(server, contextPath + "/eye/config/rpcConfig", RpcConfigHandler::new);
		
		//限流场景信息
		addHandler(server, contextPath + "/eye/ratelimiter/*", LimiterSceneHandler::new);
		addHandler(server, contextPath + "/eye/ratelimiter", LimiterSceneHandler::new);
		
		//告警事件流转
		addHandler(server, contextPath + "/eye/eventdata/", EventDataHandler::new);
		addHandler(server, contextPath + "/eye/eventdata", EventDataHandler::new);
		// "/eye/eventdata/query" and its slash form are separate keys from "/eye/eventdata". They
		// build their own EventDataHandler instances.
		addHandler(server, contextPath + "/eye/eventdata/query/", EventDataHandler::new);
		addHandler(server, contextPath + "/eye/eventdata/query", EventDataHandler::new);

		
		//面板配置
		addHandler(server, contextPath + "/eye/dashboard/queryDashboard", QueryDashboardHandler::new);
		addHandler(server, contextPath + "/eye/dashboard/saveDashboard", SaveDashboardHandler::new);
		addHandler(server, contextPath + "/eye/dashboard/deleteDashboard", DeleteDashboardHandler::new);
		
		addHandler(server, contextPath + "/eye/dashboard/metrics", MetricsConfigHandler::new);
		addHandler(server, contextPath + "/eye/dashboard/queryMetrics", QueryMetricsHandler::new);
		
		addHandler(server, contextPath + "/eye/dashboard/saveWidgets", SaveWidgetsHandler::new);
		addHandler(server, contextPath + "/eye/dashboard/queryWidgets", QueryWidgetsHandler::new);
		addHandler(server, contextPath + "/eye/dashboard/deleteWidgets", DeleteWidgetsHandler::new);
		
		addHandler(server, contextPath + "/eye/dashboard/queryRelation", QueryDashboardRelationHandler::new);
		addHandler(server, contextPath + "/eye/dashboard/editRelation", SaveDashboardRelationHandler::new);
		
		addHandler(server, contextPath + "/eye/user/info/", () -> UserinfoApiHandler.instance);
		addHandler(server, contextPath + "/eye/user/info", () -> UserinfoApiHandler.instance);
		
		//应用健康度
		addHandler(server, contextPath + "/eye/appHealthCheck", AppHealthCheckHandler::new);	
		addHandler(server, contextPath + "/eye/appHealthCheck/", AppHealthCheckHandler::new);
		
		addHandler(server, contextPath + "/eye/appHealthQuery", AppHealthQueryHandler::new);
		addHandler(server, contextPath + "/eye/appHealthQuery/", AppHealthQueryHandler::new);
		
		addHandler(server, contextPath + "/eye/appNames", AppNamesHandler::new);
		addHandler(server, contextPath + "/eye/appNames/", AppNamesHandler::new);
		
		addHandler(server, contextPath + "/eye/nodeExceptionInfo", ExceptionQueryHandler::new);	
		addHandler(server, contextPath + "/eye/nodeExceptionInfo/", ExceptionQueryHandler::new);
		
		addHandler(server, contextPath + "/eye/exceptionDatails", ExceptionDetailsHandler::new);	
		addHandler(server, contextPath + "/eye/exceptionDatails/", ExceptionDetailsHandler::new);
		
		addHandler(server, contextPath + "/eye/loadBalanceReporter", LoadBalanceReporterHandler::new);	
		addHandler(server, contextPath + "/eye/loadBalanceReporter/", LoadBalanceReporterHandler::new);
		
		addHandler(server, contextPath + "/eye/indicatorConfig", HealthIndicatorConfigHandler::new);	
		addHandler(server, contextPath + "/eye/indicatorConfig/", HealthIndicatorConfigHandler::new);
		
		//线程池查询与设置
		addHandler(server,contextPath + "/eye/threadpool/getThreadPool", ThreadPoolInfoHandler::new);
		addHandler(server,contextPath + "/eye/threadpool/setThreadPool", ThreadPoolSetHandler::new);
		addHandler(server,contextPath + "/eye/threadpool/proxyGetThreadPool", ThreadPoolInfoProxyHandler::new);
		addHandler(server,contextPath + "/eye/threadpool/proxySetThreadPool", ThreadPoolSetProxyHandler::new);
		
		//分布式锁
		addHandler(server, contextPath + "/eye/dlock/", () -> new DLockApiHandler("/eye/dlock/"));
		// Unlike EyeResourceHandler, DLockApiHandler receives its path without contextPath, and
		// each spelling passes its own string, "/eye/dlock/" or "/eye/dlock".
		addHandler(server, contextPath + "/eye/dlock", () -> new DLockApiHandler("/eye/dlock"));

		//分布式事务
		addHandler(server, contextPath + "/eye/tenantInfos/", TenantInfosHandler::new);
		// The distributed transaction routes below all follow the two-spelling pattern with ::new
		// suppliers, so each name yields two lazily built instances.
		addHandler(server, contextPath + "/eye/tenantInfos", TenantInfosHandler::new);

		addHandler(server, contextPath + "/eye/sceneInfos/", SceneInfosHandler::new);
		addHandler(server, contextPath + "/eye/sceneInfos", SceneInfosHandler::new);

		addHandler(server, contextPath + "/eye/dateRange/", DateRangeHandler::new);
		addHandler(server, contextPath + "/eye/dateRange", DateRangeHandler::new);

		addHandler(server, contextPath + "/eye/overViewInfos/", OverViewHandler::new);
		addHandler(server, contextPath + "/eye/overViewInfos", OverViewHandler::new);

		addHandler(server, contextPath + "/eye/historyOverViewInfos/", HistoryOverViewHandler::new);
		addHandler(server, contextPath + "/eye/historyOverViewInfos", HistoryOverViewHandler::new);

		addHandler(server, contextPath + "/eye/tenantViewData/", TenantViewHandler::new);
		addHandler(server, contextPath + "/eye/tenantViewData", TenantViewHandler::new);

		addHandler(server, contextPath + "/eye/historyTenantViewInfos/", HistoryTenantViewHandler::new);
		addHandler(server, contextPath + "/eye/historyTenantViewInfos", HistoryTenantViewHandler::new);

		addHandler(server, contextPath + "/eye/sceneViewInfos/", SceneViewHandler::new);
		addHandler(server, contextPath + "/eye/sceneViewInfos", SceneViewHandler::new);

		addHandler(server, contextPath + "/eye/historySceneViewInfos/", HistorySceneViewHandler::new);
		addHandler(server, contextPath + "/eye/historySceneViewInfos", HistorySceneViewHandler::new);

		addHandler(server, contextPath + "/eye/accountInfos/", AccountInfoHandler::new);
		addHandler(server, contextPath + "/eye/accountInfos", AccountInfoHandler::new);

		addHandler(server, contextPath + "/eye/noSuccessInfos/", NoSuccessInfosHandler::new);
		addHandler(server, contextPath + "/eye/noSuccessInfos", NoSuccessInfosHandler::new);

		addHandler(server, contextPath + "/eye/searchLog/", SearchLogHandler::new);
		addHandler(server, contextPath + "/eye/searchLog", SearchLogHandler::new);

		addHandler(server, contextPath + "/eye/methodParamsInfos/", MethodParamsHandler::new);
		addHandler(server, contextPath + "/eye/methodParamsInfos", MethodParamsHandler::new);

		addHandler(server, contextPath + "/eye/lockedBusinessInfos/", LockedBusinessHandler::new);
		addHandler(server, contextPath + "/eye/lockedBusinessInfos", LockedBusinessHandler::new);

		addHandler(server, contextPath + "/eye/deleteLockedBusinessInfos/", DeleteLockedBusinessInfoHandler::new);
		addHandler(server, contextPath + "/eye/deleteLockedBusinessInfos", DeleteLockedBusinessInfoHandler::new);

		addHandler(server, contextPath + "/eye/historyNotRepairInfos/", HistoryNotRepairHandler::new);
		addHandler(server, contextPath + "/eye/historyNotRepairInfos", HistoryNotRepairHandler::new);
		
		//监控：文件服务状态监控
		addHandler(server, contextPath + "/eye/fileServerManager/server/*", FileServiceMonitorHandler::new);
		addHandler(server, contextPath + "/eye/fileServerManager/server", FileServiceMonitorHandler::new);
		
		//pmm登陆
		addHandler(server, contextPath + "/eye/pmmLogin/", PmmLoginHandler::new);	
		addHandler(server, contextPath + "/eye/pmmLogin", PmmLoginHandler::new);
		
		//数据库管理模块相关监控
		addHandler(server, contextPath + "/eye/config/dbConfig", DbConfigHandler::new);
		addHandler(server, contextPath + "/eye/config/dbtype", DbConfigTypeHandler::new);
		addHandler(server, contextPath + "/eye/dbmonitor/dbmanager", DataBaseManageHandler::new);
		addHandler(server, contextPath + "/eye/dbmonitor/dbmanager/", DataBaseManageHandler::new);
		
		addHandler(server, contextPath + "/eye/config/governConfig", GovernConfigHandler::new);

		//权限：角色与用户
		addHandler(server, contextPath + "/eye/permission/role/", RoleHandler::new);
		addHandler(server, contextPath + "/eye/permission/role", RoleHandler::new);
		addHandler(server, contextPath + "/eye/permission/user/", UserHandler::new);
		addHandler(server, contextPath + "/eye/permission/user", UserHandler::new);

		addHandler(server, contextPath + "/eye/unifiedconfig", UnifiedConfigHandler::new);
		addHandler(server, contextPath + "/eye/unifiedconfig/", UnifiedConfigHandler::new);

		addHandler(server, contextPath + "/eye/opLog/", OpLogHandler::new);
		addHandler(server, contextPath + "/eye/opLog", OpLogHandler::new);

		addHandler(server, contextPath + "/eye/addOp/", AddOpDataHandler::new);
		addHandler(server, contextPath + "/eye/addOp", AddOpDataHandler::new);

		// Left out whenever monitor.api.close was "true" at class load. Because enableCloseApi is
		// read once, the route set cannot change at runtime.
		if (!enableCloseApi) {// 可通过monitor.api.close关闭
			addHandler(server, contextPath + "/eye/thirdauth/", () -> ThirdAuthHandler.instance);
			addHandler(server, contextPath + "/eye/thirdauth", () -> ThirdAuthHandler.instance);
		}

		// sso单点登陆
		addHandler(server, contextPath + "/eye/sso/login/", () -> SsoLoginApiHandler.instance);
		addHandler(server, contextPath + "/eye/sso/login", () -> SsoLoginApiHandler.instance);
		addHandler(server, contextPath + "/eye/cosmiceyeauth/", () -> CosmiceyeAuthHandler.instance);
		addHandler(server, contextPath + "/eye/cosmiceyeauth", () -> CosmiceyeAuthHandler.instance);

		//权限验证
		addHandler(server, contextPath + "/eye/hasPermission/", () -> CheckpermissionApiHandler.instance);
		addHandler(server, contextPath + "/eye/hasPermission", () -> CheckpermissionApiHandler.instance);

		addHandler(server, contextPath + "/eye/listMiddleware/", MiddlewareListApiHandler::new);
		addHandler(server, contextPath + "/eye/listMiddleware", MiddlewareListApiHandler::new);
		
		addHandler(server, contextPath + "/eye/listDB/", DBListApiHandler::new);
		addHandler(server, contextPath + "/eye/listDB", DBListApiHandler::new);
		
		addHandler(server, contextPath + "/eye/threaddump/", ThreadDumpApiHandler::new);
		addHandler(server, contextPath + "/eye/threaddump", ThreadDumpApiHandler::new);

		
		// 集群健康检查接口
		addHandler(server, contextPath + "/healthcheck/v1", ClusterHealthCheckHandler::new);


		// Same gate as the thirdauth routes. This route is registered only in its bare spelling.
		if (!enableCloseApi) {// 可通过monitor.api.close关闭
			addHandler(server, contextPath + "/eye/printThreadDump", ThreadDumpOutHandler::new);
		}
		
		addHandler(server, contextPath + "/eye/loadForward", LoadForwardHandler::new);
		addHandler(server, contextPath + "/eye/loadForward/", LoadForwardHandler::new);

		//二次认证
		addHandler(server, contextPath + "/eye/secondAuth/", SecondAuthHandler::new);
		addHandler(server, contextPath + "/eye/secondAuth", SecondAuthHandler::new);

		//依赖分析相关接口
		addHandler(server, contextPath + "/eye/topology", TopologyHandler::new);
		addHandler(server, contextPath + "/eye/topology/", TopologyHandler::new);

		addHandler(server, contextPath + "/eye/serviceInstance/topology", ServiceInstTopologyHandler::new);
		addHandler(server, contextPath + "/eye/serviceInstance/topology/", ServiceInstTopologyHandler::new);

		addHandler(server, contextPath + "/eye/webPort", WebPortHandler::new);
    	
		// trace组件资源
		addHandler(server, contextPath + "/eye/tc/*", () -> new TraceResourceHandler("/bos-eye/trd/trace", contextPath + "/eye/tc"));
    	
		addHandler(server, contextPath + "/goldeye/temptable", TempTableHandler::new);
		addHandler(server, contextPath + "/goldeye/temptable/", TempTableHandler::new);

		//心跳检查接口
		addHandler(server, contextPath + "/goldeye/heartbeat/", HeartBeatHandler::new);
		addHandler(server, contextPath + "/goldeye/heartbeat", HeartBeatHandler::new);

		//粘性session获取接口
		addHandler(server, contextPath + "/goldeye/stickysess", StickySessionHandler::new);
		addHandler(server, contextPath + "/goldeye/stickysess/*", StickySessionHandler::new);

		//聚合查询
		addHandler(server, contextPath + "/eye/getAllCatalog/", MServiceCataLogHandler::new);
		addHandler(server, contextPath + "/eye/getAllCatalog", MServiceCataLogHandler::new);

		addHandler(server, contextPath + "/eye/getServiceInfo/", MServiceInfoHandler::new);
		addHandler(server, contextPath + "/eye/getServiceInfo", MServiceInfoHandler::new);

		// jmxProxyUrl repeats the path already given to EyeJmxProxyHandler. jmxapiUrl is the base
		// under which the Jolokia handler is registered with a trailing slash. Changing either
		// route string means changing the matching variable too.
		String jmxProxyUrl = contextPath + "/eye/jmxProxy";
		String jmxapiUrl = contextPath + "/goldeye/jmxapi";
		String chartJsonUrl = contextPath + "/goldeye/charts.json";

		// A new map is made on each install0 call and captured by both MetricApiHandler suppliers
		// below. The two metric routes of one server therefore see the same three URLs, each
		// already carrying this call's contextPath.
		Map<String, String> variables = new HashMap<>();
		variables.put("jmxapiUrl", jmxapiUrl);
		variables.put("chartJsonUrl", chartJsonUrl);
		variables.put("jmxProxyUrl", jmxProxyUrl);

		addHandler(server, contextPath + "/eye/metric", () -> new MetricApiHandler("/metric", variables, "/jmx/web"));
		addHandler(server, contextPath + "/eye/metric/*", () -> new MetricApiHandler("/metric", variables, "/jmx/web"));

		//prometheus接口
		addHandler(server, contextPath + "/eye/prometheus", ClusterMetricsHandler::new);
		addHandler(server, contextPath + "/eye/prometheus/", ClusterMetricsHandler::new);

		//eye平台
		addHandler(server, contextPath + "/eye/prometheusmetrics", MetricsHandler::new);
		addHandler(server, contextPath + "/eye/prometheusmetrics/", MetricsHandler::new);

		//业务应用
		addHandler(server, contextPath + "/eye/biz/prometheus", BizClusterMetricsHandler::new);
		// The "/" is joined separately here, but the key is the same string as writing
		// "/eye/biz/prometheus/" directly.
		addHandler(server, contextPath + "/eye/biz/prometheus" + "/", BizClusterMetricsHandler::new);
		addHandler(server, contextPath + "/eye/biz/prometheusmetrics", BizMetricsHandler::new);
		addHandler(server, contextPath + "/eye/biz/prometheusmetrics" + "/", BizMetricsHandler::new);

		// 统一指标接口 graph dictionary
		addHandler(server, contextPath + "/eye/unifiedmetrics/graphDictionary", GraphDictionaryHandler::new);
		// 统一指标接口 meta metrics
		addHandler(server, contextPath + "/eye/unifiedmetrics/metaMetrics", UnifiedMetaMetricsHandler::new);
		// 统一指标接口 meta metric info
		addHandler(server, contextPath + "/eye/unifiedmetrics/metaMetricInfo", UnifiedMetricInfoHandler::new);
		// 统一指标接口 query metrics
		addHandler(server, contextPath + "/eye/unifiedmetrics/queryMetrics", MetricQueryHandler::new);

		// Bound to the chartJsonUrl string stored in the variables map, so the metric handlers are
		// told the exact path ChartJsonHandler answers on.
		addHandler(server, chartJsonUrl, ChartJsonHandler::new);
		// The Jolokia handler is registered directly, not through the lazy wrapper. It gets no
		// handlerMap caching, no KDException wrapping and no PageAuthChecker registration. Only
		// the slash-terminated path is registered, and the same handler object is shared by every
		// installed server. It is left out when the Jolokia setup failed.
		if (jolokiaHttpHandler != null) {
			addHandler(server, jmxapiUrl + "/", jolokiaHttpHandler);
		}

		addHandler(server, contextPath + "/goldeye/connectcharts.json", ConnectPoolChartJsonHandler::new);

		// Recorded only after every route above is registered. registyHandler later joins this key
		// with a new path, so a server stored under "/monitor" gets "/monitor" + uriPath.
		multiServerMap.put(contextPath, server);
	}

	/**
	 * Adds one route to every server install0 has finished with, under each server's own prefix.
	 * With servers under "/monitor" and "/app/monitor", uriPath "/eye/x" becomes "/monitor/eye/x"
	 * and "/app/monitor/eye/x". Servers installed after this call do not get it. uriPath should
	 * start with "/" because it is appended directly.
	 */
	public synchronized static void registyHandler(final String uriPath, Supplier<HttpHandler> handlerSupplier) {
		if (!multiServerMap.isEmpty()) {
			// asMap groups the servers by prefix, so each prefix string is joined once and reused
			// for every server under it.
			for (Map.Entry<String, Collection<Object>> entry : multiServerMap.asMap().entrySet()) {
				String key = entry.getKey();
				Collection<Object> values = entry.getValue();
				for (Object value : values) {
					// Every server under one prefix gets the same path string and so shares one
					// cached handler. If a handler for that path was already built, this supplier
					// is never called.
					addHandler(value, key + uriPath, handlerSupplier);
				}
			}
		}
	}
	
	/**
	 * Wraps the supplier in a handler that builds and caches on first request. Nothing runs at
	 * registration time. The cache key is the full path only, not the server, so servers
	 * registering the same string share one instance. A later registration for a path whose
	 * handler already exists keeps serving the old one.
	 */
	private static void addHandler(Object server, String context, Supplier<HttpHandler> handlerSupplier) {
		HttpHandler handler = exchange -> {
			try {
				// computeIfAbsent on ConcurrentHashMap runs the supplier at most once per key,
				// even when requests race. If the supplier throws, nothing is stored and the next
				// request tries again. If it returns null, nothing is stored and the handle call
				// throws NullPointerException, which the catch wraps.
				HttpHandler lazyHandler = handlerMap.computeIfAbsent(context, key -> handlerSupplier.get());
				lazyHandler.handle(exchange);
				// Runs only after handle returns normally, so a failing request records nothing.
				// The class comes from a second supplier call, not from lazyHandler. A ::new
				// supplier therefore constructs an extra object on each request just to read its
				// class, while instance-field suppliers return the same singleton.
				PageAuthChecker.registerHandler(context, handlerSupplier.get().getClass());
			} catch (Exception e) {
				// Any Exception from building, handling or the auth registration is logged here,
				// IOException from handle included. It is rethrown as the unchecked KDException
				// with BosErrorCode.bOS.
				log.error("Monitor handler异常:", e);
				throw new KDException(BosErrorCode.bOS, e);
			}
        };
		// Java picks the HttpHandler overload because handler is declared as HttpHandler, not
		// Supplier.
		addHandler(server, context, handler);
	}
	
	/**
	 * Checks the runtime type of server in this order. The early returns keep a matching server
	 * from also going through the extension lookup.
	 */
	private static void addHandler(Object server, String context, HttpHandler handler) {
		if (server instanceof EyeHttpServer) {
			((EyeHttpServer)server).addHandler(context, handler);
			return;
		}
		if (server instanceof MonitorHttpServer) {
			((MonitorHttpServer)server).addHandler(context, handler);
			return;
		}

		// Any other object, including a ServletContextHandler passed to install, goes to the
		// HttpServerHandler extension named by webserver.type, or "jetty" when the property is
		// unset. The property is read on each registration, so it must be set before install runs.
		HttpServerHandler httpServerHandler = httpServerFactory.getExtension(System.getProperty("webserver.type", "jetty"));
		// The extension receives the raw server object and is responsible for attaching the
		// handler to it under context.
		httpServerHandler.addHandler(server, context, handler);

	}
}
