/*
 * Starts the monitoring HTTP server, then registers optional extra handlers through reflection,
 * then starts configuration setup on a background thread. It also offers static lookups of cluster
 * nodes. Only the server start can throw an IOException out of start(), and that ends start()
 * before the flag is set. The config work runs on a one-shot pool thread, so start() can report
 * started while those registrations are still running.
 */
package kd.bos.eye.service;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.eye.EyeServerMain;
import kd.bos.eye.api.alarm.AlarmConfigManager;
import kd.bos.eye.api.alarm.record.task.AlarmRecordTask;
import kd.bos.eye.api.appha.helper.HealthIndicatorConfigHelper;
import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.api.armor.config.manager.EyeDegradeRuleManager;
import kd.bos.eye.api.armor.config.manager.EyeFlowRuleManager;
import kd.bos.eye.api.config.manager.DbConfigManager;
import kd.bos.eye.api.config.manager.GovernConfigManager;
import kd.bos.eye.api.config.manager.RpcConfigManager;
import kd.bos.eye.api.config.manager.UnifiedConfigManager;
import kd.bos.eye.api.dashboard.init.DashboardHelper;
import kd.bos.eye.api.dashboard.metrics.commom.ApiMetricsCollector;
import kd.bos.eye.api.dashboard.metrics.query.sessions.OnlineSessionCollector;
import kd.bos.eye.api.flamegraphs.task.FlameGraphWork;
import kd.bos.eye.api.home.TopoHandler;
import kd.bos.eye.api.limiter.config.LimiterSceneConfigInit;
import kd.bos.eye.api.limiter.manager.LimiterSceneManager;
import kd.bos.eye.api.log.ruleconfig.LoggerRuleMgrService;
import kd.bos.eye.api.oplog.OpLogTaskService;
import kd.bos.eye.api.thread.ThreadDumpParamHook;
import kd.bos.eye.api.thread.entity.NodeInfo;
import kd.bos.eye.api.thread.timeout.service.EyeThreadTimeoutService;
import kd.bos.eye.api.threadpool.ThreadPoolInfoHook;
import kd.bos.eye.api.unifiedmetrics.impl.MetricSpiServiceLoaderImpl;
import kd.bos.framework.instance.ClusterInstances;
import kd.bos.framework.lifecycle.Service;
import kd.bos.framework.zoowhisper.ZooEventifyCenter;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.govern.eventdata.EventTypeManager;
import kd.bos.govern.timeout.ThreadTimeoutManager;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.util.JSONUtils;

public class EyeServerService implements Service {
	private static final Log log = LogFactory.getLog(EyeServerService.class);
	/**
	 * Set at the end of start() and cleared by stop(); isStarted() reports it.
	 */
	private boolean started = false;

