/*
 * Checks the Elasticsearch cluster that stores logs, using a LogESConfig to build a REST client
 * for each call. getESHealthInfo reads per-node disk allocation from the _cat/allocation API, and
 * getSampleESHealthInfo sums those figures into one timestamped sample. isShutdown only tests
 * whether a client can be obtained. isShutdown and getESHealthInfo each open and close their own
 * client and log failures instead of throwing.
 */
package kd.bos.eye.api.loghealth.helper.es;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.elasticsearch.client.ESRestClient;
import kd.bos.elasticsearch.config.ESConfig;
import kd.bos.elasticsearch.factory.ESClientFactory;
import kd.bos.eye.api.loghealth.common.LogHealthConstants;
import kd.bos.eye.api.loghealth.entity.config.LogESConfig;
import kd.bos.eye.api.loghealth.util.LogHealthUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;

public class ESHealthHelper {
    private static final Log logger = LogFactory.getLog(ESHealthHelper.class);
    private final LogESConfig logESConfig;

    public ESHealthHelper(LogESConfig logESConfig) {
        this.logESConfig = logESConfig;
    }

    /**
     * Returns true when building or closing the client throws. No request is sent here.
     */
    public boolean isShutdown(){
        try(ESRestClient client = getRestClient(logESConfig)) {
            return false;
        } catch (Exception e) {
            logger.error("get es client failed. ERROR_INFO: ",e);
            return true;
        }
    }

    public ESClusterHealthInfo getESHealthInfo(){
        ESClusterHealthInfo esClusterHealthInfo = new ESClusterHealthInfo();
        esClusterHealthInfo.setUrl(logESConfig.getUrl());

        try(ESRestClient client = getRestClient(logESConfig)) {
            // The bytes=kb parameter makes the disk figures plain kilobyte counts, which lets
            // getSampleESHealthInfo parse them as longs.
            Response response = client.execute(new Request("get", "/_cat/allocation?format=json&bytes=kb"));

            String json = LogHealthUtils.asJson(response.getEntity());
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode jsonNode = objectMapper.readTree(json);

            List<ESHealthInfo> esHealthInfos = new ArrayList<>(jsonNode.size());

            Iterator<JsonNode> it = jsonNode.elements();
            while (it.hasNext()){
                JsonNode next = it.next();
                // Jackson renders a JSON null as the text "null", hence the string comparison
                // below. A row without an ip ends the loop, so that row and any later rows are
                // left out.
                String ip = next.get("ip").asText();
                if (StringUtils.isEmpty(ip) || "null".equals(ip)){
                    break;
                }

                ESHealthInfo esHealthInfo = new ESHealthInfo();
                esHealthInfo.setIp(ip);
                esHealthInfo.setDiskIndices(next.get("disk.indices").asText());
                esHealthInfo.setDiskAvail(next.get("disk.avail").asText());
                esHealthInfo.setDiskTotal(next.get("disk.total").asText());

                esHealthInfos.add(esHealthInfo);
            }
            // On any exception this line is never reached, and the result carries only the URL.
            esClusterHealthInfo.setEsHealthInfoList(esHealthInfos);
        } catch (Exception e) {
            logger.error("get es health info failed. ERROR_INFO: ",e);
        }

        return esClusterHealthInfo;
    }

    public SampleESHealthInfo getSampleESHealthInfo(){
        ESClusterHealthInfo esClusterHealthInfo = getESHealthInfo();
        SampleESHealthInfo sampleESHealthInfo = new SampleESHealthInfo();
        sampleESHealthInfo.setSampleTime(LogHealthConstants.DATE_TIME_FOMATTER.format(LocalDateTime.now()));

        // Sums in kilobytes across nodes; for example, nodes with 100 and 250 kb available give a
        // diskAvail of 350.
        long diskIndices = 0;
        long diskAvail = 0;
        long diskTotal = 0;

        for (ESHealthInfo esHealthInfo : esClusterHealthInfo.getEsHealthInfoList()) {
            diskIndices = diskIndices + Long.parseLong(esHealthInfo.getDiskIndices());
            diskAvail = diskAvail + Long.parseLong(esHealthInfo.getDiskAvail());
            diskTotal = diskTotal + Long.parseLong(esHealthInfo.getDiskTotal());
        }

        sampleESHealthInfo.setDiskIndices(diskIndices);
        sampleESHealthInfo.setDiskAvail(diskAvail);
        sampleESHealthInfo.setDiskTotal(diskTotal);

        return sampleESHealthInfo;
    }

    private ESRestClient getRestClient(LogESConfig logESConfig){
        ESConfig esConfig = getESConfig(logESConfig);
        return ESClientFactory.getClient(esConfig);
    }

    private ESConfig getESConfig(LogESConfig logESConfig){
        String schema = logESConfig.getSchema();
        String user = logESConfig.getUser();
        String password = logESConfig.getPassword();
        String host = Arrays.stream(logESConfig.getUrl().split(","))
                .map(url -> url.replaceAll("https?://","").replaceAll("/$",""))
                .collect(Collectors.joining(","));
        String certPath = logESConfig.getCertPath();
        String certPassword = logESConfig.getCertPassword();
        return new ESConfig(host,user,password,schema,certPath,certPassword);
    }

}