	@Override
	public String getName() {
		return "EyeServerService";
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public void start() {
		try {
			EyeServerMain.start();
			// Failures are caught inside this method, so a missing extension class never keeps the
			// service from being marked started.
			registerEyeExtendedHandler();
			startEyeConfigService(); // 启动配置服务
		} catch (IOException e) {
			// On IOException the handler and config steps are skipped and the service is not started.
			log.error("EyeServerService start failed", e);
			return;
		}
		started = true;
	}

	private void registerEyeExtendedHandler() {
		try {
			// Loads the class by name at run time and calls its public static no-argument register
			// method; passing null to invoke works only because the method is static.
			Class cls = Class.forName("kd.bos.eye.EyeExtendedHandlerRegister");
			Method registerMethod = cls.getMethod("register");
			registerMethod.setAccessible(true);
			registerMethod.invoke(null);
		} catch (Throwable e) {
			// Any Throwable ends up here with only a short warning, including a missing class or
			// an error thrown by register itself.
			log.warn("registerEyeExtendedHandler failed...");
			if (e instanceof InvocationTargetException) {
				// Unwraps the reflection wrapper so that the logged throwable is the one register
				// actually threw.
				e = ((InvocationTargetException) e).getTargetException();
			}
			// Boolean.getBoolean reads a JVM system property, so the detail is logged only when
			// the JVM runs with eye.server.start.log=true.
			if (Boolean.getBoolean("eye.server.start.log")) {
				log.warn(e);
			}
		}
	}

	@SuppressWarnings("restriction")
	private void startEyeConfigService() {
		// Set on the calling thread before the task is submitted, so it is already in place when
		// start() returns.
		ThreadTimeoutManager.setThreadTimeoutService(new EyeThreadTimeoutService());//替换线程超时的配置服务为EyeThreadTimeoutService
		// The steps run in order on a pool thread; if one throws, the steps after it are not
		// reached and the completion message is not logged.
		ThreadPools.executeOnce("startEyeConfigService-thread", () -> {
			EventTypeManager.init();// 监控事件类型初始化
			DbConfigManager.initDbConfig();// 数据库配置初始化
			LoggerRuleMgrService.registerEyeConfigService();
			RpcConfigManager.registerEyeConfigService();
			GovernConfigManager.registerEyeConfigService();
			EyeFlowRuleManager.registerFlowRuleDataSource();   	// 限流规则
			EyeDegradeRuleManager.registerDegradeRuleDataSource(); // 降级规则
			HealthIndicatorConfigHelper.initIndicatorConfigs();// 注册应用健康指标
			DashboardHelper.init();// 初始化仪表板配置
			LimiterSceneConfigInit.initSceneConfig();//初始化限流场景
			UnifiedConfigManager.registerEyeConfigService();
			AlarmConfigManager.registerEyeConfigService();
			OpLogTaskService.registScheduleWork(new AlarmRecordTask(), 60, 300, TimeUnit.SECONDS);
			// FlameGraphWork gets 60 and one day, which is 86400, both in seconds.
			OpLogTaskService.registScheduleWork(new FlameGraphWork(), 60, TimeUnit.DAYS.toSeconds(1), TimeUnit.SECONDS);
			ThreadPoolInfoHook.registerHook();// 注册ThreadPoolInfoHook
			MetricSpiServiceLoaderImpl.MetricsStorageConfigHook.registerHook();// 注册MetricsStorageConfigHook
			TopoHandler.TopoAnalysisConfigHook.registerHook();//注册 拓扑分析配置
			ThreadDumpParamHook.registerHook();
			OnlineSessionCollector.start();
			ApiMetricsCollector.registerApiMetrics();//注册API指标
			LimiterSceneManager.registerEyeConfigService();
			log.info("EyeConfigService start completed ...");
		});

	}

	@Override
	public void stop() {
		// Only clears the flag; the server and the background setup begun by start() are left
		// running.
		started = false;
	}

	public static ArrayList<EyeNodeInfo> getAllEyeNodes() {
		ArrayList<EyeNodeInfo> list = new ArrayList<>();
		// The registries are merged by key. Origin nodes are put after X nodes, so an origin entry
		// replaces an X entry with the same key. Either registry may be null.
		Map<String, String> allNodesMap = new HashMap<>();
		Map<String, String> map = ClusterInstances.getAllXNodesString();
		if (map != null) {
			allNodesMap.putAll(map);
		}
		map = ClusterInstances.getAllOriginNodesString();
		if (map != null) {
			allNodesMap.putAll(map);
		}
		allNodesMap.forEach((k, v) -> {
			try {
				// Each value is a JSON string. One entry that cannot be parsed makes the whole
				// call throw a RuntimeException instead of returning a partial list.
				EyeNodeInfo nodeInfo = JSONUtils.cast(v, EyeNodeInfo.class, true);
				list.add(nodeInfo);
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		});
		return list;
	}

	public static ArrayList<NodeInfo> getAllNodes() {
		ArrayList<NodeInfo> list = new ArrayList<>();
		Map<String, String> nodesMap = ClusterInstances.getAllOriginNodesString();
		nodesMap.forEach((k, v) -> {
			try {
				// Only origin nodes are read here, parsed as NodeInfo; one bad entry fails the
				// whole call, as in getAllEyeNodes.
				NodeInfo nodeInfo = JSONUtils.cast(v, NodeInfo.class, true);
				list.add(nodeInfo);
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		});
		return list;
	}

	public static List<String> getAllInstanceNodes() {
		Map<String, String> nodesMap = ClusterInstances.getAllOriginNodesString();
		List<String> allNodes = new ArrayList<>();
		// Keeps the key text before the first '(': "node1(abc)" gives "node1", and a key with no
		// '(' is kept whole.
		nodesMap.forEach((k, item) -> allNodes.add(k.split("\\(")[0]));
		return allNodes;
	}

	public static List<String> getAllInstanceNodesForCrossCluster(String clusterName) {
		// A name that differs from the current cluster name, null included, takes the remote
		// branch.
		if (Instance.getClusterName().equals(clusterName)) {
			return getAllInstanceNodes();
		} else {
			ZooEventifyCenter zooEventify = ZooEventifyCenterFactory.getMessageCenter();
			// Reads the children of clusterName + "/runtime/monitor/nodes" through the shared
			// message center and trims their keys as getAllInstanceNodes does.
			Map<String, String> nodesMap = zooEventify.getChildrenForCrossCluster("configUrl", clusterName,
					clusterName + "/" + "runtime/monitor/nodes");
			List<String> allNodes = new ArrayList<>();
			nodesMap.forEach((k, item) -> allNodes.add(k.split("\\(")[0]));
			return allNodes;
		}
	}

}
